/*
 * Routes menu selections from the app's screens to their destination activities. Most actions
 * start an activity with request code 201 from the caller; moves back to the start screen are
 * handed to the calling STScreen instead. Several actions first read shared app state from the
 * STDelegate singleton and store it again in a static field on each such call. The itinerary
 * action is asynchronous: itinerarySelected stores the calling activity and progress bar in static
 * fields and starts an STItineraryGetter thread, and itineraryHandler later uses those fields to
 * open the itinerary or fall back to saved data. Car-location actions read and write a small JSON
 * record kept under a per-user, per-trip key.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.valnozo.android.shared.ar.AugmentedViewActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Menu controller handles responses to menu selections for home screens.  
 * 
 * Although probably abuse of programming conventions, the design of the controller was to have individual static methods
 * for each activity so that they can be called from different activities (which is our case for many of our activities inherit from
 * different parent classes.  
 */
public class STMenuController {
	
	private static final String TAG = STMenuController.class.getSimpleName();
	/**
	 * Shared by every static method and by itineraryHandler; the handler relies on the value last
	 * set by itinerarySelected for the email and trip id it reads back.
	 */
	private static STDelegate myDelegate;
	
	/**
	 * Set only by itinerarySelected just before the getter thread starts, so the handler's result
	 * lands on the activity that made the latest itinerary request.
	 */
	private static Activity currentActivity; 
	private static ProgressBar currentProgressBar; 

	/**
	 * Interprets result codes. 1 and 3 open the itinerary with no alert. 2 and 4 first try saved
	 * data, then either open the itinerary with a matching alert or show a can't-connect or
	 * offline message. Any other code only hides the progress bar and may load saved dates. The
	 * no-argument Handler constructor binds to the looper of the thread that first initializes
	 * this class, so handleMessage runs there rather than on the getter thread.
	 */
	private static Handler itineraryHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Hidden first so the spinner stops whichever branch follows.
			if(currentProgressBar != null){
				currentProgressBar.setVisibility(View.INVISIBLE);
			}
			
			// if we don't have an error ...
			if( (msg.what == 1) || (msg.what == 3)){
				goToItinerary(STConstants.PASS_NO_MESSAGE, currentActivity);
			}
			
