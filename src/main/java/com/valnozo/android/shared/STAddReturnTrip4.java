/*
 * Lets the user pick a service number for the current leg from results held by STDelegate, then
 * records it in the shared add-flights list. onCreate loads the entry at getCurrentAddFlight(), or
 * a new map, and fills two parallel arrays from the JSON results: flightNumbers holds each
 * serviceNo and details holds the spinner label, with one extra final slot for a where's-my-flight
 * choice. The next button either opens STNoFlights or stores the chosen serviceNo in the slot and
 * opens STAddTrip5. Back drops the last list entry, and unwinding result codes are passed up as in
 * STAddReturnTrip1.
 */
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STAddReturnTrip4 extends STScreen {

	private Spinner spinner;
	private Button nextButton;

	private STDelegate myDelegate;
	private ArrayList<HashMap<String, String>> addFlightsList;
	private HashMap<String, String> flightToAdd;

	/**
	 * Both arrays are indexed by spinner position and stay null when there are no results, which
	 * the next button treats as the no-flights case.
	 */
	private String[] flightNumbers;
	private String[] details;

	private final static String TAG = "STAddReturnTrip4";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDelegate = STDelegate.getInstance(getApplicationContext());
		setContentView(R.layout.staddreturntrip4);

		spinner = (Spinner) findViewById(R.id.stAddReturnTrip4Spinner);
		nextButton = (Button) findViewById(R.id.stAddReturnTrip4NextButton);

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		addFlightsList = myDelegate.getAddFlightsList();

		// A null list from the delegate becomes an empty one, so the get below throws and a fresh
		// entry is created.
		if (addFlightsList == null) {
			addFlightsList = new ArrayList<HashMap<String, String>>();
		}

		try {
			flightToAdd = addFlightsList.get(myDelegate.getCurrentAddFlight());
		} catch (Exception e) {
			flightToAdd = null;
		}

		if (flightToAdd == null) {
			flightToAdd = new HashMap<String, String>();
		}

		JSONArray serviceNumbers = myDelegate.getServiceNumbers();

		// With no results the spinner gets no adapter and both arrays stay null.
		if (serviceNumbers != null && serviceNumbers.length() > 0) {

			// +1 because we want a 'where's my flight' option at the end
			flightNumbers = new String[serviceNumbers.length() + 1];
			details = new String[serviceNumbers.length() + 1];

			for (int i = 0; i < serviceNumbers.length(); i++) {
				// A malformed entry leaves index i with an empty label in details, and the loop carries on.
				// Index i in flightNumbers stays aligned with index i in details.
				try {
					JSONObject serviceNo = serviceNumbers.getJSONObject(i);
					flightNumbers[i] = serviceNo.getString("serviceNo");
					String hr = serviceNo.getString("hour");
					// A numeric hour goes through STUtils.pad, while a value that is not an
					// integer is kept as its raw text; minutes are handled the same way below.
					try {
						hr = String.valueOf(STUtils.pad(Integer.parseInt(hr)));
					} catch (Exception ee) {
						hr = serviceNo.getString("hour");
					}

					String mins = serviceNo.getString("minutes");
					try {
						mins = String.valueOf(STUtils.pad(Integer.parseInt(mins)));
					} catch (Exception ee) {
						mins = serviceNo.getString("minutes");
					}

					// The label joins the serviceNo, the hour and minutes separated by a colon,
					// and the carrier, with spaces between the three parts.
					details[i] = serviceNo.getString("serviceNo") + " " + hr + ":" + mins + " " + serviceNo.getString("carrier");
				} catch (JSONException e) {
					details[i] = "";
				}
			}

			// WIMF? marks the last spinner position, and the next button compares against this
			// exact string.
			flightNumbers[flightNumbers.length - 1] = "WIMF?";
			details[details.length - 1] = getString(R.string.phrase_wheres_my_flight);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, details);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// check whether they've selected a serviceNo or 'where's my flight'
				if (flightNumbers == null || (flightNumbers[spinner.getSelectedItemPosition()] != null
						&& flightNumbers[spinner.getSelectedItemPosition()].equals("WIMF?"))) {
					// their flight isn't in the list
					startActivityForResult(new Intent(STAddReturnTrip4.this, STNoFlights.class),
							201);
				} else {
					// The chosen serviceNo is written into this leg's slot, replacing it or
					// appending when the slot is one past the end. The list is handed back to the
					// delegate before STAddTrip5 opens.
					flightToAdd.put("serviceNo",
							flightNumbers[spinner.getSelectedItemPosition()]);

					try {
						addFlightsList.set(myDelegate.getCurrentAddFlight(), flightToAdd);
					} catch (IndexOutOfBoundsException e) {
						addFlightsList.add(flightToAdd);
					}
					myDelegate.setAddFlightsList(addFlightsList);

					startActivityForResult(
							new Intent(STAddReturnTrip4.this, STAddTrip5.class), 201);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The full menu needs both the in-trip flag and a non-null trip id; otherwise the no-trip
		// menu is inflated.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}
	
	@Override
	public void closePage() {
		finish();
	}

	@Override
	public void closeApp() {
		this.setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	@Override
	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		finish();
	}

	// On 'back', remove the flight that was added to the addFlights list
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// remove(size() - 1) on an empty list throws, so it runs only when the list has entries.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			// Unlike STAddReturnTrip1, back here removes the last list entry and leaves
			// getCurrentAddFlight() unchanged.
			if (!addFlightsList.isEmpty()) {
				addFlightsList.remove(addFlightsList.size() - 1);
			}

			// This count is taken after the removal above.
			STUtils.error(TAG, "There were " + addFlightsList.size() + " flights");

			ArrayList<HashMap<String, String>> theNewFlightsList = new ArrayList<HashMap<String, String>>();
			// The remaining entries are copied into a new list for the delegate.
			for (int i = 0; i < addFlightsList.size(); i++) {
				theNewFlightsList.add(addFlightsList.get(i));
			}

			// The delegate receives the new list, while addFlightsList here is not reassigned and
			// still refers to the list loaded in onCreate.
			myDelegate.setAddFlightsList(theNewFlightsList);

			STUtils.error(TAG, "There are " + addFlightsList.size() + " flights");
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listed codes are re-posted as this screen's own result before it finishes, so they
		// travel up the flow. CLOSE_APP carries an empty Intent, and any other code leaves this
		// screen open.
		switch (resultCode) {
		case STConstants.BACK_TO_START_OPEN_MORE:
			setResult(STConstants.BACK_TO_START_OPEN_MORE);
			finish();
			break;
		case STConstants.BACK_TO_CLOSE_ADDTRIP:
			setResult(STConstants.BACK_TO_CLOSE_ADDTRIP);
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
		case STConstants.CLOSE_APP:
			setResult(STConstants.CLOSE_APP, new Intent());
			finish();
			break;
		case STConstants.BACK_TO_START:
			setResult(STConstants.BACK_TO_START);
			finish();
			break;
		case STConstants.BACK_TO_ADDTRIP_START:
			setResult(STConstants.BACK_TO_ADDTRIP_START);
			finish();
			break;
		default:
			// don't do anything
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
