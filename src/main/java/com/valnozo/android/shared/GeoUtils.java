package com.valnozo.android.shared;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Common utility functions for doing different geo location calculations.
 *
 */
public class GeoUtils {

	/**
	 * Tag passed to STUtils.error when the geocoding calls below fail.
	 */
	private static final String TAG = GeoUtils.class.getSimpleName();

	// Mean radius in kilometers
	private static final double MEAN_RADIUS_KM = 6371.0;
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	public static final String DIRECTION_NORTH = "N";
	public static final String DIRECTION_EAST = "E";
	public static final String DIRECTION_SOUTH = "S";
	public static final String DIRECTION_WEST = "W";
	
	public static final double KM_MILE_M = 0.621371192;
	
	public static NumberFormat distanceFormat;
	
	/**
	 * Created on first call and then shared by every caller. It uses the default locale's
	 * separators and keeps at most two fraction digits, so 3.14159 formats as "3.14". The field is
	 * public and can also be replaced directly.
	 */
	public static NumberFormat getDistanceFormat(){
		if(distanceFormat == null){
			distanceFormat = NumberFormat.getInstance();
		    distanceFormat.setMaximumFractionDigits(2);
		}
		return distanceFormat;
	}
	
	/**
	 * Converts decimal degrees to radians
	 * 
	 * @param degree
	 * @return
	 */
	public static double getRadians(double degree) {
		return Math.toRadians(degree);
	}

	/**
	 * Converts radians to decimal degrees
	 * 
	 * @param radians
	 * @return
	 */
	public static double getDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * Takes in a bearing degree and translates it directional direction
	 * Example: if your bearing is 0 you are heading North
	 * 
	 * @param bearing angle 0 to 360 where 0 and 360 is North, 90 is East, 180 is South and 270 is West
	 * @return
	 */
	public static String getDirectionFromBearing(double bearing) {
		// Expects 0 to 360. Only exactly 90, 180 and 270 give a single letter; 89.9 gives "NE".
		// Zero, negative values, values above 360 and NaN all stay "N".
		String direction = "N";
		
		// North East
		if ((bearing > 0) && (bearing < 90)) {
			direction = "NE";
		}
		
		// East
		else if (bearing == 90) {
			direction = "E";
		}
		
		// South East
		else if ((bearing > 90) && (bearing < 180)) {
			direction = "SE";
		}
		
		// South
		else if (bearing == 180) {
			direction = "S";
		}
		
		// South West
		else if ((bearing > 180) && (bearing < 270)) {
			direction = "SW";
		}
		
		// West
		else if (bearing == 270) {
			direction = "W";
		}
		
		// North West
		else if ((bearing > 270) && (bearing < 360)) {
			direction = "NW";
		}
		
		// North
		else if (bearing == 360) {
			direction = "N";
		}
		
		return direction;
	}

	/**
	 * Returns the bearing in radians
	 * 
	 * @param latitude_1
	 * @param longitude_1
	 * @param latitude_2
	 * @param longitude_2
	 * @return
	 */
	public static double getBearing(double latitude_1, double longitude_1,
			double latitude_2, double longitude_2) {

		double latitude_1_r = getRadians(latitude_1);
		double latitude_2_r = getRadians(latitude_2);
		double longitude_1_r = getRadians(longitude_1);
		double longitude_2_r = getRadians(longitude_2);

		// Initial great-circle bearing. atan2 takes the east component first and the north
		// component second, so 0 means north and positive angles turn east. Swapping the arguments
		// would measure from east instead.
		double x = Math.sin(longitude_2_r - longitude_1_r)
				* Math.cos(latitude_2_r);
		double y = (Math.cos(latitude_1_r) * Math.sin(latitude_2_r) - Math
				.sin(latitude_1_r) * Math.cos(latitude_2_r)
				* Math.cos(longitude_2_r - longitude_1_r));
		double bearing = Math.atan2(x, y);

		return bearing;
	}