			// if we have an error then warn under what conditions we arrived here (cell access, wifi, no access)
			else{
				// error but is there some saved data on the phone
				JSONObject previousSavedObject = null;
				// The saved copy is looked up under "itineraryData.txt" with the key email_tripId;
				// any read failure is ignored and treated as no saved data.
				try{
					previousSavedObject = STUtils.getFromFile("itineraryData.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), currentActivity);
				}catch(Exception e){}

				boolean haveSaved = false;
				// If there is some data, we set it within itinerary data so that can continue as though we have data (and same warnings will stay)
				if(previousSavedObject != null && STUtils.getArrayFromJSON(previousSavedObject, "dates" ) != null ){ 
					// Saved data only counts when it has a "dates" array, which then replaces the
					// delegate's itinerary so the itinerary screen can show it together with the
					// warning.
					myDelegate.setItineraryJSON(STUtils.getArrayFromJSON(previousSavedObject, "dates" ));
					haveSaved = true;
				}
				if(msg.what == 2){
					if(haveSaved){
						goToItinerary(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE, currentActivity);
					}else{
						STUtils.displayCantConnectMessage(currentActivity);
					}
				}
				else if(msg.what == 4){
					if(haveSaved){
						goToItinerary(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE, currentActivity);
					}else{
						STUtils.displayOfflineMessage(currentActivity);
					}
				}
			}

		}
	};
	

	public static void addItineraryItemSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STItineraryItemsAdd.class), 201);
	}

	public static void addTripSelected(STScreen parent, Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
		// Adding a trip needs the server, so in offline mode only the offline message is shown.
		if(myDelegate.isWorkOffline()){
			STUtils.displayOfflineMessage(currentActivity);
		}else{
			// Resets the delegate's flight list and index to 0 so the add-trip flow starts empty
			// rather than with flights left from an earlier attempt.
			myDelegate.setAddFlightsList(new ArrayList<>());
			myDelegate.setCurrentAddFlight(0);
			currentActivity.startActivityForResult(new Intent(currentActivity, STAddTrip1.class), 201);
		}
	}

	public static void appSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STAppMenu.class), 201);
	}

	public static void cancelItineraryItemsDelete(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STItineraryHome.class), 201);
	}

	public static void deleteItineraryItemSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STItineraryItemsDelete.class), 201);
	}

	public static void deleteTripSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STDeleteTrips.class), 201);
	}

	public static void exitSelected(STScreen parent, Activity currentActivity) {
		// Closing and returning to start are left to the calling screen, which in STMoreMenu sets
		// a result code and finishes.
		parent.closeApp();
	}

	public static void homeSelected(STScreen parent, Activity currentActivity) {
		parent.backToStart();
	}

	public static void itinerarySelected(STScreen parent, Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
		if(myDelegate.isWorkOffline()){
			STUtils.displayOfflineMessage(currentActivity);
		}else{
			// Both statics must be set before sig.start(), since the handler reads them when the
			// thread reports back.
			STMenuController.currentActivity = currentActivity;
			STMenuController.currentProgressBar = parent.getProgressBar();
			
			// The handler passed here is the route by which the thread's result reaches
			// itineraryHandler.
			STItineraryGetter sig = new STItineraryGetter(currentActivity, itineraryHandler, currentActivity.getApplicationContext(),  myDelegate.getCurrentTripId(), -1L , null, null);
			if(currentProgressBar != null){
				// A failure to show the spinner is swallowed so it never stops the fetch from
				// starting.
				try{
					currentProgressBar.setVisibility(View.VISIBLE);
				}catch(Exception e){}
			}
			sig.start();
		}
	}

	/**
	 * When no trip id is set, only a debug message is shown and no screen opens.
	 */
	public static void lastTripSelected(STScreen parent, Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
		if(myDelegate.getCurrentTripId() != null){  // there is a current tripId - so load 'your trip' menu page and hope for the best
			currentActivity.startActivityForResult(new Intent(currentActivity, STYourTripMenu.class), 201);
		}else{
			STUtils.displayDebugMessage(currentActivity, "your trip selected but no trip id");
		}
	}

	public static void moreSelected(STScreen parent, Activity currentActivity) {
		parent.backToStartOpenMore();
	}

	public static void settingsSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STSettings.class), 201);
	}

	public static void switchSelected(STScreen parent, Activity currentActivity) {
		parent.backToStartOpenLogIn();
	}

	public static void toolsSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STToolsMenu.class), 201);
	}

	public static void yourTripSelected(STScreen parent, Activity currentActivity) {
		parent.backToStartOpenTripHome();
	}

	public static void yourAccountSelected(STScreen parent, Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STYourAccountMenu.class), 201);
		
	}

	public static void cameraSelected(Activity currentActivity) {
		currentActivity.startActivityForResult(new Intent(currentActivity, STCameraCapture.class), 201);
	}

	public static void viewPhotoSelected(Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());

		// The photo is looked up in the external storage directory named by the storeDirName
		// resource. Its file name is email_tripId stripped of non-alphanumerics plus
		// "_car_location.jpg". The viewer opens only if that file exists and is readable.
		File storeDirFile = new File(Environment.getExternalStorageDirectory() + "/" + myDelegate.getContext().getString(R.string.storeDirName));
		String prefix = STUtils.removeNonAlphaNumeric(myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId());
		File photo = new File(storeDirFile, prefix + "_" + "car_location.jpg");
		if(photo.exists() && photo.canRead()){
			currentActivity.startActivityForResult(new Intent(currentActivity, STPictureViewer.class), 201);
		}else{
			STUtils.displayErrorMessage(currentActivity, currentActivity.getString(R.string.alert_NO_LOCATION_SAVED));
		}
	}

	public static void navigationSelected(Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
		// Reads the record written by saveCarParkLocationSelected, using the same
		// "carLocation.txt" name and email_tripId key.
		JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), currentActivity.getApplicationContext());
		// if there is a locationJSONObject
		if(locationJSONObject != null ){
			// navigation needs GPS; otherwise display a message that there is no location
			if( myDelegate.isGpsEnabled() && myDelegate.isLocationGPS()){
				// NaN marks a missing or unparsable coordinate.
				double latitude = Double.NaN;
				double longitude = Double.NaN;
				if(locationJSONObject != null){
					try{
						latitude = Double.parseDouble(locationJSONObject.getString("latitude"));
						longitude = Double.parseDouble(locationJSONObject.getString("longitude"));
					}catch(Exception e){
						// Resetting only latitude is enough. If latitude "51.5" parses but
						// longitude "abc" throws, latitude becomes NaN again and the check below
						// reports no saved location.
						latitude = Double.NaN;
					}
				}

				if(Double.isNaN(latitude) || Double.isNaN(longitude)){
					STUtils.displayErrorMessage(currentActivity, currentActivity.getString(R.string.alert_NO_LOCATION_SAVED));
					return;
				}
				// With latitude 51.5 and longitude -0.12 the query part is q=51.5,-0.12, taken
				// from Java's default double-to-string form.
				String currentAddress = 	"google.navigation:q=" + latitude + "," + longitude + "&mode=w";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( currentAddress ));
				currentActivity.startActivityForResult(intent, 201);			
			}else{
				STUtils.displayErrorMessage(currentActivity, currentActivity.getString(R.string.alert_NO_LOCATION));
			}
		}else{
			STUtils.displayErrorMessage(currentActivity, currentActivity.getString(R.string.alert_NO_LOCATION_SAVED));
		}
	}

	/**
	 * Coordinates are kept as the strings passed in; navigationSelected and getDirectionsSelected
	 * later parse them with Double.parseDouble, so non-numeric text here shows up later as no
	 * saved location.
	 */
	public static void saveCarParkLocationSelected(Activity currentActivity, boolean hasLocation, String photoFile, String latitude, String longitude, String description) {
		JSONObject jsonObject = new JSONObject();
		try{

			myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
			jsonObject.put("hasLocation", hasLocation);
			jsonObject.put("photoFile", photoFile);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			// Stored as a string of epoch milliseconds.
			jsonObject.put("timestamp", "" + System.currentTimeMillis());
			jsonObject.put("description", description);

			// The key concatenates email and trip id; a null part becomes the text "null", so a
			// null email and trip "T1" give "null_T1".
			STUtils.saveJSONToExternalFile(jsonObject, "carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), currentActivity.getApplicationContext());

		}catch(Exception e){
			// Any failure in building or saving the record is only logged, so the caller is never
			// told the location was not saved.
			STUtils.error(TAG, "Message: " + e.getMessage() + " Class: " + e.getClass(), e);
		}
	}

	public static void getDirectionsSelected(Activity currentActivity) {
		myDelegate = STDelegate.getInstance(currentActivity.getApplicationContext());
		Intent newIntent = new Intent(currentActivity, STLocation.class);
		Bundle bundle = new Bundle();
		// get saved latitude and longitude
		JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), currentActivity.getApplicationContext());
		// Unlike navigationSelected, missing coordinates do not stop the launch: STLocation
		// receives NaN for latitude and longitude.
		double latitude = Double.NaN;
		double longitude = Double.NaN;
		if(locationJSONObject != null){
			try{
			latitude = Double.parseDouble(locationJSONObject.getString("latitude"));
			longitude = Double.parseDouble(locationJSONObject.getString("longitude"));
			}catch(Exception e){
				latitude = Double.NaN;
			}
		}
		bundle.putString("action", "find");
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		bundle.putString("maptitle", currentActivity.getString(R.string.text_Your_car));
		bundle.putString("snippet", currentActivity.getString(R.string.stlocation_overlayitem_snippet_instructions_find));
		bundle.putString("flag", "car");
		newIntent.putExtras(bundle);
		currentActivity.startActivityForResult(newIntent, 201);
	}

	public static void arMapViewSelected(Activity currentActivity) {
		Intent newIntent = new Intent(currentActivity, STMapTileActivity.class);
		currentActivity.startActivityForResult(newIntent, 201);
	}

	public static void arViewFinderSelected(Activity currentActivity) {
		Intent newIntent = new Intent(currentActivity, AugmentedViewActivity.class);
		currentActivity.startActivityForResult(newIntent, 201);
	}

	/**
	 * Opens the itinerary home screen, passing the alert constant under "passedAlert"; if the
	 * launch throws, only a debug message with the error title is shown.
	 */
	private static void goToItinerary(int message, Activity currentActivity){
		try{
			Intent newIntent = new Intent(currentActivity, STItineraryHome.class);
			Bundle bundle = new Bundle();
			bundle.putInt("passedAlert", message);
			newIntent.putExtras(bundle);
			currentActivity.startActivityForResult(newIntent, 201);
		}catch(Exception e){
			STUtils.displayDebugMessage(currentActivity, currentActivity.getString(R.string.alert_title_Error));
		}
		
	}

}
