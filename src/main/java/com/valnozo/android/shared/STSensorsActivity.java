/*
 * Keeps the delegate's location fields and the AR rotation matrix current while the screen is in
 * the foreground. Listeners are registered in onStart and onResume and removed in onStop and
 * onPause, so updates stop when the screen leaves the foreground. Location fixes are written to
 * the delegate and ARData. Accelerometer and magnetic-field readings are combined into a remapped
 * rotation matrix for ARData. Static AtomicBoolean flags make each callback drop events that
 * arrive while another call of it, in any instance, is still running.
 */
package com.valnozo.android.shared;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valnozo.android.shared.ar.ARData;

import java.util.concurrent.atomic.AtomicBoolean;

public class STSensorsActivity extends STScreen implements LocationListener, SensorEventListener {
	// ======  location listener variables  ==========
	protected STDelegate myDelegate;
	/**
	 * The provider used for updates; GPS wins over network because it is checked second and
	 * overwrites this field.
	 */
	private String provider;
	private static final AtomicBoolean locationActivity = new AtomicBoolean(false);

	// =========  sensor stuff  =========
	private SensorManager sensorManager;
	private static final AtomicBoolean sensorActivity = new AtomicBoolean(false);
	/**
	 * Latest accelerometer and magnetic readings; all zeros until the first event of each type.
	 */
	protected float[] aValues = new float[3];
	protected float[] mValues = new float[3];
	/**
	 * Static, so shared by every instance: rotationTemp holds the device-frame matrix and rotation
	 * holds the remapped result handed to ARData.
	 */
	protected static final float[] rotationTemp = new float[9];	
	protected static final float[] rotation = new float[9];

	// ==========  life cycle methods  =========
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		requestLocationUpdates();
		registerSensorManager();
	}

	@Override
	protected void onStop() {
		super.onStop();
		removeLocationUpdates();
		unregisterSensorManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestLocationUpdates();
		registerSensorManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeLocationUpdates();
		unregisterSensorManager();
	}
	
	// =========  requesting updates methods  =========
	private void requestLocationUpdates() {
		LocationManager locationManager;
		// The manager is cached on the delegate and reused; removeLocationUpdates clears it, so
		// the next request fetches it again.
		if (myDelegate.getLocationManager() == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			myDelegate.setLocationManager(locationManager);
		} else {
			locationManager = myDelegate.getLocationManager();
		}
		try {
			// Each check has its own try, so a failure on one provider doesn't skip the other; the
			// GPS flag is set false here and turned true below only if GPS is enabled.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
			// eat this
		}
		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				myDelegate.setGpsEnabled(true);
			} else {
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
			// eat this
		}
		// On a first call with neither provider enabled this stays null and no updates are
		// requested.
		if (provider != null) {
			// min 30 seconds, 10 meters
			try {
				locationManager.requestLocationUpdates(provider, 30000, 10, this);  
			} catch (Exception e) {
				// eat this
			}
		}
	}

	private void removeLocationUpdates() {
		if (myDelegate.getLocationManager() != null) {
			myDelegate.getLocationManager().removeUpdates(this);
		}
		// Cleared even when nothing was registered, keeping the delegate's cache in step with this
		// screen.
		myDelegate.setLocationManager(null);		
	}

	public void registerSensorManager() {
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
		// Both sensors use this same listener; onSensorChanged tells them apart by sensor type.
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregisterSensorManager() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		} 
		// Nulled so registerSensorManager fetches the service again on the next start or resume.
		sensorManager = null;
	}

	// -----  interface LocationListener -------
	@Override
	public void onLocationChanged(Location location) {
		// Only one call gets past compareAndSet at a time; a fix arriving meanwhile is dropped,
		// and the flag is reset at the end.
		if (locationActivity.compareAndSet(false, true)) {
			if (location != null) {
				// A fix without a provider name leaves every delegate field unchanged.
				if (location.getProvider() != null) {
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						myDelegate.setLocationGPS(true);
						myDelegate.setLocationNetwork(false);
					} else {
						myDelegate.setLocationGPS(false);
						myDelegate.setLocationNetwork(true);
					}
					myDelegate.setLocationKnown(true);
					myDelegate.setMyLatitude(location.getLatitude());
					myDelegate.setMyLongitude(location.getLongitude());
					ARData.setCurrentLocation(location);
				}
			} else {
				// A null location marks the position unknown, with NaN coordinates in place of
				// numbers.
				myDelegate.setLocationGPS(false);
				myDelegate.setLocationNetwork(false);
				myDelegate.setLocationKnown(false);
				myDelegate.setMyLatitude(Double.NaN);
				myDelegate.setMyLongitude(Double.NaN);
			}
			locationActivity.set(false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Every case only breaks, so status changes have no effect.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		case LocationProvider.AVAILABLE:
			break;		
		}
	}

	// -----  interface SensorEventListener ------

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// We don't react to this
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Same guard as onLocationChanged: readings that arrive while one is being processed are
		// dropped.
		if (sensorActivity.compareAndSet(false, true)) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The event's values are copied so the stored reading stays intact.
				aValues = event.values.clone();
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mValues = event.values.clone();
			}
			// Each event updates only one array, so the matrix pairs the new reading with the
			// latest of the other type. The remap keeps the device X axis and maps the world's up
			// axis onto device -Z, the usual remap for a device held upright.
			SensorManager.getRotationMatrix(rotationTemp, null, aValues, mValues);
			// Re-map coordinates:
			SensorManager.remapCoordinateSystem(rotationTemp, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, 
					rotation);
			// ARData receives the shared static array itself, which later events overwrite in
			// place.
			ARData.setRotationMatrix(rotation);
			sensorActivity.set(false);
		}
	}

}
