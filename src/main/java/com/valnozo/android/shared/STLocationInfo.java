/*
 * Keeps one process-wide location listener that chooses a provider, writes each fix into the
 * shared STDelegate and sends every registered Handler an empty LOCATION_CHANGED message. Callers
 * get it through getInstance, add handlers, then call listen to start updates and stopListening to
 * end them. Every fix and every provider enable or disable re-runs setProvider, which chooses the
 * provider again, notifies the handlers and re-registers for updates.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class STLocationInfo extends Activity implements LocationListener {
	private final String TAG = STLocationInfo.class.getSimpleName();
	private Context context;
	private STDelegate myDelegate;
	private LocationManager locationManager;
	private String provider;
	/**
	 * Set on the first getInstance call and kept for the life of the process.
	 */
	private static STLocationInfo instance;
	private List<Handler> handlers;
	
	private STLocationInfo(Context context) {
		this.context = context;
		if (myDelegate == null)
			myDelegate = STDelegate.getInstance(this.context);
		if (locationManager == null)
			locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		handlers = new ArrayList<Handler>();
	}

	/**
	 * Only the context passed on the first call is kept; later arguments are ignored.
	 */
	public static STLocationInfo getInstance(Context context) {
		if (instance == null) {
			instance = new STLocationInfo(context);
		}
		return instance;
	}

	public void listen() {
		setProvider();
	}

	/**
	 * Stops updates but keeps the handlers, so a later listen resumes notifying them.
	 */
	public void stopListening() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}
	
	public void addHandler(Handler handler) {
		try {
			// Duplicates are not checked, so a handler added twice gets each message twice.
			handlers.add(handler);
		} catch (Exception ex) {
			STUtils.error(TAG, "Error adding handler", ex);
		}
	}

	public void removeHandler(Handler handler) {
		try {
			// List.remove drops only the first occurrence, so a handler added twice must be
			// removed twice.
			if (handlers.contains(handler))
				handlers.remove(handler);
		} catch (Exception ex) {
			STUtils.error(TAG, "Error removing handler", ex);
		}
	}
	
	/**
	 * GPS is checked last and so is preferred. Handlers receive 501 before the update request is
	 * registered. The provider field is reset first, so it stays null when neither provider
	 * is enabled.
	 */
	private void setProvider() {
		provider = null;
		try {
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
			STUtils.error(TAG, "Error getting Network provider.", e);
		}
		try {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				myDelegate.setGpsEnabled(true);
			} else {
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
			STUtils.error(TAG, "Error getting GPS provider.", e);
		}
		if (provider != null) {
		try {
				STUtils.debug(TAG,"Provider: " + provider);
				if (handlers != null && handlers.size() > 0) {
					Iterator<Handler> i = handlers.iterator();
					while (i.hasNext()) {
						Handler h = i.next();
						h.sendEmptyMessage(STConstants.LOCATION_CHANGED);
					}
				}
				locationManager.requestLocationUpdates(provider, 30000, 10, this);
			} catch (Exception e) {
				STUtils.error(TAG, "Error getting location.", e);
			}
		} else {
			STUtils.error(TAG, "Provider is null.");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Re-choosing the provider already sends the handlers one message before the new
		// coordinates are stored; the loop below sends a second one after they are stored.
		setProvider();
		if (location != null) {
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
			}
			
			if (handlers != null && handlers.size() > 0) {
				Iterator<Handler> i = handlers.iterator();
				while (i.hasNext()) {
					Handler h = i.next();
					h.sendEmptyMessage(STConstants.LOCATION_CHANGED);
				}
			}
		} else {
			// A null fix marks the location unknown and sends no message.
			myDelegate.setLocationGPS(false);
			myDelegate.setLocationNetwork(false);
			myDelegate.setLocationKnown(false);
			myDelegate.setMyLatitude(Double.NaN);
			myDelegate.setMyLongitude(Double.NaN);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Enabling or disabling a provider re-runs the choice, so the provider in use follows the
		// device settings.
		setProvider();
	}

	@Override
	public void onProviderEnabled(String provider) {
		setProvider();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		case LocationProvider.AVAILABLE:
			break;
		}
	}

}
