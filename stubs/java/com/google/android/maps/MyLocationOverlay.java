// Stand-in for the Maps v1 add-on's MyLocationOverlay: it draws neither the position nor the
// compass.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}
}
