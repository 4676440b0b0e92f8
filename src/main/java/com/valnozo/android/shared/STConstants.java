/*
 * Holds app-wide constants: intent extra keys and pass states, Handler message codes, preference
 * keys, location and alarm codes, activity result codes, date patterns, cache file names and
 * timing values. Most are final; debugMode, IMAGE_URL and UPDATE_TRIPS_AFTER_MINS are mutable
 * statics, so any code can change them at runtime for every reader.
 */
package com.valnozo.android.shared;

public class STConstants {
	
	/**
	 * Defaults to false and is not final, so it can be switched at runtime.
	 */
	public static boolean debugMode = false;
	
	/**
	 * Begins and ends with a slash, so it joins a host given without a trailing slash to a file
	 * name given without a leading one.
	 */
	public static String IMAGE_URL = "/images/";
	

	//pass data
	public static final String PASS_KEY_MESSAGE = "passedMessage";
	/**
	 * Keys for intent extras passed between screens; sender and receiver must use the same
	 * constant.
	 */
	public static final String PASS_KEY_CQ_TYPE = "passedCqType";
	public static final String PASS_KEY_CQ_ID = "passedCqID";
	public static final String PASS_KEY_NOTIFICATION = "passedNotification";
	public static final String PASS_KEY_NOTIFICATION_TYPE = "passedNotificationType";
	public static final String PASS_KEY_PROMO_JO = "promojo";
	public static final String PASS_KEY_GOTO_SCREEN = "gotoscreen";
	public static final String PASS_KEY_ALERT = "passedAlert";
	
	//pass states
	public static final int PASS_NO_MESSAGE = 401;
	/**
	 * Pass states are numbered 401 to 407, apart from the handler codes and result codes.
	 */
	public static final int PASS_CANTCONNECT_SAVEDDATA_MESSAGE = 402;
	public static final int PASS_OFFLINE_SAVEDDATA_MESSAGE = 403;
	public static final int PASS_FLIGHT_NOT_FOUND = 404;
	public static final int PASS_DISABLE_BACK = 405;
	public static final int PASS_OPEN_TRIPS = 406;
	public static final int PASS_MESSAGE = 407;
	
	//handler messages
	public static final int MESSAGE_WHAT_UPDATE_NOT_NEEDED = 0;
	/**
	 * Used as Message.what values; STCommunityQuestionsGetter sends SUCCESS (1) or CANT_CONNECT
	 * (2). All eight codes, 0 to 7, are distinct.
	 */
	public static final int MESSAGE_WHAT_SUCCESS = 1;
	public static final int MESSAGE_WHAT_CANT_CONNECT = 2;
	public static final int MESSAGE_WHAT_NO_RESULTS = 3;
	public static final int MESSAGE_WHAT_OFFLINE = 4;
	public static final int MESSAGE_DEALTWITH_DO_NOTHING = 5;
	public static final int MESSAGE_DISPLAY_ERROR = 6;	
	public static final int MESSAGE_WRONG_OR_MISSING_TOKEN = 7;
	
	//keys for preferences
	public static final String ST_CURRENT_TRIP_ID = "ST_CURRENT_TRIP_ID";
	public static final String ST_NO_GPS = "ST_NO_GPS";
	public static final String ST_WORK_OFFLINE = "ST_WORK_OFFLINE";
	/**
	 * The stored key string differs from the constant's name, so reading or writing this flag must
	 * go through the constant.
	 */
	public static final String ST_FIRST_USE = "ST_THE_FIRST_USE2";
	public static final String ST_MEMBER_ID = "ST_MEMBER_ID";
	public static final String ST_UUID = "ST_UUID";
	public static final String ST_USER_EMAIL = "ST_USER_EMAIL";
	public static final String ST_USER_PASSWORD = "ST_USER_PASSWORD";
	public static final String ST_FROM_CURRENCY = "ST_FROM_CURRENCY";
	public static final String ST_TO_CURRENCY = "ST_TO_CURRENCY";
	public static final String ST_ALARM_SET = "ST_ALARM_SET";
	public static final String ST_FACEBOOK_TOKEN = "ST_FACEBOOK_TOKEN";
	public static final String ST_FACEBOOK_USER_ID = "ST_FACEBOOK_USER_ID";
		
	//keys / numbers for location listener
	public static final int LOCATION_CHANGED = 501;
	/**
	 * Location codes are numbered 501 to 503 and ALARM_REQUEST is 600, so none collide with the
	 * handler or pass codes.
	 */
	public static final int LOCATION_PROVIDER_CHANGED = 502;
	public static final int LOCATION_AVAILABILITY_CHANGED = 503;
	public static final int ALARM_REQUEST = 600;

	//alerts
	public static final String ALERTS_IDS = "alertIDs";
	
