/*
 * Holds app-wide state in one lazily created STDelegate instance: trip, settings, location, theme
 * and many cached JSON payloads, most behind plain getters and setters. Callers reach it through
 * getInstance, store a value with a setter and read it back later with the matching getter. A few
 * accessors do more than store. setHomeJSON rebuilds the current theme from the payload's appInApp
 * block, and getHomeHomeJSON pulls out the home block while also refreshing eventsURL.
 * getMemberIdString derives and caches an id from memberJSON, and the airport list and update-time
 * map are built on first use.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists. The private constructor forces all creation through getInstance, so
 * every field below is state shared by any caller that holds the instance.
 */
public class STDelegate {

	// singleton pattern

	// instance of this delegate
	private static STDelegate instance = null;
	
	// Reference to the activity's context
	private Context context;
	
	// Trip Manager
	private boolean inTrip;
	private boolean currentTripHasFlights;
	
	// Current Trip ID
	private String currentTripId;
	
	// App Settings
	private String uuid;
	private int currentBuildVersion;
	private boolean c2dmEnabled;
	private List<String> accounts;
	private String c2dmAccount;
	
	// Location Manager
	private boolean noGPS;
	private boolean gpsEnabled;
	private boolean locationKnown;
	private boolean locationGPS;
	private boolean locationNetwork;
	private double myLatitude;
	private double myLongitude;
	private LocationManager locationManager;
	
	// App In App theme
	private STTheme currentTheme;
	/**
	 * The two themes are separate objects, each created lazily from the stored context.
	 * setHomeJSON replaces currentTheme on every call but never touches defaultTheme.
	 */
	private STTheme defaultTheme;
	
	// JSON objects
	private JSONObject airportFinalJSON;
	private String airportLatitude;
	/**
	 * Indexed by level: slot n holds the object stored for level n by setAirportListJSON. The list
	 * stays null until the first such call.
	 */
	private ArrayList<JSONObject> airportListJSON;
	private String airportLongitude;
	private JSONObject flightJSON;
	private JSONArray itineraryJSON;
	private JSONObject itineraryItemJSON;
	private JSONArray tripsJSON;
	private Date tripsUpdated;
	/**
	 * Maps a caller-chosen key to the time setUpdatedTime last ran for it. getUpdatedTime,
	 * getUpdatedTimes and setUpdatedTime create the map on demand, while setUpdatedTimes can put
	 * null back.
	 */
	private HashMap<String, Date> updatedTimes;
	private JSONObject promoJSON;
	private JSONObject poiJSON;
	private JSONArray trafficJSON;
	private int selectedTrafficIncident;
	private JSONArray categoriesJSON;
	private JSONArray subCategoriesJSON;
	private JSONArray locations;
	private JSONArray poisJSON;
	private JSONArray reviewsJSON;
	private JSONObject flightsJSON;
	private ArrayList<HashMap<String,String>> addFlightsList;
	private JSONObject currentFlightJSON;
	private int currentAddFlight;
	private int selectedFlight;
	private JSONArray fromPorts;
	private JSONArray toPorts;
	private JSONObject flightsScheduleObject;
	private JSONObject alternateFlightsObject;
	private Date currencyUpdated;
	/**
	 * hasCurrency reads currencyNames, currencyCodes and currencyRates together. It treats them as
	 * usable only when all three are non-empty and rates and names have the same length.
	 */
	private String[] currencyNames;
	private String[] currencyCodes;
	private float[] currencyRates;
	private String fromCurrency;
	private String toCurrency;
	private String parkingSpace;
	private String[] tempPorts;
	private String savedString;
	private JSONObject metaDataObject;
	private JSONArray serviceNumbers;
	private JSONObject homeJSON;
	private JSONObject weatherJSON;
	private JSONObject memberJSON;
	/**
	 * Cache of memberJSON's id as a decimal string, filled by getMemberIdString. It is not cleared
	 * when setMemberJSON stores a different member.
	 */
	private String memberIdString;
	private String email;
	private JSONObject vodafoneAbroadJSON;
	private int va1Section;
	private int va2Section;
	private int va3Section;
	private String vaFinalPage;
	private String vaFinalPageTitle;
	/**
	 * Written both by setEventsURL, which swaps spaces for '+', and directly by getHomeHomeJSON,
	 * which stores the payload value unchanged.
	 */
	private String eventsURL;
    private String alertsSeen;
    private String device;
    private String facebookAccessToken;
    private JSONObject facebookWallJSONData;
    private Date facebookWallUpdated;
    private int facebookWallIdx;
    private String activeFBWallId;
    private String fbAccessToken;
    private JSONObject communityQuestions; // Cached community Questions
    private JSONObject communityQuestionsCurrentAndFuture;
    private boolean canSendCommunityNotifications;
    