	/**
	 * Returns bearing in degrees
	 * 
	 * @param latitude_1
	 * @param longitude_1
	 * @param latitude_2
	 * @param longitude_2
	 * @return
	 */
	public static double getBearingInDegrees(double latitude_1,
			double longitude_1, double latitude_2, double longitude_2) {
		// Range is -180 to 180, not 0 to 360. Add 360 and take the remainder before passing the
		// result to getDirectionFromBearing.
		return getDegrees(getBearing(latitude_1, longitude_1, latitude_2,
				longitude_2));
	}

	/**
	 * Returns the distance between two points.
	 * Return in kilometers.
	 * This is using the HaverSine
	 * 
	 * @param latitude_1
	 * @param longitude_1
	 * @param latitude_2
	 * @param longitude_2
	 * @return
	 */
	public static double getDistanceBetween(double latitude_1,
			double longitude_1, double latitude_2, double longitude_2) {

		double latitude_1_r = getRadians(latitude_1);
		double latitude_2_r = getRadians(latitude_2);
		double longitude_1_r = getRadians(longitude_1);
		double longitude_2_r = getRadians(longitude_2);
		
		double deltaLatitude = latitude_2_r - latitude_1_r;
		double deltaLongitude = longitude_2_r - longitude_1_r;
		
		// Haversine term. Using atan2 below keeps c stable for points that are nearly the same or
		// nearly opposite. One degree of latitude along a meridian gives c = 0.0174533 and d ≈
		// 111.19 km.
		double a = Math.sin(deltaLatitude/2) * Math.sin(deltaLatitude/2) + 
				   Math.cos(latitude_1_r) * Math.cos(latitude_2_r) * 
				   Math.sin(deltaLongitude/2) * Math.sin(deltaLongitude/2);
	    
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    
		double d = MEAN_RADIUS_KM * c;
		
		return d;
	}
	
	/**
	 * Get distance in miles.
	 * 
	 * @param latitude_1
	 * @param longitude_1
	 * @param latitude_2
	 * @param longitude_2
	 * @return
	 */
	public static double getDistanceBetweenInMiles(double latitude_1,
			double longitude_1, double latitude_2, double longitude_2){
		
		double inKm = getDistanceBetween(latitude_1, longitude_1, latitude_2, longitude_2);
		// 100 km * 0.621371192 ≈ 62.14 miles.
		double inMiles = inKm * KM_MILE_M;
		
		return inMiles;
	}
	
