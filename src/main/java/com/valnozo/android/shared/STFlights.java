/*
 * Shows the flights of the current trip as a themed list and opens a detail screen for the tapped
 * flight. The data comes from the shared STDelegate's flights JSON, under trip.flights.
 * setTheViews rebuilds the theme and the list rows from it on create and again on each restart.
 * populateList turns each flight into a row map, and the click listener maps a row back to its
 * array entry, stores that flight in the delegate and launches STFlight. The menu depends on
 * whether a trip is active, and the close methods report how the screen ended through result
 * codes.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STFlights extends STScreen {
	/**
	 * Row maps for the SimpleAdapter, keyed text1, text2, image and index; replaced on every
	 * setTheViews call.
	 */
	private ArrayList<HashMap<String, String>> topList;
	private STListView listView;
	/**
	 * The trip.flights array the rows were built from; a row's index value is a position in this
	 * array.
	 */
	private JSONArray flightsArray;

	private STDelegate myDelegate;
	private final static String TAG = "STFlights";

	// ///// OVERRIDDEN ANDROID FUNCTIONS //////

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stflights);

		// wire up our views
		listView = (STListView) findViewById(R.id.stFlightsListView);
		listView.setSelector(R.drawable.list_selector);
		listView.setResizeToFullHeight(false);

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		setTheViews();

		// alert if necessary
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt gives 0 for a missing key, which passes the test below; a message then
			// shows only if 0 equals one of the two constants.
			int alert = bundle.getInt("passedAlert");
			if (alert > -1) {
				if (alert == STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
					// can't connect, so saved data is shown
					STUtils.displayCantConnectSavedDataMessage(this);
				} else if (alert == STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE) {
					// offline, so saved data is shown
					STUtils.displayOfflineSavedDataMessage(this);
				}
			}
		}
	}

	@Override
	public void onRestart() {
		// Reloads the theme and list from the delegate each time the screen comes back into view.
		setTheViews();
		super.onRestart();
	}

	/**
	 * this function updates the views based on data in the delegate
	 */
	private void setTheViews() {
		try {
			myDelegate = STDelegate.getInstance(getApplicationContext());

			// If the flights JSON or either key is missing, the error is logged and flightsArray
			// keeps its previous value, null on first create.
			flightsArray = myDelegate.getFlightsJSON().getJSONObject("trip").getJSONArray("flights");
		} catch (Exception e) {
			STUtils.error(TAG, "Failed to get flights array from flightsJSON", e);
		}

		topList = new ArrayList<HashMap<String, String>>();

		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			// Any failure inside the following try skips the remaining theme steps instead of
			// stopping the screen.
			listView.setTheme(currentTheme, true);

			try {
				TableLayout topBar = (TableLayout) this.findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());

				ImageView stella = (ImageView) this.findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());

				LinearLayout wholeView = (LinearLayout) this.findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {
				// just set no theme
			}

		} else {
			// Without a theme the header image is always shown.
			ImageView stella = (ImageView) this.findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

		int resID = R.layout.list_row_icon_2linewrap2;

		// populate list & add adapter
		populateList();

		// Each key binds to the view at the same position; the image value is a resource id held
		// as text, which SimpleAdapter applies to the ImageView as an image resource.
		SimpleAdapter topAa = new SimpleAdapter(this, topList, resID, new String[] { "text1", "text2", "image" },
				new int[] { R.id.titleText, R.id.detailText, R.id.iconView });

		listView.setAdapter(topAa);

		// List positions can differ from array positions because populateList skips flights that
		// fail to parse, so the row's index entry is used instead.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's stored "index" gives its entry in flightsArray.
				handleClick(Integer.parseInt(topList.get(position).get("index")));
			}
		});
	}

	private void handleClick(int position) {
		JSONObject jo = null;
		try {
			// An index outside the array throws JSONException, which is logged and opens nothing.
			jo = flightsArray.getJSONObject(position);

			// The selection is stored in the delegate before the detail screen starts; request
			// code 201 tags that screen's result.
			myDelegate.setSelectedFlight(position);
			myDelegate.setFlightJSON(jo);
			Intent i;
			try {
				i = new Intent(STFlights.this, com.valnozo.android.shared.STFlight.class);
				startActivityForResult(i, 201);
			} catch (Exception e) {
				STUtils.error(TAG, "trouble loading flight class", e);
			}
		} catch (JSONException e) {
			STUtils.error(TAG, "clicked on a flight but it's not in the array", e);
		}
	}

	private void populateList() {
		JSONObject flightsJSON = myDelegate.getFlightsJSON();
		if (flightsJSON != null) {
			try {
				// A missing trip or flights key returns early and leaves the list empty.
				flightsArray = flightsJSON.getJSONObject("trip").getJSONArray("flights");
				if (flightsArray != null) {
					for (int i = 0; i < flightsArray.length(); i++) {
						try {
							JSONObject flightJSON = flightsArray.getJSONObject(i);

							HashMap<String, String> temp1 = new HashMap<String, String>();

							StringBuffer title = new StringBuffer();
							String to = STUtils.getStringFromJSON(flightJSON, "to", null);
							if (to != null) {
								title.append(getString(R.string.text_to));
								title.append(" ");
								title.append(to);
							}
							// Example: with to set to X, text1 is the text_to string, a space and
							// X; with no to, text1 is empty.
							temp1.put("text1", title.toString());

							// Parts join with " - ": serviceNo S1, date D and status OK give "S1 -
							// D - OK"; without serviceNo the text starts with " - ".
							StringBuffer detail = new StringBuffer();
							String serviceNo = STUtils.getStringFromJSON(flightJSON, "serviceNo", null);
							if (serviceNo != null) {
								detail.append(serviceNo);
							}
							String scheduledDate = STUtils.getStringFromJSON(flightJSON, "homeDateUni", null);
							if (scheduledDate != null) {
								detail.append(" - ");
								detail.append(scheduledDate);
							}
							String status = STUtils.getStringFromJSON(flightJSON, "status", null);
							if (status != null) {
								detail.append(" - ");
								detail.append(status);
							}
							temp1.put("text2", detail.toString());

							// The drawable is looked up by name at run time; getIdentifier returns
							// 0 if no drawable has that name.
							temp1.put("image", ""
									+ getResources().getIdentifier("home_flight", "drawable", getPackageName()));

							temp1.put("index", "" + i);
							topList.add(temp1);
						} catch (JSONException e) {
							// Only this flight is skipped; later flights are still added.
							STUtils.error(TAG, "missing flights day", e);
						}
					}
				}
			} catch (JSONException e1) {
				return;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// check to see if they are in a trip
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}

	// ///////// ABSTRACT METHODS /////////

	@Override
	public void closePage() {
		finish();
	}

	@Override
	public void closeApp() {
		Intent i = new Intent();
		setResult(STConstants.CLOSE_APP, i);
		finish();
	}

	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}
}
