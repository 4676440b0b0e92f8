/*
 * Collects the return date for a leg whose airports mirror the outbound entry just before it in
 * STDelegate's shared add-flights list, then starts a service-number lookup. onCreate reuses or
 * creates the return slot at getCurrentAddFlight(), swaps the outbound fromPort and toPort into
 * it, and seeds the date from the outbound dd/MM/yyyy date, which also becomes the lower bound for
 * the picker. The search button writes the date into the list and starts STServiceNoGetter with
 * serviceNoHandler, which hides the progress bar and then opens STAddReturnTrip4 or shows a
 * message. Unwinding result codes from later screens are passed up by onActivityResult.
 */
package com.valnozo.android.shared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class STAddReturnTrip1 extends STScreen {

	private Button pickDateButton;
	private Button searchButton;

	static final int DATE_DIALOG_ID = 0;

	/**
	 * mMonth is zero-based as in Calendar, so it is shifted by one wherever the date is written
	 * out as text.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private STDelegate myDelegate;
	private ArrayList<HashMap<String, String>> addFlightsList;
	private HashMap<String, String> returnFlight;

	/**
	 * Lower bound for the return date, set in onCreate from the outbound date, or left at the
	 * current date and time if that date fails to parse.
	 */
	private Calendar outCalendar;

	private final static String TAG = "STAddReturnTrip1";

	/**
	 * A no-argument Handler created in an activity field is bound to the main thread's Looper, so
	 * the progress bar and dialogs may be touched here. what 1 opens the flight-number chooser
	 * with request code 201, 2 and 4 show the connection and offline notices, and 3 shows the
	 * no-results message; any other value only hides the progress bar.
	 */
	private Handler serviceNoHandler = new Handler() {

		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);

			if (msg.what == 1) {
				// We have flight numbers to choose from
				startActivityForResult(new Intent(STAddReturnTrip1.this,
						STAddReturnTrip4.class), 201);
			} else if (msg.what == 2) {
				// we can't connect to the network
				STUtils.displayCantConnectMessage(STAddReturnTrip1.this);
			} else if (msg.what == 3) {
				// we can't find any flight numbers that match
				STUtils.displayMessage(
						STAddReturnTrip1.this,
						getString(R.string.addtrip3_dialog_title_noresults),
						getString(R.string.addtrip3_dialog_message_noresults));
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STAddReturnTrip1.this);
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDelegate = STDelegate.getInstance(getApplicationContext());
		setContentView(R.layout.staddreturntrip1);

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		pickDateButton = (Button) findViewById(R.id.stAddReturnTrip1PickDate);
		searchButton = (Button) findViewById(R.id.stAddReturnTrip1NextButton);

		addFlightsList = myDelegate.getAddFlightsList();

		// getCurrentAddFlight() must be at least 1 here, because the outbound entry is read from
		// the slot just before the return slot.
		HashMap<String, String> outFlight = addFlightsList.get(myDelegate
				.getCurrentAddFlight() - 1);

		// The return slot may not exist yet; a get past the end throws, which is caught and
		// treated like a missing entry so a fresh map is made below.
		try {
			returnFlight = addFlightsList.get(myDelegate.getCurrentAddFlight());
		} catch (Exception e) {
			returnFlight = null;
		}

		if (returnFlight == null) {
			returnFlight = new HashMap<String, String>();
		}

		// Automatically set the to and from airports from the outFlight object
		returnFlight.put("fromPort", outFlight.get("toPort"));
		returnFlight.put("toPort", outFlight.get("fromPort"));

		pickDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				HashMap<String, String> outFlight = addFlightsList
						.get(myDelegate.getCurrentAddFlight() - 1);

				// Update the add flight object with the date now
				String dateString = STUtils.pad(mDay) + "/"
						+ STUtils.pad(mMonth + 1) + "/" + mYear;
				// The date is stored as day/month/year, the same form onCreate parses; a month
				// index of 11 is written as month 12.
				returnFlight.put("date", dateString);

				// set replaces the return slot when it already exists; when the slot is one past
				// the end, set throws and the entry is appended, landing at that same index.
				try {
					addFlightsList.set(myDelegate.getCurrentAddFlight(),
							returnFlight);
				} catch (IndexOutOfBoundsException e) {
					addFlightsList.add(returnFlight);
				}
				myDelegate.setAddFlightsList(addFlightsList);

				progressBar.setVisibility(ProgressBar.VISIBLE);

				// When an outbound entry is present, its date and serviceNo are passed to the
				// getter as well; otherwise the shorter constructor is used.
				if (outFlight != null) {

					String existingServiceNo = outFlight
							.get("serviceNo");
					String existingDate = outFlight.get("date");

					STServiceNoGetter serviceNoGetter = new STServiceNoGetter(
							STAddReturnTrip1.this, serviceNoHandler,
							getApplicationContext(),
							returnFlight.get("date"),
							returnFlight.get("fromPort"),
							returnFlight.get("toPort"), false,
							existingDate, existingServiceNo);

					serviceNoGetter.start();
				} else {
					STServiceNoGetter serviceNoGetter = new STServiceNoGetter(
							STAddReturnTrip1.this, serviceNoHandler,
							getApplicationContext(),
							returnFlight.get("date"),
							returnFlight.get("fromPort"),
							returnFlight.get("toPort"), false);
					serviceNoGetter.start();
				}
			}
		});

		// Set the date fields to the date of the outbound flight as a
		// reasonable guess.
		String date = outFlight.get("date");

		Date outDate;
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		try {
			outDate = format.parse(date);
		} catch (ParseException e) {
			STUtils.error(TAG, "couldn't parse outDate", e);
			outDate = null;
		}

		// Also set the outCalendar field so that when we validate the
		// date, we can reject dates before the outbound flight
		outCalendar = Calendar.getInstance();
		// On a parse failure outCalendar keeps the current date and time, so both the initial
		// picker date and the lower bound fall back to now.
		if (outDate != null)
			outCalendar.setTime(outDate);
		mYear = outCalendar.get(Calendar.YEAR);
		mMonth = outCalendar.get(Calendar.MONTH);
		mDay = outCalendar.get(Calendar.DAY_OF_MONTH);

		updateDisplay();

	}

	// updates the date we display to the user
	private void updateDisplay() {
		// Called once after onCreate seeds the date fields and again after each accepted picker
		// date, so the button always shows the current choice.
		String date = STUtils.getFormattedString(new SimpleDateFormat(
				"MMM dd, yyyy"), mYear, mMonth, mDay, 0, 0);

		pickDateButton.setText(date);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// This method is called every time the user taps the 'Set' button in
		// the date chooser, regardless of whether they changed the date. We
		// don't actually want to update the add flights object until they also
		// do a search.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// checkCalendar keeps the current time of day, while a parsed outbound date sits at
			// midnight. For an outbound date of 10/06, picking 10 June is therefore not before the
			// bound and is accepted, while picking 9 June is rejected.
			Calendar checkCalendar = Calendar.getInstance();
			checkCalendar.set(Calendar.YEAR, year);
			checkCalendar.set(Calendar.MONTH, monthOfYear);
			checkCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			if (!checkCalendar.before(outCalendar)) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;

				updateDisplay();
			} else {
				// On rejection the date fields and the button keep the previous date.
				STUtils
						.displayValidationError(
								STAddReturnTrip1.this,
								getString(R.string.validation_error_return_before_out));
			}

		}
	};

	// This is the date dialog
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID yields a dialog, opened at the current date fields. showDialog keeps
		// the dialog after its first creation, so those fields are read only the first time it
		// opens; any other id returns null.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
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

	// Pressing 'back' steps the current add flight index back by one
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The delegate's index is decremented before the key is passed on, so the previous step
		// again sees its own slot as current. Other keys pass straight through.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			myDelegate.setCurrentAddFlight(myDelegate.getCurrentAddFlight() - 1);

			STUtils.debug(TAG,
					" after pressing back myDelegate.getCurrentAddFlight() = "
							+ myDelegate.getCurrentAddFlight());
		}

		return super.onKeyDown(keyCode, event);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listed codes from later screens are re-posted as this screen's own result before it
		// finishes, so the same code travels up through each screen of the flow. CLOSE_APP carries
		// an empty Intent, and any other code leaves this screen open.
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
