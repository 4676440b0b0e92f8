package com.valnozo.android.shared;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A map marker item that may carry a web address; STItemizedOverlay offers to open it on a tap.
 */
public class STOverlayItem extends OverlayItem {
	private String url;

	public STOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public STOverlayItem(GeoPoint point, String title, String snippet, String url) {
		super(point, title, snippet);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
