package com.valnozo.android.shared.ar;

import android.content.Context;
import android.location.Location;

import com.valnozo.android.shared.GeoUtils;
import com.valnozo.android.shared.POI;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the viewfinder: the markers, the current location fix, the remapped rotation
 * matrix and the radius chosen with the zoom bar.
 */
public class ARData {

	private static final List<Marker> markers = new ArrayList<Marker>();
	private static Location currentLocation = null;
	private static final float[] rotationMatrix = new float[9];
	// Metres; zoom progress 0..5000 gives 100 m .. 50.1 km.
	private static float radius = 50100;

	public static List<Marker> getMarkers() {
		return markers;
	}

	public static void clearMarkers() {
		markers.clear();
	}

	public static void addMarkers(List<Marker> newMarkers) {
		markers.addAll(newMarkers);
	}

	public static Location getLocation() {
		return currentLocation;
	}

	public static void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	public static float[] getRotationMatrix() {
		return rotationMatrix;
	}

	public static void setRotationMatrix(float[] rotation) {
		System.arraycopy(rotation, 0, rotationMatrix, 0, 9);
	}

	public static void setZoomProgress(int progress) {
		radius = 100 + progress * 10;
	}

	public static float getRadius() {
		return radius;
	}

	/**
	 * The places around the current location. Without a fix there are none.
	 */
	public static List<POI> queryAndGetPOIS(Context context) throws Exception {
		if (currentLocation == null) {
			return new ArrayList<POI>();
		}
		return GeoUtils.queryPOIs(currentLocation.getLatitude(), currentLocation.getLongitude(), context);
	}
}
