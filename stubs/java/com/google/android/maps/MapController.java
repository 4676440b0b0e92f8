// Stand-in for the Maps v1 add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Levels run from 1 (whole world) to 21; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/**
	 * Picks the closest zoom at which both spans fit in the view (one 256-pixel tile before layout).
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
		int level = 21;
		while (level > 1 && (MapView.e6PerPixel(level) * width < Math.abs(lonSpanE6)
				|| MapView.e6PerPixel(level) * height < Math.abs(latSpanE6))) {
			level--;
		}
		setZoom(level);
	}
}