    private int brand;
    private int subBrand;
    private String facebookUserId;
	
	private boolean workOffline;
	
    // use this instead of constructor
    public static STDelegate getInstance(Context context)
    {
        // The first call fixes the stored context. Later calls return the same instance and ignore
        // their argument, so changing the context afterwards needs setContext.
        if (instance == null)
            instance = new STDelegate(context);

        return instance;
    }

    // make constructor private
	private STDelegate(Context context) {
		this.context = context;
		
		// Default to not working offline
		workOffline = false;
	}

	public boolean isInTrip() {
		return inTrip;
	}

	public void setInTrip(boolean inTrip) {
		this.inTrip = inTrip;
	}

	public STTheme getDefaultTheme() {
		// Built on first request from whatever context is stored at that moment, then reused until
		// setDefaultTheme replaces it.
		if (defaultTheme == null)
			defaultTheme = new STTheme(context);
		return defaultTheme;
	}

	public void setDefaultTheme(STTheme defaultTheme) {
		this.defaultTheme = defaultTheme;
	}

	public STTheme getCurrentTheme() {
		// Created lazily the same way, but setHomeJSON swaps in a new object on each call. A
		// reference taken before that call keeps pointing at the old theme.
		if (currentTheme == null)
			currentTheme = new STTheme(context);
		return currentTheme;
	}

	public void setCurrentTheme(STTheme currentTheme) {
		this.currentTheme = currentTheme;
	}

	public ArrayList<HashMap<String,String>> getAddFlightsList() {
		return addFlightsList;
	}

	public JSONObject getAirportFinalJSON() {
		return airportFinalJSON;
	}

	public String getAirportLatitude() {
		return airportLatitude;
	}

	public JSONObject getAirportListJSON(int level) {
		// Returns null only while no level has ever been stored. Once the list exists, a level at
		// or beyond its size throws IndexOutOfBoundsException, e.g. level 2 on a two-entry list.
		return airportListJSON == null? null : airportListJSON.get(level);
	}

	public String getAirportLongitude() {
		return airportLongitude;
	}

	public JSONObject getAlternateFlightsObject() {
		return alternateFlightsObject;
	}

	public JSONArray getCategoriesJSON() {
		return categoriesJSON;
	}

	public String[] getCurrencyCodes() {
		return currencyCodes;
	}

	public String[] getCurrencyNames() {
		return currencyNames;
	}

	public float[] getCurrencyRates() {
		return currencyRates;
	}

	public Date getCurrencyUpdated() {
		return currencyUpdated;
	}

	public int getCurrentAddFlight() {
		return currentAddFlight;
	}

	public JSONObject getCurrentFlightJSON() {
		return currentFlightJSON;
	}

	public String getCurrentTripId() {
		return currentTripId;
	}

	public String getDevice() {
		return device;
	}

	public String getEmail() {
		return email;
	}

	public JSONObject getFlightJSON() {
		return flightJSON;
	}

	public JSONObject getFlightsJSON() {
		return flightsJSON;
	}

	public JSONObject getFlightsScheduleObject() {
		return flightsScheduleObject;
	}

	public String getFromCurrency() {
		return fromCurrency;
	}

	public JSONArray getFromPorts() {
		return fromPorts;
	}

