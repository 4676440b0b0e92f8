// Stand-in for the Maps v1 add-on's MyLocationOverlay: keeps whether the compass is on (it draws
// neither the position nor the compass).
package com.google.android.maps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class MyLocationOverlay extends Overlay {
	private final SensorManager sensors;
	private boolean compass;

	public MyLocationOverlay(Context context, MapView mapView) {
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The compass goes on only where the device has a magnetic field sensor.
	 */
	public boolean enableCompass() {
		compass = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
		return compass;
	}

	public void disableCompass() {
		compass = false;
	}
}
