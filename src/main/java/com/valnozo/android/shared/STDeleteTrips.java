/*
 * Shows the user's trips from the shared delegate as a list and deletes the one the user picks.
 * onCreate loads the trips array, finds the views, then builds one row per trip. Tapping a row
 * looks up its trip by the stored index, asks for confirmation, and on OK starts an
 * STDeleteTripSender thread that reports back to deleteSelectedItemClickHandler. That handler
 * hides the progress bar and acts on the code: 1 clears the current trip and returns
 * BACK_TO_START, 2 or 3 shows a can't-connect message, and 4 shows an offline message.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STDeleteTrips extends STScreen {

	private final static String TAG = STDeleteTrips.class.getSimpleName();

	// UI components
	private STListView tripsListView;
	
	private STDelegate myDelegate;

	private JSONArray trips;
	private List<HashMap<String, String>> tripsList;
	private String selectedTrip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stdeletetrips);
		// The order matters: setTheViews reads myDelegate and trips, set by getTheData, and
		// progressBar and tripsListView, set by getTheViews.
		getTheData();
		getTheViews();
		setTheViews();
	}
	
	
	/****
	 * getTheData()
	 */
	private void getTheData() {
		// Get the Delegate
		myDelegate = STDelegate.getInstance(getApplicationContext());
		
		// Get the trip information from the STDelegate
		trips = myDelegate.getTripsJSON();
	}

	private void getTheViews() {
		progressBar = (ProgressBar) this.findViewById(R.id.stdeletetrips_ProgressBar);
		tripsListView = (STListView) this.findViewById(R.id.stdeletetrips_LV_Trips);
        tripsListView.setSelector(R.drawable.list_selector);
	}

	private void setTheViews() {
		// The bar stays hidden until OK is pressed in the dialog and is hidden again when the
		// handler gets any message.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		// Set the theme
		STTheme myTheme = myDelegate.getDefaultTheme();

		tripsListView.setTheme(myTheme, true);
		// Render the list
		int resourceIdDataListRow = R.layout.list_row_noicon_check;
		
		// Any exception while building rows or the adapter is only logged, which leaves the list
		// without an adapter or click listener.
		try {
			getTripsList();
			// Set the adapter
			SimpleAdapter dataListAdapter = new SimpleAdapter(
					this,
					tripsList,
					resourceIdDataListRow,
					new String[] { "title", "detail", "delete_image" },
					new int[] {R.id.titleText, R.id.detailText, R.id.deleteIcon} );
			tripsListView.setAdapter(dataListAdapter);
			tripsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					if (position >= 0)
						handleTripsListItemClick(position);
				}
			});
		} catch (Exception e) {
			STUtils.error(TAG, "Error setting tripsListView", e);
		}
	}

	private void getTripsList() {
		// Each row map has "title", "detail" and "delete_image", which SimpleAdapter binds to the
		// three row views. "delete_image" holds a drawable resource id as a string, and "index"
		// holds the trip's position in trips.
		tripsList = new ArrayList<HashMap<String, String>>();
		if (trips != null && trips.length() > 0) {
		    for (int i = 0; i < trips.length(); i++) {
		        // A trip missing "destination" or "dateUni" is skipped without a row. For example,
		        // if trip 1 has no destination, row 1 shows trip 2 and stores index "2".
		        try {
					JSONObject trip = trips.getJSONObject(i);
		            HashMap<String, String> temp = new HashMap<String, String>();
		            temp.put("title", trip.getString("destination"));
		            temp.put("detail", trip.getString("dateUni"));
		            temp.put("delete_image", getResources().getIdentifier("delete", "drawable", this.getPackageName()) + "");
		            temp.put("index", "" + i);
		            tripsList.add(temp);
				} catch (JSONException e) {	
				}		
		     }
		} else {
            // A null or empty trips array gives one placeholder row with a blank icon and no
            // "index" key; clicks on it are ignored because trips is null or empty.
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("title", getString(R.string.phrase_No_results_found));
            temp.put("detail", "");
            temp.put("delete_image", getResources().getIdentifier("blank1", "drawable", this.getPackageName()) + "");
            tripsList.add(temp);			
		}
	}
	
	private void handleTripsListItemClick(int position) {
		if (trips != null) {
			int length = trips.length();
			try {
		    	// When trips is non-empty, every row was built from a trip and so has an "index"
		    	// to parse.
		    	if (length > 0) {
					// Rows skip incomplete trips, so each row keeps the index of its trip.
					JSONObject trip = trips.getJSONObject(Integer.parseInt(tripsList.get(position).get("index")));
			    	try {
			    		selectedTrip = trip.getString("id");
			    	} catch (Exception e) {
			    		// If we can't figure out which tripId is associated with the
			    		// trip selected, we will set selectedTrip to "-1".
			    		selectedTrip = "-1";
			    	}
					// Offline mode sends code 4 straight to the handler, so no confirmation dialog
					// is shown.
					if (myDelegate.isWorkOffline())
					{
						deleteSelectedItemClickHandler.sendEmptyMessage(4);
					}
					else 
					{
						// Use an AlertDialog to confirm that the user really wants to delete
						// the trip.
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(getString(R.string.menu_deletetrip));
						StringBuffer msg = new StringBuffer(getString(R.string.deletetrips_are_you_sure));

						// Missing fields fall back to "", so the message always builds, for
						// example "<are you sure> (<To> Rome <on> <date>)".
						String destination = STUtils.getStringFromJSON(trip, "destination", "");
						String date = STUtils.getStringFromJSON(trip, "dateUni", "");

						msg.append(" (");
						msg.append(getString(R.string.label_To));
						msg.append(" ");
						msg.append(destination);
						msg.append(" ");
						msg.append(getString(R.string.word_on));
						msg.append(" ");
						msg.append(date);
						msg.append(")");

						adb.setMessage(msg.toString());
						// OK runs okClickListener, which sends the selectedTrip set above. Cancel
						// has no listener and only closes the dialog.
						adb.setPositiveButton(getString(R.string.button_OK), okClickListener);
						adb.setNegativeButton(getString(R.string.button_Cancel), null);
						adb.show();					
					}
		    	}
		    } catch (JSONException e) {
		    	STUtils.error(TAG, "Error getting selectedTrip.", e);		    	
		    }						
		}
	}
	
	
	public void goToTrips() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	
	
	/****
	 * onCreateOptionsMenu()
	 * 
	 * This method is called when the user presses the menu button.
	 * This will be different depending on if the user has set up
	 * an email and UUID or member id or not.
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Mode is 0 when there is no email or neither a UUID nor a member id, 1 when no trips are
		// stored, and 2 otherwise. Modes 1 and 2 inflate the same menu, so only mode 0 differs.
		int mode = 2;
		if (myDelegate.getEmail() == null || (myDelegate.getUuid() == null && myDelegate.getMemberIdString() == null)) // User hasn't used the plugin yet
		{
			mode = 0;
		} else if (myDelegate.getTripsJSON() == null || myDelegate.getTripsJSON().length() == 0) {				
			mode = 1;
		}

		MenuInflater inflater = getMenuInflater();
		if (mode == 2)
			inflater.inflate(R.menu.notrip_menu, menu);
		else if (mode == 1)
			inflater.inflate(R.menu.notrip_menu, menu);
		else if (mode == 0)
			inflater.inflate(R.menu.splash_menu, menu);
		return true;
	}
	

	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The sender runs on its own thread, and its result comes back only through
			// deleteSelectedItemClickHandler.
			progressBar.setVisibility(ProgressBar.VISIBLE);
			STDeleteTripSender sdts = new STDeleteTripSender(STDeleteTrips.this, deleteSelectedItemClickHandler, getApplicationContext(), selectedTrip);
			sdts.start();
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity,
	 * normally the main thread, so handleMessage can safely touch views.
	 */
	private Handler deleteSelectedItemClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1) {
				// Both the delegate value and the stored preference are cleared, so the deleted
				// trip is not restored later as the current trip.
				myDelegate.setCurrentTripId(null);
				STUtils.setStringPreference("ST_CURRENT_TRIP_ID", null, STDeleteTrips.this); 
				goToTrips();
			} else if (msg.what == 2 || msg.what == 3) {
				STUtils.displayCantConnectMessage(STDeleteTrips.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STDeleteTrips.this);
			}
		}
	};
	

	
	/***
	 * onActivityResult()
	 * 
	 * Passes known result codes of a returning screen on and
	 * closes this screen.
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each listed code is passed back to the caller and this screen finishes. Any other code
		// leaves the screen open.
		switch(resultCode)
		{
			case STConstants.CLOSE_APP:
				setResult(STConstants.CLOSE_APP, new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START:
				setResult(STConstants.BACK_TO_START);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_MORE:
				setResult(STConstants.BACK_TO_START_OPEN_MORE);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_LOGIN:
				setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_TRIP_HOME:
				setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_ITINERARY:
				setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
				finish();
				break;
		}

		// This call runs for every result code, including those that have just called finish.
		callSuperOnActivityResult(requestCode, resultCode, data);
	}



}