	/**
	 * Returns the home object nested in homeJSON. As a side effect it overwrites eventsURL with
	 * that object's eventsURL entry, so calling it can change what getEventsURL returns.
	 */
	public JSONObject getHomeHomeJSON() {
		
		JSONObject rtn = null;
    	try {
    		// Return the value of the home parameter.
    		rtn = getHomeJSON().getJSONObject("home");
    		
    		// Also look for an events url.
    		if (rtn != null) {
    			// Assigns the field directly rather than through setEventsURL, so spaces in the
    			// value are kept as they are.
    			eventsURL = STUtils.getStringFromJSON(rtn,  "eventsURL",  null);
    		}
    		
    	} catch (Exception ex) {
    		// A null homeJSON, or a home key that is missing or not an object, raises an exception
    		// that ends here with null. eventsURL is left unchanged in that case.
    		return null;
    	} 
		return rtn;
	}

	public JSONObject getHomeJSON() {
		return homeJSON;
	}

	public JSONObject getItineraryItemJSON() {
		return itineraryItemJSON;
	}

	public JSONArray getItineraryJSON() {
		return itineraryJSON;
	}

	public JSONArray getLocations() {
		return locations;
	}

	public String getMemberIdString() {
		// Derived lazily: a memberJSON id of 1234 becomes "1234" and is cached. Later calls skip
		// memberJSON, even if it has since been replaced, until setMemberIdString(null) clears the
		// cache.
		if (memberIdString == null && memberJSON != null) {
			try {
				// getLong throws when id is absent or cannot be read as a number. The exception is
				// swallowed, the cache stays null and the next call tries again.
				long mId = memberJSON.getLong("id");
				memberIdString  = "" + mId;
			} catch (Exception ex) {
				
			}
		}
		return memberIdString;
	}

	public JSONObject getMemberJSON() {
		return memberJSON;
	}

	public JSONObject getMetaDataObject() {
		return metaDataObject;
	}

	public String getParkingSpace() {
		return parkingSpace;
	}

	public JSONObject getPoiJSON() {
		return poiJSON;
	}

	public JSONArray getPoisJSON() {
		return poisJSON;
	}

	public JSONObject getPromoJSON() {
		return promoJSON;
	}

	public JSONArray getReviewsJSON() {
		return reviewsJSON;
	}

	public String getSavedString() {
		return savedString;
	}

	public int getSelectedTrafficIncident() {
		return selectedTrafficIncident;
	}

	public JSONArray getServiceNumbers() {
		return serviceNumbers;
	}

	public JSONArray getSubCategoriesJSON() {
		return subCategoriesJSON;
	}

	public String[] getTempPorts() {
		return tempPorts;
	}

	public String getToCurrency() {
		return toCurrency;
	}

	public JSONArray getToPorts() {
		return toPorts;
	}

	public JSONArray getTrafficJSON() {
		return trafficJSON;
	}

	public JSONArray getTripsJSON() {
		return tripsJSON;
	}

	public Date getTripsUpdated() {
		return tripsUpdated;
	}

	public Date getUpdatedTime(String key) {
		// Creating the map here means a lookup never fails on a null map. A key that was never
		// stamped returns null.
		if (updatedTimes == null)
			updatedTimes = new HashMap<String, Date>();
		return updatedTimes.get(key);
	}

	/**
	 * Returns the live map, so entries the caller adds or removes show up in later getUpdatedTime
	 * calls.
	 */
	public HashMap<String, Date> getUpdatedTimes() {
		if (updatedTimes == null)
			updatedTimes = new HashMap<String, Date>();
		return updatedTimes;
	}

	public int getVa1Section() {
		return va1Section;
	}

	public int getVa2Section() {
		return va2Section;
	}

	public int getVa3Section() {
		return va3Section;
	}

	public String getVaFinalPage() {
		// Every "GBP" in the page becomes the HTML entity "&pound;" on each read. For example, "5
		// GBP" is returned as "5 &pound;". The pattern has no regex metacharacters, so replaceAll
		// matches it literally.
		return vaFinalPage != null ? vaFinalPage.replaceAll("GBP", "&pound;") : vaFinalPage;
	}

	public JSONObject getVodafoneAbroadJSON() {
		return vodafoneAbroadJSON;
	}

	public JSONObject getWeatherJSON() {
		return weatherJSON;
	}

	public boolean hasCurrency() {
		
		// True only when all three arrays are non-null and non-empty and rates and names have
		// equal length. The length of codes is not compared, so 3 rates, 3 names and 2 codes still
		// give true.
		return (currencyRates == null || currencyRates.length == 0 ||
				currencyNames == null || currencyNames.length == 0 ||
				currencyCodes == null || currencyCodes.length == 0 ||
				(currencyRates.length != currencyNames.length)) ? false : true;
	}

