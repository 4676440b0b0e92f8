/*
 * Binds list rows like SimpleAdapter but intercepts image values: a "get__" value is loaded
 * through STUtils with the stored activity, a "url__" value is fetched as a remote image, and both
 * are shown centered inside the view; other values use the default binding.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the home screen list.
 *
 */
public class HomeAdapter extends SimpleAdapter {
	
	private Activity activity;

	public HomeAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, Activity activity) {
		super(context, data, resource, from, to);
		this.activity = activity; 
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		STUtils.debug("HomeAdapter", value);
		// substring(5) removes the five-character prefix, so "url__x" passes "x".
		if (value.startsWith("get__")) {
			Bitmap bm = STUtils.getImageFromLocalOfRemote(activity, value.substring(5), 2000L);
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			v.setImageBitmap(bm);
		} else if(value.startsWith("url__")){
			Bitmap bm = STUtils.getRemoteImage(value.substring(5), 2000L);
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			v.setImageBitmap(bm);
		}else {
			super.setViewImage(v, value);
		}
	}
}
