package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the Facebook thread rows. The image value is the Facebook member id of the row's
 * author; the member's picture is fetched in the background and set when it arrives.
 */
public class FacebookAdapter extends SimpleAdapter {
	private static final String TAG = FacebookAdapter.class.getSimpleName();

	private Activity activity;

	public FacebookAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, Activity activity) {
		super(context, data, resource, from, to);
		this.activity = activity;
	}

	@Override
	public void setViewImage(final ImageView v, final String value) {
		STUtils.debug(TAG, value);
		// Member ids are all digits. A row without a member ("" or "null") goes to SimpleAdapter's
		// own handling, which leaves the image empty.
		if (!value.matches("[0-9]+")) {
			super.setViewImage(v, value);
			return;
		}
		// The tag marks which member a recycled row shows now, so a late picture is dropped.
		v.setTag(value);
		v.setImageDrawable(null);
		new Thread() {
			@Override
			public void run() {
				final Bitmap bm = STUtils.getRemoteImage("https://graph.facebook.com/" + value + "/picture", 2000L);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (value.equals(v.getTag())) {
							v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							v.setImageBitmap(bm);
						}
					}
				});
			}
		}.start();
	}
}