	/**
	 * Starts false from the constructor and changes only through setWorkOffline.
	 */
	public boolean isWorkOffline() {
		return workOffline;
	}

	public void setAddFlightsList(ArrayList<HashMap<String, String>> addFlightsList) {
		this.addFlightsList = addFlightsList;
	}

	public void setAirportFinalJSON(JSONObject airportFinalJSON) {
		this.airportFinalJSON = airportFinalJSON;
	}

	public void setAirportLatitude(String airportLatitude) {
		this.airportLatitude = airportLatitude;
	}

	public void setAirportListJSON(JSONObject airportListJSON, int level) {
		if (this.airportListJSON == null) {
			this.airportListJSON = new ArrayList<JSONObject>();
		}
		// Overwrites an existing slot; otherwise appends, which succeeds only when level equals
		// the current size.
		if (this.airportListJSON.size() > level) {
			this.airportListJSON.set(level, airportListJSON);
		} else {
			// ArrayList.add rejects an index past the end. On a two-entry list, level 2 appends
			// while level 3 throws IndexOutOfBoundsException, so levels must be filled in order
			// starting at 0.
			this.airportListJSON.add(level, airportListJSON);
		}
	}

	public void setAirportLongitude(String airportLongitude) {
		this.airportLongitude = airportLongitude;
	}

	public void setAlternateFlightsObject(JSONObject alternateFlightsObject) {
		this.alternateFlightsObject = alternateFlightsObject;
	}

	public void setCategoriesJSON(JSONArray categoriesJSON) {
		this.categoriesJSON = categoriesJSON;
	}

	public void setCurrencyCodes(String[] currencyCodes) {
		this.currencyCodes = currencyCodes;
	}

	public void setCurrencyNames(String[] currencyNames) {
		this.currencyNames = currencyNames;
	}

	public void setCurrencyRates(float[] currencyRates) {
		this.currencyRates = currencyRates;
	}

	public void setCurrencyUpdated(Date currencyUpdated) {
		this.currencyUpdated = currencyUpdated;
	}

	public void setCurrentAddFlight(int currentAddFlight) {
		this.currentAddFlight = currentAddFlight;
	}

	public void setCurrentFlightJSON(JSONObject currentFlightJSON) {
		this.currentFlightJSON = currentFlightJSON;
	}

