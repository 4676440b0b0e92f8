/*
 * Holds a serializable latitude, longitude and altitude, and converts a point's offset from an
 * Android Location origin into a MixVector: x is east-west metres, y is the altitude difference
 * and z is north-south metres.
 */
package com.valnozo.android.shared;

import android.location.Location;

import com.valnozo.android.shared.ar.MixVector;

import java.io.Serializable;

/**
 * A class that encapsulates the lat-long and altitude of a place.
 *
 */
public class PhysicalLocation implements Serializable{
    
	private static final long serialVersionUID = 7178391337868008727L;
	
	private double latitude = 0;
    private double longitude = 0;
    private double altitude = 0;
    
    public PhysicalLocation(double latitude, double longitude, double altitude){
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude(){
        return latitude;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    public void setLongitude(double longitude){
        this.longitude = longitude;
    }

    public double getAltitude(){
        return altitude;
    }

    public void setAltitude(double altitude){
        this.altitude = altitude;
    }
    
    public static void convLocationToMixVector(Location origin, PhysicalLocation currentLocation, MixVector v){
		// If any argument is null, v is left unchanged.
		if(origin != null && currentLocation != null && v != null){
			float[] z = new float[]{0};
			// North-south distance: the second point keeps the origin's longitude, so only the
			// latitude change counts.
			Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), currentLocation.getLatitude(), origin.getLongitude(), z);
            
            float[] x = new float[1];
            // East-west distance measured along the origin's latitude, with only the longitude
            // changed.
            Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), origin.getLatitude(), currentLocation.getLongitude(), x);
            
            double y = currentLocation.getAltitude() - origin.getAltitude();
            
            // distanceBetween gives non-negative metres, so signs are set here: a point north of
            // the origin gets negative z, and a point west of it gets negative x.
            if(origin.getLatitude() < currentLocation.getLatitude()) z[0] *= -1.0f;
            if(origin.getLongitude() > currentLocation.getLongitude()) x[0] *= -1.0f;
            
			v.set(x[0], (float) y, z[0]);
		}
	}
}
