package com.valnozo.android.shared.ar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.location.Location;

import com.valnozo.android.shared.POI;
import com.valnozo.android.shared.PhysicalLocation;

/**
 * A POI on the viewfinder. Each draw places it by its bearing against the camera's azimuth
 * (across the screen) and its distance against the zoom radius (nearer is lower).
 */
public class Marker {

	// Horizontal angle of view of the screen, in degrees.
	private static final float FIELD_OF_VIEW = 60;

	private POI poi;
	private int color;
	protected MixVector circleVector = new MixVector();
	private MixVector locationVector = new MixVector();
	private float[] orientation = new float[3];
	private boolean visible = false;
	private float touchSize = 0;

	public Marker(POI poi, int color) {
		this.poi = poi;
		this.color = color;
	}

	public POI getPoi() {
		return poi;
	}

	/**
	 * Places the marker and draws it when it is within the angle of view and the radius.
	 */
	public void draw(Canvas canvas) {
		visible = false;
		Location here = ARData.getLocation();
		if (here == null || poi.getPhysicalLocation() == null) {
			return;
		}
		// x is metres to the east, z metres to the south.
		PhysicalLocation.convLocationToMixVector(here, poi.getPhysicalLocation(), locationVector);
		double distance = Math.sqrt(locationVector.x * locationVector.x + locationVector.z * locationVector.z);
		SensorManager.getOrientation(ARData.getRotationMatrix(), orientation);
		// The remapped matrix's azimuth is where the screen faces; the camera looks the other way.
		double angle = Math.toDegrees(Math.atan2(locationVector.x, -locationVector.z) - orientation[0]) + 180;
		angle = (angle + 540) % 360 - 180;
		if (distance > ARData.getRadius() || Math.abs(angle) > FIELD_OF_VIEW / 2) {
			return;
		}
		circleVector.set((float) (canvas.getWidth() * (0.5 + angle / FIELD_OF_VIEW)),
				(float) (canvas.getHeight() * (0.85 - 0.7 * distance / ARData.getRadius())), 0);
		touchSize = canvas.getHeight() / 10f;
		visible = true;
		drawIcon(canvas);
	}

	/**
	 * A dot in the marker's colour; IconMarker paints its icon instead.
	 */
	public void drawIcon(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawCircle(circleVector.x, circleVector.y, touchSize / 2, paint);
	}

	/**
	 * True when the point is within touchSize of where the marker was last drawn.
	 */
	public boolean handleClick(float x, float y) {
		return visible && Math.abs(x - circleVector.x) <= touchSize && Math.abs(y - circleVector.y) <= touchSize;
	}
}