	//result codes
	public static final int BACK_TO_START = 902;
	/**
	 * Result codes run from 902 to 914, with CLOSE_APP at 901; each is distinct so
	 * onActivityResult can tell them apart. STCommunityQuestionsView returns CLOSE_APP,
	 * BACK_TO_START and BACK_TO_START_OPEN_LOGIN.
	 */
	public static final int BACK_TO_ADDTRIP_START = 903;
	public static final int BACK_TO_AIRPORT_START = 904;
	public static final int BACK_TO_EVENTS_START = 905;
	public static final int BACK_TO_DESTINATION_START = 906;
	public static final int BACK_TO_CLOSE_ADDTRIP  = 907;
	public static final int BACK_TO_CLOSE_ITINERARY = 908;
	public static final int BACK_TO_START_OPEN_MORE = 909;
	public static final int BACK_TO_START_OPEN_LOGIN = 910;
	public static final int BACK_TO_START_OPEN_TRIP_HOME = 911;
	public static final int BACK_TO_START_OPEN_ITINERARY = 912;
	public static final int BACK_OUT_OF_CAR_PARK = 913;
	public static final int BACK_FROM_FACEBOOK_CONNECT_SUCCESS = 914;
	
	public static final int CLOSE_APP = 901;
	
	//states from being called
	public static final int OPEN_NO_MESSAGE = 201;
	
	public static final String C2DM_EMAIL = "info@company.example";
	
	//GOOGLE CLOUD TO DEVICE MESSAGING
	public static final String GAPI_PROJECTID_STREAMTHRU = "YOUR_GAPI_PROJECT_ID";
	public static final String GAPI_PROJECTID_SCHIPHOL = "YOUR_GAPI_PROJECT_ID_2";
	public static final String GAPI_PROJECTID_GATWICK = "YOUR_GAPI_PROJECT_ID_3";

	/**
	 * Same pattern as the parser in STComparators.flightList; changing one without the other makes
	 * every flight row compare as equal.
	 */
	public static final String DATE_FORMAT_FOR_FLIGHT_LIST = "dd/MM/yyyy";
	/**
	 * Year first, with zero-padded month and day.
	 */
	public static final String DATE_FORMAT_FOR_SENDING_DATES_TO_SERVER = "yyyy-MM-dd";

	//SIMPLEDATEFORMATS
	public static final String DATE_FORMAT_DISPLAY_WITH_TIME = "MMM dd, yyyy HH:mm";
	/**
	 * These are SimpleDateFormat patterns; MMM, MMMM and EEEE produce month and day names in the
	 * formatter's locale.
	 */
	public static final String DATE_FORMAT_DISPLAY_LONG = "EEEE, MMMM dd, yyyy";
	public static final String DATE_FORMAT_DISPLAY_SHORT = "MMM dd, yyyy";
	
	//file names
	public static final String TRIPS_DATA_FILE = "tripsData.txt";
	/**
	 * Names under which data is saved and read; renaming one means data saved under the old name
	 * is no longer found.
	 */
	public static final String ITINERARY_DATA_FILE = "itineraryData.txt";
	public static final String FLIGHTS_DATA_FILE = "flightsData.txt";
	public static final String POIS_DATA_FILE = "poisData.txt";
	public static final String POIS_LOCAL_DATA_FILE = "poisLocalData.txt";
	public static final String POI_DATA_FILE = "poiData.txt";
	public static final String POI_REVIEWS_DATA_FILE = "poiReviewsData.txt";
	public static final String POI_CATEGORIES_DATA_FILE = "poiCategoriesData.txt";
	public static final String POI_SUBCATEGORIES_DATA_FILE = "poiSubCategoriesData.txt";
	public static final String EVENT_DATA_FILE = "eventData.txt";
	public static final String EVENTS_DATA_FILE = "eventsData.txt";
	public static final String EVENTS_LOCAL_DATA_FILE = "eventsLocalData.txt";
	public static final String WEATHER_DATA_FILE = "weatherData.txt";
	public static final String MEMBER_DATA_FILE = "memberData.txt";
	public static final String ALTERNATE_FLIGHTS_FILE = "alternateFlights.txt";
	public static final String FLIGHTS_SCHEDULE = "flightsScheduleData.txt";
	public static final String CAR_LOCATION_FILE = "carLocation.txt";
	public static final String VODAFONE_ABROAD_DATA_FILE = "vodafoneAbroad.txt";
	public static final String ALERTS_DATA_FILE = "alerts.txt";
	public static final String FACEBOOK_WALL_DATA_FILE = "facebook.txt";
	public static final String HOME_DATA_FILE = "homeData.txt";
	
	public static final String CURRENCY_FILE = "currency.txt";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; the product fits in an int.
	 */
	public static final long CURRENCY_UPDATE_PERIOD = 24 * 60 * 60 * 1000;
	
	//minutes after which the trips list is updated
	public static int UPDATE_TRIPS_AFTER_MINS = 5;
	//how long to keep files
	public static final long DELETE_FILES_AFTER = 30L * 24L * 60L * 60L * 1000L;	
	//network timeout
	public static final int CONNECTION_TIMEOUT = 60;
	
	
	public static final String FB_CLIENT_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Already holds percent-encoded characters, so encoding it again would double-escape them.
	 */
	public static final String FB_CLIENT_REDIRECT_URL = "http%3A%2F%2Fwww.facebook.com/connect/login_success.html";
	
}