	/**
	 * Get the address from the specified lat-longs.
	 * 
	 * @param context
	 * @param lat
	 * @param longi
	 * @return
	 */
	public static String getAddressFromLatLong(final Context context, double lat, double longi) {

		// Parts are joined with "," and no space, for example
		// "line,locality,countryCode,postalCode". A comma is written only when something is
		// already in the buffer, so missing parts leave no empty slots.
		StringBuffer theAddress = new StringBuffer();
		
		try {
			Geocoder geocoder;
			List<Address> addresses;
			geocoder = new Geocoder(context, Locale.getDefault());
			
			// Geocoder.getFromLocation blocks while it looks up the address, so call this off the
			// main thread.
			addresses = geocoder.getFromLocation(lat, longi, 1);
		
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);				
				
				if(address.getAddressLine(0) != null){
					theAddress.append(address.getAddressLine(0));
				}
				
				if(address.getLocality() != null){
					if(theAddress.length() > 0)
						theAddress.append(",");
					theAddress.append(address.getLocality());
				}
				
				if(address.getCountryCode() != null){
					if(theAddress.length() > 0)
						theAddress.append(",");
					theAddress.append(address.getCountryCode());
				}
				
				if(address.getPostalCode() != null){
					if(theAddress.length() > 0)
						theAddress.append(",");
					theAddress.append(address.getPostalCode());
				}

			}
			
		} catch (Exception e) {
			STUtils.error(TAG, "", e);
			// Discard any partial text so that every failure returns "".
			theAddress = new StringBuffer();
		}
		return theAddress.toString();
	}

	/**
	 * Get the human address from the specified lat-longs.
	 * 
	 * @param lat
	 * @param longi
	 * @return
	 */
	public static String getAddressFromLatLong(double lat, double longi) {

		String address = "";
		
		try {
			// Concatenating a double uses Double.toString, so the query always has a period
			// decimal separator whatever the locale.
			String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + longi + "&sensor=true_or_false&key=";
			JSONObject jo = STUtils.getJSONFromUrl(url);
			// A null response or a missing field throws here and ends in the catch with "". Only
			// status "OK" reads results[0].
			String status = jo.getString("status");
			if(status != null && status.equals("OK")){
				JSONArray results = jo.getJSONArray("results");
				if(results != null && results.length() > 0){
					address = results.getJSONObject(0).getString("formatted_address");
				}
			}
		} catch (Exception e) {
			STUtils.error(TAG, "", e);
			address = "";
		}
		return address;
	}

	
	/**
	 * Convert the lat and long into the DMS.
	 * 
	 * @param coordinates
	 * @param type
	 * @return
	 */
	public static DMSCoordinates getDMS_Coordinates(double coordinates, String type){
		// Returns null unless type is LATITUDE or LONGITUDE. A null type throws. The sign becomes
		// the direction letter, and the magnitude is used from here on.
		DMSCoordinates theDMS_Coordinates = null;
				
		if(type.equals(LATITUDE) || type.equals(LONGITUDE)){
			theDMS_Coordinates = new DMSCoordinates();
			
			if(coordinates < 0){
				if(type.equals(LATITUDE)){
					theDMS_Coordinates.setDirection(DIRECTION_SOUTH);
				}else if(type.equals(LONGITUDE)){
					theDMS_Coordinates.setDirection(DIRECTION_WEST);
				}			
				coordinates *= -1;
			}else{
				if(type.equals(LATITUDE)){
					theDMS_Coordinates.setDirection(DIRECTION_NORTH);
				}else if(type.equals(LONGITUDE)){
					theDMS_Coordinates.setDirection(DIRECTION_EAST);
				}
			}
			
			// The casts truncate. For 40.7589: degree 40, minute_float 45.534 → minute 45,
			// second_float 32.04 → second 32.
			int degree = ((int)(coordinates/1.0));
			double minute_float = (coordinates - degree) * 60;
			int minute = (int)(minute_float/1);
			double second_float = (minute_float - minute) * 60;
			
			int second = (int)Math.round(second_float);
			
			// Rounding can reach 60, so the seconds carry must run before the minutes check.
			// 10.99999 rounds to 59' 60", which carries to 60' 0" and then to 11° 0' 0".
			if(second == 60){
				minute = minute + 1;
				second = 0;
			}
			if(minute == 60){
				degree = degree + 1;
				minute = 0;
			}
			
			theDMS_Coordinates.setDegree(""+degree);
			theDMS_Coordinates.setMinute(""+minute);
			theDMS_Coordinates.setSeconds(""+second);
		}
		return theDMS_Coordinates;
	}

	/**
	 * Convert the DMS into decimal values of lat and long
	 * 
	 * @param dms - contains the DMS values comma separated
	 * @param direction - need to know which direction is this coordinate
	 * @return
	 */
	public static double getDecimal_Coordinates(String dms, String direction){
		double coordinates = Double.NaN;
		
		// Expects at least three comma-separated parts such as "40/1,45/1,32/1". Each part is
		// the numerator divided by the denominator after "/". With fewer than three parts
		// the result is NaN. A non-integer numerator throws NumberFormatException.
		String DMS[] = dms.split(",");
		if(DMS != null && DMS.length > 2){
			double degree = parseRational(DMS[0]);
			double minute = parseRational(DMS[1]);
			double second = parseRational(DMS[2]);
			
			second = second + (minute * 60);
			
			// "40/1,45/1,32/1" gives 40 + (45*60 + 32) / 3600 = 40.75889.
			double fractionalSeconds = second / 3600.0;
			
			coordinates = degree + fractionalSeconds;
			
			// Only "W" and "S" negate the value. A null direction throws.
			if(direction.equals(DIRECTION_WEST) || direction.equals(DIRECTION_SOUTH)){
				coordinates *= -1;
			}
		}
		return coordinates;	
	}

	private static double parseRational(String value) {
		String[] parts = value.split("/");
		double result = Integer.parseInt(parts[0]);
		if (parts.length > 1) {
			result /= Integer.parseInt(parts[1]);
		}
		return result;
	}

	/**
	 * Translate from a bearing to a usable direction meaning
	 * if you bearing is 0 then you are heading North.
	 * 
	 * @param bearing
	 * @return
	 */
	public static String getDirection(float bearing) {
		// The bands are uneven. East runs from 46 up to but not including 136, and west ends
		// before 315. Anything below 46 or at 315 and above, including negative input, stays "N",
		// so 45.9 is "N" and 46 is "E".
		String direction = "N";
		
		// East
		if (bearing >= 46 && bearing < 136) {
			direction = "E";
		} 
		// South
		else if (bearing >= 136 && bearing < 226) {
			direction = "S";
		}
		// West
		else if (bearing >= 226 && bearing < 315) {
			direction = "W";
		}
				
		return direction;
	}

	/**
	 * Folds an azimuth into its angle from the nearest north or south axis, in the range 0 to 90.
	 * 135 → 45, 200 → 20, 300 → 60. Values outside 0 to 360 are returned unchanged.
	 */
	public static double getBearingFromAzimuth(double azimuth){
	
		double bearing = azimuth;
		
		// North East: bearing equals azimuth
		if (azimuth >= 0 && azimuth < 90) {
		}
		// South East
		else if (azimuth >= 90 && azimuth < 180) {
			bearing = 180 - azimuth;
		}
		// South West
		else if (azimuth >= 180 && azimuth < 270) {
			bearing = azimuth - 180;
		}
		// North West
		else if (azimuth >= 270 && azimuth <= 360) {
			bearing = 360 - azimuth;
		}
				
		return bearing;
	}
	
	/**
	 * Verify that the specified direction and lat-longs are heading in the same direction.
	 * 
	 * @param direction
	 * @param yourLatitude
	 * @param yourLongitude
	 * @param poiLatitude
	 * @param poiLongitude
	 * @return
	 */
	public static boolean isSameDirection(String direction, double yourLatitude, double yourLongitude, double poiLatitude, double poiLongitude){
		boolean isSameDirection = false;
		
		// get the bearning between your lat-longs and several within a POI clutter
		double latitude_1_r = getRadians(yourLatitude);
		double latitude_2_r = getRadians(poiLatitude);
		double longitude_1_r = getRadians(yourLongitude);
		double longitude_2_r = getRadians(poiLongitude);

		double x = Math.sin(longitude_2_r - longitude_1_r)
				* Math.cos(latitude_2_r);
		double y = (Math.cos(latitude_1_r) * Math.sin(latitude_2_r) - Math
				.sin(latitude_1_r) * Math.cos(latitude_2_r)
				* Math.cos(longitude_2_r - longitude_1_r));
		double bearingRadians = Math.atan2(x, y);
		// This is the same formula as getBearing; the result is shifted into 0 to 360 so that
		// getDirection sees westward bearings.
		double bearing = (getDegrees(bearingRadians) + 360) % 360;
		
		// now we need to see if the poi bearing is the same as ours. if so then we know that we are looking in the same direction
		String relativeDirection = getDirection((float)bearing);
		// Exact, case-sensitive comparison with "N", "E", "S" or "W". A null direction throws.
		if(direction.equals(relativeDirection)){
			isSameDirection = true;
		}
		
		
		return isSameDirection;
	}
	
	/**
	 * Query the local POI if exist.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param context
	 * @return List of POI objects
	 * @throws Exception
	 */
	public static List<POI> queryPOIs(double latitude, double longitude, Context context) throws Exception{
		List<POI> poisInRadius = new ArrayList<POI>();
				
		STDelegate myDelegate = STDelegate.getInstance(context);
		JSONObject metaDataObject = myDelegate.getMetaDataObject();
		
		int level = 0;
		String category = "";
		String subCategory = "";
		
		// Each metadata field falls back on its own default when it is missing or cannot be
		// parsed: level 0, and "" for category and subCategory.
		if(metaDataObject != null){
			try {
				level = Integer.parseInt(metaDataObject.getString("level"));
			} catch (Exception e) {
			}
			
			try {
				category = metaDataObject.getString("category");
			} catch (Exception e) {
			}
			
			try {
				subCategory = metaDataObject.getString("subCategory");
			} catch (Exception e) {
			}
		}
		
		// prepare the URL for the REST call
		STDestGuideGetter sdgg = new STDestGuideGetter(null, context, myDelegate.getCurrentTripId(), level, category, subCategory, "-1", 1, String.valueOf(latitude), String.valueOf(longitude), null);
		String url = sdgg.getDestinationGuideURL();

		// do the REST call
		JSONObject jo = STUtils.getJSONFromUrl(url);
		// A null response gives an empty list. A response without "pois" throws JSONException to
		// the caller.
		if(jo != null){
			JSONArray poisArray = jo.getJSONArray("pois");
			
			poisInRadius = getPOIList(poisArray);
		}
		return poisInRadius;
	}

	/**
	 * Get the POI list from the specified JSONArray.
	 * 
	 * @param poisArray
	 * @return
	 */
	public static List<POI> getPOIList(JSONArray poisArray){
		List<POI> poisInRadius = new ArrayList<POI>();
		
		// A null or empty array gives an empty list. Every text field defaults to "" when absent.
		if(poisArray != null && poisArray.length() > 0){
			for(int i=0; i<poisArray.length(); i++){
				try {
					// An exception skips only this element; the rest of the list is still
					// built.
					JSONObject poiJO = poisArray.getJSONObject(i);
					
					String poiId = "";
					try {
						poiId = poiJO.getString("placeId");
					} catch (Exception e) {
					}
					
					String name = "";
					try {
						name = poiJO.getString("name");
					} catch (Exception e) {
					}
					
					String rating = "";
					try {
						rating = poiJO.getString("rating");
					} catch (Exception e) {
					}
					
					String address = "";
					try {
						address = poiJO.getString("address");
						// An address that is just " ," is treated as no address.
						if(address != null && address.equals(" ,")){
							address = "";
						}
					} catch (Exception e) {
					}
					
					String poiurl = "";
					try {
						poiurl = poiJO.getString("url");
					} catch (Exception e) {
					}
					
					String telephone = "";
					try {
						telephone = poiJO.getString("telephone");
					} catch (Exception e) {
					}
					
					String poilatitude = "";
					try {
						poilatitude = poiJO.getString("latitude");
					} catch (Exception e) {
					}
					
					String poilongitude = "";
					try {
						poilongitude = poiJO.getString("longitude");
					} catch (Exception e) {
					}
					
					String description = "";
					try {
						description = poiJO.getString("desc");
					} catch (Exception e) {
					}
					
					POI poi = new POI();
					poi.setPoiId(poiId);
					poi.setName(name);
					poi.setDescription(description);
					poi.setAddress(address);
					// A missing or non-numeric latitude or longitude makes parseDouble throw
					// NumberFormatException, and the catch below skips the place.
					poi.setPhysicalLocation(new PhysicalLocation(Double.parseDouble(poilatitude), Double.parseDouble(poilongitude), 0.0));
					poi.setTelephone(telephone);
					poi.setUrl(poiurl);
					poi.setRating(rating);
					
					poisInRadius.add(poi);
				} catch (Exception e) {

				}
			}
		}
		
		return poisInRadius;
	}
	
	
}
