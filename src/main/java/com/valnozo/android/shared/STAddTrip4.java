package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STAddTrip4 extends STScreen {

	private static final String TAG = "STAddTrip4";

	private STDelegate myDelegate;
	private ArrayList<HashMap<String, String>> addFlightsList;
	private HashMap<String, String> flightToAdd;

	private STTheme defaultTheme;

	private Spinner spinner;
	private String[] flightNumbers;
	private String[] details;
	private Button nextButton;
	private ToggleButton toggleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.myDelegate = STDelegate.getInstance(this.getApplicationContext());
		defaultTheme = myDelegate.getDefaultTheme();

		setContentView(R.layout.staddtrip4);

		// get the GUI
		this.spinner = (Spinner) this.findViewById(R.id.stAddTrip4Spinner);
		this.nextButton = (Button) this.findViewById(R.id.stAddTrip4NextButton);
		this.toggleButton = (ToggleButton)this.findViewById(R.id.stAddTrip4ToggleButton);
		this.toggleButton.setChecked(true); // default is to go on and add a return trip
		this.toggleButton.setHighlightColor(defaultTheme.getTableCellStandoutColor());

		// progress bar
		this.progressBar = (ProgressBar) findViewById(R.id.stProgress);
		this.progressBar.setIndeterminate(true);
		this.progressBar.setVisibility(View.INVISIBLE);

		// retrieve list of flightNumber from delegate
		this.addFlightsList = this.myDelegate.getAddFlightsList();
		JSONArray serviceNumbers = this.myDelegate.getServiceNumbers();

		// Both arrays get one extra slot at the end for the "WIMF?" entry. With 3 services, slots
		// 0 to 2 hold flights and slot 3 holds "WIMF?". The two arrays share positions, so the
		// spinner position indexes flightNumbers directly.
		if (serviceNumbers != null && serviceNumbers.length() > 0) {
			flightNumbers = new String[serviceNumbers.length() + 1];
			details = new String[serviceNumbers.length() + 1];
			int i = 0;
			for (; i < serviceNumbers.length(); i++) {
				// If a JSON entry lacks a field, its label is left empty and the loop goes on.
				try {
					JSONObject serviceNo = serviceNumbers.getJSONObject(i);
					flightNumbers[i] = serviceNo.getString("serviceNo");
					String hr = serviceNo.getString("hour");
					try {
						// Numeric hours and minutes are padded. A value that is not a number is
						// shown as received.
						hr = String.valueOf(STUtils.pad(Integer.parseInt(hr)));
					}
					catch (Exception EX) {
						hr = serviceNo.getString("hour");
					}
					String mins = serviceNo.getString("minutes");
					try {
						mins = String.valueOf(STUtils.pad(Integer.parseInt(mins)));
					}
					catch (Exception EX) {
						mins = serviceNo.getString("minutes");
					}
					details[i] = serviceNo.getString("serviceNo") + " " + hr + ":" + mins
														  + " " + serviceNo.getString("carrier");
				}
				catch (JSONException e) {
					details[i] = "";
				}
			}
			flightNumbers[i] = "WIMF?"; // last item in array is CONSTANT for 'where's my flight?'
			details[i] = this.getString(R.string.phrase_wheres_my_flight);
			ArrayAdapter<String> numberAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				details);
			numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(numberAdapter);
		}

		this.nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The last spinner entry, or an empty spinner, sends the user to STNoFlights, and no
				// flight is changed.
				if (flightNumbers == null || (flightNumbers[spinner.getSelectedItemPosition()] != null && flightNumbers[spinner.getSelectedItemPosition()].equals("WIMF?"))) {
					Intent i = new Intent(STAddTrip4.this, STNoFlights.class);
					startActivityForResult(i, 201);
				}
				else {
					STUtils.debug(TAG, "myDelegate.getCurrentAddFlight() = "	+ myDelegate.getCurrentAddFlight());

					try {
						flightToAdd = addFlightsList.get(myDelegate.getCurrentAddFlight());
					}
					catch (Exception e) {
						flightToAdd = null;
					}
					// now make a convincing show of adding a flight to the array (but
					// update the array in the same 'set' fashion)
					if (flightToAdd != null) {
						flightToAdd.put("serviceNo", flightNumbers[spinner.getSelectedItemPosition()]);
						try {
							addFlightsList.set(myDelegate.getCurrentAddFlight(), flightToAdd);
						}
						catch (java.lang.IndexOutOfBoundsException e) {
							addFlightsList.add(flightToAdd);
						}
						myDelegate.setAddFlightsList(addFlightsList);
						// The toggle is checked by default. Then the index moves on by one, so the
						// return leg fills the next slot. Unchecked, the index stays the same and
						// the trip goes straight to completion.
						if (toggleButton.isChecked()) {
							// carry on to ADD_TRIP_RETURN_TRIP
							// add one to current add flight
							myDelegate.setCurrentAddFlight(myDelegate.getCurrentAddFlight() + 1);
							Intent i = new Intent(STAddTrip4.this, STAddReturnTrip1.class);
							startActivityForResult(i, 201);
						}
						else {
							// carry on to ADD_TRIP_COMPLETE
							Intent i = new Intent(STAddTrip4.this, STAddTrip5.class);
							startActivityForResult(i, 201);
						}
					}
				}
			}
		});
	}

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////
/////		 										  /////
/////  Menu code 									  /////
/////		 										  /////
///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		if (this.myDelegate.isInTrip() && this.myDelegate.getCurrentTripId() != null) {
			mi.inflate(R.menu.main_menu, menu);
		}
		else {
			mi.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}// onCreateOptionsMenu()

	@Override
	public void closePage() {
		// only say goodbye and close the screen - DO NOT CLOSE THE APP!!!
		finish();
	}

	@Override
	public void closeApp() {
		// set result to standard return code of 'pass through' results from sub-activities
		setResult(STConstants.CLOSE_APP, new Intent());
		// just say goodbye and close the screen - DON'T CLOSE THE APP YET
		finish();
	}

	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// user has pressed the 'back' key
			// need to remove the 'just added' item from the addFlightsList
			// because they haven't saved it - they have just come 'back'
			addFlightsList.remove(addFlightsList.size() - 1);
			STUtils.error(TAG, "There were " + addFlightsList.size() + " flights");
			ArrayList<HashMap<String, String>> theNewFlightsList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < addFlightsList.size(); i++) {
				theNewFlightsList.add(addFlightsList.get(i));
			}
			myDelegate.setAddFlightsList(theNewFlightsList);
			STUtils.error(TAG, "There are " + addFlightsList.size() + " flights");
		}
		// Returning super keeps the normal back handling, so the screen still closes.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case STConstants.CLOSE_APP:
				this.setResult(STConstants.CLOSE_APP, new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START:
				this.setResult(STConstants.BACK_TO_START);
				finish();
				break;
			// Unlike STAddTrip1, this screen passes 903 up, so the trip-added result reaches
			// STAddTrip1, which starts over.
			case STConstants.BACK_TO_ADDTRIP_START:
				setResult(STConstants.BACK_TO_ADDTRIP_START);
				finish();
				break;
			case STConstants.BACK_TO_CLOSE_ADDTRIP:
				setResult(STConstants.BACK_TO_CLOSE_ADDTRIP);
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
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}// onActivityResult(...
}