	public void setCurrentTripId(String currentTripId) {
		this.currentTripId = currentTripId;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFlightJSON(JSONObject flightJSON) {
		this.flightJSON = flightJSON;
	}

	public void setFlightsJSON(JSONObject flightsJSON) {
		this.flightsJSON = flightsJSON;
	}

	public void setFlightsScheduleObject(JSONObject flightsScheduleObject) {
		this.flightsScheduleObject = flightsScheduleObject;
	}

	public void setFromCurrency(String fromCurrency) {
		this.fromCurrency = fromCurrency;
	}

	public void setFromPorts(JSONArray fromPorts) {
		this.fromPorts = fromPorts;
	}

	/**
	 * Stores the payload, then rebuilds currentTheme from it. The payload is kept even when theme
	 * parsing fails, because it is assigned before the try.
	 */
	public void setHomeJSON(JSONObject homeJSON, Activity act) {
		
		this.homeJSON = homeJSON;
		try {
			// JSONObject.getJSONObject throws when appInApp is absent or not an object. That sends
			// control to the outer catch, which installs a fresh theme with visibility VISIBLE.
			JSONObject appInApp = homeJSON.getJSONObject("appInApp");
			
			// Default to having a default theme if none supplied.
			currentTheme = new STTheme(context);
			
			// A resource value of "false" turns the app-in-app styling off whatever the payload
			// contains.
			String useAppInApp = context.getString(R.string.useAppInApp);
			if (useAppInApp == null) {
				useAppInApp = "true";
			}
			// Without app-in-app, the fresh theme keeps its constructor defaults. Only visibility
			// VISIBLE and the list_selector drawable as cell highlight are added.
			if (appInApp == null || useAppInApp.equals("false")) {
				// No app in app data, use defaults and show Stella.
				currentTheme.setStellaVisibility(View.VISIBLE);
				currentTheme.setCellBackgroundHighlightImage(R.drawable.list_selector);
			} else {
				// Use the settings for app in app.
				
				// formBackgroundColor
				try {
					// Each colour sits in its own try, so one bad value skips only that property.
					// Color.parseColor throws IllegalArgumentException on input such as "#12345";
					// then neither the int nor the hex string is set, and the constructor default
					// remains.
					String hex_formBackgroundColor = STUtils.getStringFromJSON(appInApp, "formBackgroundColor", "#cdebf5");
					currentTheme.setFormBackgroundColor(Color.parseColor(hex_formBackgroundColor));
					// The hex text is stored only after parsing succeeds. In each of these blocks,
					// the int and hex forms are therefore set from the same string or not at all.
					currentTheme.setHex_formBackgroundColor(hex_formBackgroundColor);
				} catch (Exception ex) {}
				
				// screenBackgroundColor
				try {
					// The third arguments here and below are #RRGGBB literals, a form
					// Color.parseColor accepts.
					String hex_screenBackgroundColor = STUtils.getStringFromJSON(appInApp, "screenBackgroundColor", "#ffffff");
					currentTheme.setScreenBackgroundColor(Color.parseColor(hex_screenBackgroundColor));
					currentTheme.setHex_screenBackgroundColor(hex_screenBackgroundColor);
				} catch (Exception ex) {}
				
				// screenTextColor
				try {
					String hex_screenTextColor = STUtils.getStringFromJSON(appInApp, "screenTextColor", "#333333");
					currentTheme.setScreenTextColor(Color.parseColor(hex_screenTextColor));
					currentTheme.setHex_screenTextColor(hex_screenTextColor);
				} catch (Exception ex) {}
				
				// formTextColor
				try {
					String hex_formTextColor = STUtils.getStringFromJSON(appInApp, "formTextColor", "#333333");
					currentTheme.setFormTextColor(Color.parseColor(hex_formTextColor));
					currentTheme.setHex_formTextColor(hex_formTextColor);
				} catch (Exception ex) {}
				
				// tableCellBackgroundColor
				try {
					String hex_tableCellBackgroundColor = STUtils.getStringFromJSON(appInApp, "tableCellBackgroundColor", "#ffffff");
					currentTheme.setTableCellBackgroundColor(Color.parseColor(hex_tableCellBackgroundColor));
					currentTheme.setHex_tableCellBackgroundColor(hex_tableCellBackgroundColor);
				} catch (Exception ex) {}
				
				// tableCellHighlightBackgroundColor
				try {
					String hex_tableCellHighlightBackgroundColor = STUtils.getStringFromJSON(appInApp, "tableCellHighlightBackgroundColor", "#0099cc");
					currentTheme.setTableCellHighlightBackgroundColor(Color.parseColor(hex_tableCellHighlightBackgroundColor));
					currentTheme.setHex_tableCellHighlightBackgroundColor(hex_tableCellHighlightBackgroundColor);
				} catch (Exception ex) {}
				
				// tableCellDetailColor
				try {
					String hex_tableCellDetailColor = STUtils.getStringFromJSON(appInApp, "tableCellDetailColor", "#454545");
					currentTheme.setTableCellDetailColor(Color.parseColor(hex_tableCellDetailColor));
					currentTheme.setHex_tableCellDetailColor(hex_tableCellDetailColor);
				} catch (Exception ex) {}
				
				// tableCellTitleColor
				try {
					String hex_tableCellTitleColor = STUtils.getStringFromJSON(appInApp, "tableCellTitleColor", "#333333");
					currentTheme.setTableCellTitleColor(Color.parseColor(hex_tableCellTitleColor));
					currentTheme.setHex_tableCellTitleColor(hex_tableCellTitleColor);
				} catch (Exception ex) {}
				
				// tableCellStandoutColor
				try {
					String hex_tableCellStandoutColor = STUtils.getStringFromJSON(appInApp, "tableCellStandoutColor", "#ff5500");
					currentTheme.setTableCellStandoutColor(Color.parseColor(hex_tableCellStandoutColor));
					currentTheme.setHex_tableCellStandoutColor(hex_tableCellStandoutColor);
				} catch (Exception ex) {}
				
				// tableCellSeparatorColor
				try {
					String hex_tableCellSeparatorColor = STUtils.getStringFromJSON(appInApp, "tableCellSeparatorColor", "#cdebf5");
					currentTheme.setTableCellSeparatorColor(Color.parseColor(hex_tableCellSeparatorColor));
					currentTheme.setHex_tableCellSeparatorColor(hex_tableCellSeparatorColor);
				} catch (Exception ex) {}
				
				// navBarColor
				try {
					String hex_navBarColor = STUtils.getStringFromJSON(appInApp, "navBarColor", "#006699");
					currentTheme.setNavBarColor(Color.parseColor(hex_navBarColor));
					currentTheme.setHex_navBarColor(hex_navBarColor);
				} catch (Exception ex) {}
				
				// hintBackgroundColor
				try {
					String hex_hintBackgroundColor = STUtils.getStringFromJSON(appInApp, "hintBackgroundColor", "#cdebf5");
					currentTheme.setHintBackgroundColor(Color.parseColor(hex_hintBackgroundColor));
					currentTheme.setHex_hintBackgroundColor(hex_hintBackgroundColor);
				} catch (Exception ex) {}
				
				// headingBackgroundColor
				try {
					String hex_headingBackgroundColor = STUtils.getStringFromJSON(appInApp, "headingBackgroundColor", "#0099cc");
					currentTheme.setHeadingBackgroundColor(Color.parseColor(hex_headingBackgroundColor));
					currentTheme.setHex_headingBackgroundColor(hex_headingBackgroundColor);
				} catch (Exception ex) {}
				
				// headingTextColor
				try {
					String hex_headingTextColor = STUtils.getStringFromJSON(appInApp, "headingTextColor", "#ffffff");
					currentTheme.setHeadingTextColor(Color.parseColor(hex_headingTextColor));
					currentTheme.setHex_headingTextColor(hex_headingTextColor);
				} catch (Exception ex) {}
				
				// buttonBackgroundColor
				try {
					String hex_buttonBackgroundColor = STUtils.getStringFromJSON(appInApp, "buttonBackgroundColor", "#0099cc");
					currentTheme.setButtonBackgroundColor(Color.parseColor(hex_buttonBackgroundColor));
					currentTheme.setHex_buttonBackgroundColor(hex_buttonBackgroundColor);
				} catch (Exception ex) {}
				
				// buttonOffTextColor
				try {
					// The payload key buttonOffTextColor feeds the button text colour; no other
					// key in this method sets it.
					String hex_buttonTextColor = STUtils.getStringFromJSON(appInApp, "buttonOffTextColor", "#ffffff");
					currentTheme.setButtonTextColor(Color.parseColor(hex_buttonTextColor));
					currentTheme.setHex_buttonTextColor(hex_buttonTextColor);
				} catch (Exception ex) {}
				
				// splashImage
				try {
					// Passes null as the third argument. The fade image is set only when a
					// non-null name comes back; otherwise the theme keeps its own value. After
					// this block the branch sets visibility INVISIBLE and a highlight image of -1.
					String splashImage = STUtils.getStringFromJSON(appInApp, "splashImage", null);
					STUtils.debug("STDelegate", "splashImage = " + splashImage);
					if (splashImage != null) {
						currentTheme.setFadeImageName(splashImage);
					}
				} catch (Exception ex) {}
				
				// Because app in app is on, hide Stella
				currentTheme.setStellaVisibility(View.INVISIBLE);
				
				// Reset the background highlight
				currentTheme.setCellBackgroundHighlightImage(-1);
			}
		} catch (Exception jsonEx) {
			// Discards any partly applied settings and starts over from a fresh default theme.
			// A null payload (no saved home) also ends here.
			currentTheme = new STTheme(context);
			// Only visibility is set on this recovery path. Unlike the branch without app-in-app,
			// the cell highlight image is left as the STTheme constructor gives it.
			currentTheme.setStellaVisibility(View.VISIBLE);
		}
	}

	public void setItineraryItemJSON(JSONObject itineraryItemJSON) {
		this.itineraryItemJSON = itineraryItemJSON;
	}

	public void setItineraryJSON(JSONArray itineraryJSON) {
		this.itineraryJSON = itineraryJSON;
	}

	public void setLocations(JSONArray locations) {
		this.locations = locations;
	}

	public void setMemberIdString(String memberIdString) {
		this.memberIdString = memberIdString;
	}

	public void setMemberJSON(JSONObject memberJSON) {
		this.memberJSON = memberJSON;
	}

	public void setMetaDataObject(JSONObject metaDataObject) {
		this.metaDataObject = metaDataObject;
	}

	public void setParkingSpace(String parkingSpace) {
		this.parkingSpace = parkingSpace;
	}

	public void setPoiJSON(JSONObject poiJSON) {
		this.poiJSON = poiJSON;
	}

	public void setPoisJSON(JSONArray poisJSON) {
		this.poisJSON = poisJSON;
	}

	public void setPromoJSON(JSONObject promoJSON) {
		this.promoJSON = promoJSON;
	}

	public void setReviewsJSON(JSONArray reviewsJSON) {
		this.reviewsJSON = reviewsJSON;
	}

	public void setSavedString(String savedString) {
		this.savedString = savedString;
	}

	public void setSelectedTrafficIncident(int selectedTrafficIncident) {
		this.selectedTrafficIncident = selectedTrafficIncident;
	}

	public void setServiceNumbers(JSONArray serviceNumbers) {
		this.serviceNumbers = serviceNumbers;
	}

	public void setSubCategoriesJSON(JSONArray subCategoriesJSON) {
		this.subCategoriesJSON = subCategoriesJSON;
	}

	public void setTempPorts(String[] tempPorts) {
		this.tempPorts = tempPorts;
	}

	public void setToCurrency(String toCurrency) {
		this.toCurrency = toCurrency;
	}

	public void setToPorts(JSONArray toPorts) {
		this.toPorts = toPorts;
	}

	public void setTrafficJSON(JSONArray trafficJSON) {
		this.trafficJSON = trafficJSON;
	}

	public void setTripsJSON(JSONArray tripsJSON) {
		this.tripsJSON = tripsJSON;
		// Stamps the current time on every store. Recording a different time needs a later
		// setTripsUpdated call.
		this.tripsUpdated = new Date();
	}

	public void setTripsUpdated(Date tripsUpdated) {
		this.tripsUpdated = tripsUpdated;
	}

	public void setUpdatedTime(String key) {
		if (updatedTimes == null)
			updatedTimes = new HashMap<String, Date>();
		// Stamps the current time, overwriting any earlier stamp for the same key.
		updatedTimes.put(key, new Date());
	}

	public void setUpdatedTimes(HashMap<String, Date> updatedTimes) {
		this.updatedTimes = updatedTimes;
	}

	public void setVa1Section(int va1Section) {
		this.va1Section = va1Section;
	}

	public void setVa2Section(int va2Section) {
		this.va2Section = va2Section;
	}

	public void setVa3Section(int va3Section) {
		this.va3Section = va3Section;
	}

	public void setVaFinalPage(String vaFinalPage) {
		this.vaFinalPage = vaFinalPage;
	}

	public void setVodafoneAbroadJSON(JSONObject vodafoneAbroadJSON) {
		this.vodafoneAbroadJSON = vodafoneAbroadJSON;
	}

	public void setWeatherJSON(JSONObject weatherJSON) {
		this.weatherJSON = weatherJSON;
	}

	public void setWorkOffline(boolean workOffline) {
		this.workOffline = workOffline;
	}

	public String getVaFinalPageTitle() {
		return vaFinalPageTitle;
	}

	public void setVaFinalPageTitle(String vaFinalPageTitle) {
		this.vaFinalPageTitle = vaFinalPageTitle;
	}

	public String getAlertsSeen() {
		return alertsSeen;
	}

	public void setAlertsSeen(String alertsSeen) {
		this.alertsSeen = alertsSeen;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getCurrentBuildVersion() {
		return currentBuildVersion;
	}

	public void setCurrentBuildVersion(int currentBuildVersion) {
		this.currentBuildVersion = currentBuildVersion;
	}

	public boolean isC2dmEnabled() {
		return c2dmEnabled;
	}

	public void setC2dmEnabled(boolean c2dmEnabled) {
		this.c2dmEnabled = c2dmEnabled;
	}

	public List<String> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
	}

	public String getC2dmAccount() {
		return c2dmAccount;
	}

	public void setC2dmAccount(String c2dmAccount) {
		this.c2dmAccount = c2dmAccount;
	}

	public boolean isNoGPS() {
		return noGPS;
	}

	public void setNoGPS(boolean noGPS) {
		this.noGPS = noGPS;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public boolean isLocationKnown() {
		return locationKnown;
	}

	public void setLocationKnown(boolean locationKnown) {
		this.locationKnown = locationKnown;
	}

	public boolean isLocationGPS() {
		return locationGPS;
	}

	public void setLocationGPS(boolean locationGPS) {
		this.locationGPS = locationGPS;
	}

	public boolean isLocationNetwork() {
		return locationNetwork;
	}

	public void setLocationNetwork(boolean locationNetwork) {
		this.locationNetwork = locationNetwork;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public void setMyLatitude(double myLatitude) {
		this.myLatitude = myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public void setMyLongitude(double myLongitude) {
		this.myLongitude = myLongitude;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public void setLocationManager(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Changes the context used by later lazy theme creation and by setHomeJSON. This is the only
	 * way to change it after the first getInstance call.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public int getBrand() {
		return brand;
	}

	public void setBrand(int brand) {
		this.brand = brand;
	}

	public int getSubBrand() {
		return subBrand;
	}

	public void setSubBrand(int subBrand) {
		this.subBrand = subBrand;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	public void setFacebookAccessToken(String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}

	public JSONObject getFacebookWallJSONData() {
		return facebookWallJSONData;
	}

	public void setFacebookWallJSONData(JSONObject facebookWallJSONData) {
		this.facebookWallJSONData = facebookWallJSONData;
	}

	public Date getFacebookWallUpdated() {
		return facebookWallUpdated;
	}

	public void setFacebookWallUpdated(Date facebookWallUpdated) {
		this.facebookWallUpdated = facebookWallUpdated;
	}

	public int getFacebookWallIdx() {
		return facebookWallIdx;
	}

	public void setFacebookWallIdx(int facebookWallIdx) {
		this.facebookWallIdx = facebookWallIdx;
	}

	public String getActiveFBWallId() {
		return activeFBWallId;
	}

	public void setActiveFBWallId(String activeFBWallId) {
		this.activeFBWallId = activeFBWallId;
	}

	public String getFbAccessToken() {
		return fbAccessToken;
	}

	public void setFbAccessToken(String fbAccessToken) {
		this.fbAccessToken = fbAccessToken;
	}

	public JSONObject getCommunityQuestions() {
		return communityQuestions;
	}

	public void setCommunityQuestions(JSONObject communityQuestions) {
		this.communityQuestions = communityQuestions;
	}

	public JSONObject getCommunityQuestionsCurrentAndFuture() {
		return communityQuestionsCurrentAndFuture;
	}

	public void setCommunityQuestionsCurrentAndFuture(
			JSONObject communityQuestionsCurrentAndFuture) {
		this.communityQuestionsCurrentAndFuture = communityQuestionsCurrentAndFuture;
	}

	public boolean isCanSendCommunityNotifications() {
		return canSendCommunityNotifications;
	}

	public void setCanSendCommunityNotifications(
			boolean canSendCommunityNotifications) {
		this.canSendCommunityNotifications = canSendCommunityNotifications;
	}

	public boolean isCurrentTripHasFlights() {
		return currentTripHasFlights;
	}

	public void setCurrentTripHasFlights(boolean currentTripHasFlights) {
		this.currentTripHasFlights = currentTripHasFlights;
	}
	
	public String getEventsURL() {
		return eventsURL;
	}

	public void setEventsURL(String eventsURL) {
		if (eventsURL != null) {
			// Each space becomes '+', e.g. "summer events" is stored as "summer+events". A null
			// argument is stored as null.
			this.eventsURL = eventsURL.replace(' ', '+');
		} else {
			this.eventsURL = eventsURL;
		}
	}

	public int getSelectedFlight() {
		return selectedFlight;
	}

	public void setSelectedFlight(int selectedFlight) {
		this.selectedFlight = selectedFlight;
	}
}
