/*
 * Holds map markers for a Google Maps overlay and shows a marker's title and snippet when it is
 * tapped.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

public class STItemizedOverlay extends ItemizedOverlay<STOverlayItem> {
	private ArrayList<STOverlayItem> mOverlays = new ArrayList<STOverlayItem>();
	private Activity activity;

	public STItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom anchors the bottom centre of the marker image on the point.
		super(boundCenterBottom(defaultMarker));
	}

	public STItemizedOverlay(Drawable defaultMarker, Activity a) {
		super(boundCenterBottom(defaultMarker));
		activity = a;
	}

	public void addOverlay(STOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate makes the base class re-read items through size and createItem, so it must
		// follow every change.
		populate();
	}

	@Override
	protected STOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public void removeItem(int i) {
		mOverlays.remove(i);
		populate();
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		STOverlayItem item = mOverlays.get(index);
		String url = item.getUrl();
		// A non-empty URL adds a web view option to the message.
		if (url != null && !url.equals("")) {
			STUtils.displayMessageLaunchWebView(activity, item.getTitle(), item.getSnippet(), item.getUrl());
		} else {
			STUtils.displayMessage(activity, item.getTitle(), item.getSnippet());
		}
		return true;
	}

}
