package com.valnozo.android.shared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class STAddTrip1 extends STScreen {

	static final int DATE_DIALOG_ID = 1;

	private final String TAG = STAddTrip1.class.getSimpleName();

	private STDelegate myDelegate;

	private ScrollView scrollView;
	private Button dateButton;
	private AutoCompleteTextView departurePortsView;
	private AutoCompleteTextView destinationPortsView;
	private Button nextButton;

	private String departureIata;
	private String destinationIata;

	private Calendar now;
	private int depYear;
	private int depMonth;
	private int depDay;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before getTheViews calls findViewById. The delegate and flight
		// are loaded before the listeners that use them are attached.
		setContentView(R.layout.staddtrip1);
		getTheData();
		getTheViews();
		setTheViews();
	}// onCreate()

	private ArrayList<HashMap<String, String>> addFlightsList;
	private HashMap<String, String> flightToAdd;

	/**
	 * Picks the flight this screen fills in. It is the entry at the delegate's current index, or a
	 * new map when that slot is missing or null. With an empty list and index 0, get throws and
	 * set throws, so the new map is appended and the list size becomes 1.
	 */
	private void getTheData() {
		// get the delegate
		this.myDelegate = STDelegate.getInstance(getApplicationContext());
		// get the flights list - either a list which already has an item in it
		// or a new (empty) list
		this.addFlightsList = this.myDelegate.getAddFlightsList();
		if (this.addFlightsList == null) {
			this.addFlightsList = new ArrayList<HashMap<String, String>>();
		}
		// A negative index is moved to 0, so a fresh start always works on the first slot.
		if (this.myDelegate.getCurrentAddFlight() < 0) {
			this.myDelegate.setCurrentAddFlight(0);
		}
		// reuse the flight at the current index, or start a new one
		try {
			this.flightToAdd = this.addFlightsList.get(this.myDelegate.getCurrentAddFlight());
		}
		catch (Exception e) {
			this.flightToAdd = null;
		}
		if (this.flightToAdd == null) {
			this.flightToAdd = new HashMap<String, String>();
			// set fails for an index past the end of the list, so the new
			// flight is appended instead
			try {
				// ArrayList.set only replaces an existing slot. For an index equal to the list
				// size it throws, and the flight is added at the end instead.
				this.addFlightsList.set(this.myDelegate.getCurrentAddFlight(), this.flightToAdd);
			}
			catch (java.lang.IndexOutOfBoundsException e) {
				this.addFlightsList.add(this.flightToAdd);
			}
		}

		STUtils.error(TAG, "There are " + this.addFlightsList.size() + " flights");
	}

	private void getTheViews() {
		// get 'scroll_view' from layout file
		this.scrollView = (ScrollView) findViewById(R.id.stScroll);
		// progress bar
		this.progressBar = (ProgressBar) findViewById(R.id.stProgress);
		// date button
		this.dateButton = (Button) findViewById(R.id.staddtrip1_B_Choose_Departure_Date);
		// departure airport view
		this.departurePortsView = (AutoCompleteTextView) findViewById(R.id.staddtrip1_ACTV_Departure_airport);
		// destination airport view
		this.destinationPortsView = (AutoCompleteTextView) findViewById(R.id.staddtrip1_ACTV_Destination_airport);
		// next button
		this.nextButton = (Button) findViewById(R.id.staddtrip1_B_Submit);
	}

	private void setTheViews() {
		// The keyboard stays hidden on entry, so it does not cover the form before a port field is
		// touched.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set progress bar to indeterminate
		this.progressBar.setIndeterminate(true);
		this.progressBar.setVisibility(View.INVISIBLE);

		// get the current date
		this.now = new GregorianCalendar();
		// make now current year, month, day
		this.depYear = this.now.get(Calendar.YEAR);
		this.depMonth = this.now.get(Calendar.MONTH);
		this.depDay = this.now.get(Calendar.DATE);
		// display the date for the user in the 'date' button
		this.updateDateDisplay();

		// handle a click on the date button
		this.dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// set the arrayAdapter for the list of ports and add it to the
		// AutoCompleteTextViews ('departurePortsView' and
		// 'destinationPortsView')
		String[] tempPorts = new String[] { "", "" };
		// get an <ArrayAdapter> ready and populated
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.list_row_autocomplete_1line, tempPorts);
		// connect the arrayAdapter to the departurePortsView
		this.departurePortsView.setAdapter(arrayAdapter);
		// connect the arrayAdapter to the destinationPortsView
		this.destinationPortsView.setAdapter(arrayAdapter);

		// add a STTextWatcher to the departure autoCompleteTextView
		// this is to handle download the list of ports for the autocomplete
		// port selector
		this.departurePortsView.addTextChangedListener(new STTextWatcher(this, this.departurePortsView, this.portHandlerDep, this.progressBar));
		// add a STTextWatcher to the destination autoCompleteTextView
		// this is to handle download the list of ports for the autocomplete
		// port selector
		this.destinationPortsView.addTextChangedListener(new STTextWatcher(this, this.destinationPortsView, this.portHandlerDest, this.progressBar));

		// Choosing a suggestion closes the keyboard, so the next field and button can be seen.
		this.departurePortsView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeKeyboards();
			}
		});

		this.destinationPortsView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeKeyboards();
			}
		});

		this.departurePortsView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				closeKeyboards();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.destinationPortsView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				closeKeyboards();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// handle a click of the submit button
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleNextButtonClicked();
			}
		});
		// Focus goes to the date button and the view scrolls to the top. This also applies when
		// the screen is rebuilt after code 903.
		this.dateButton.requestFocus();
		this.scrollView.scrollTo(0, 0);

	}

	/**
	 * Each field has its own try, so a failure while hiding one keyboard is logged and the other
	 * is still hidden.
	 */
	public void closeKeyboards() {
		STUtils.debug(TAG, "closeKeyboards called");
		try {
			// close the keyboard which is currently open while selecting the
			// departure port
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.departurePortsView.getWindowToken(), 0);
		}
		catch (Exception ex) {
			STUtils.error(TAG, ex.toString());
		}

		try {
			// close the keyboard which is currently open while selecting the
			// destination port
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.destinationPortsView.getWindowToken(), 0);
		}
		catch (Exception ex) {
			STUtils.error(TAG, ex.toString());
		}
	}

	private void handleNextButtonClicked() {
		if (this.myDelegate.isWorkOffline()) {
			// working offline - show the offline message
			this.nextButtonClickHandler.sendEmptyMessage(4);
			return;
		}
		// flag gathers every failure, so both airports are checked and each problem gets its own
		// message before anything is saved.
		boolean flag = true;
		// get the departure airport
		this.departureIata = "";
		try {
			this.departureIata = this.departurePortsView.getText().toString();
		}
		catch (Exception e) {
			flag = false;
			this.departureIata = "";
			STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_departure_airport));
		}
		if (this.departureIata == null || this.departureIata.equals("")) {
			flag = false;
			STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_departure_airport));
		}
		else {
			try {
				// The IATA code is the text between the first "(" and the first ")". "London
				// Heathrow (LHR)" gives "LHR". Text with no ")" makes substring throw, which is
				// reported as a missing airport.
				this.departureIata = STUtils.trim(this.departureIata.substring(this.departureIata.indexOf("(") + 1, this.departureIata.indexOf(")")));
			}
			catch (Exception e) {
				flag = false;
				this.departureIata = "";
				STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_departure_airport));
			}
		}
		// get the destination airport
		this.destinationIata = "";
		try {
			this.destinationIata = this.destinationPortsView.getText().toString();
		}
		catch (Exception e) {
			flag = false;
			this.destinationIata = "";
			STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_destination_airport));
		}
		if (this.destinationIata == null || this.destinationIata.equals("")) {
			flag = false;
			STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_destination_airport));
		}
		else {
			try {
				this.destinationIata = STUtils.trim(this.destinationIata.substring(this.destinationIata.indexOf("(") + 1,
															   this.destinationIata.indexOf(")")));
			}
			catch (Exception e) {
				flag = false;
				this.destinationIata = "";
				STUtils.displayQuickMessage(this, this.getString(R.string.phrase_Please_select_a_destination_airport));
			}
		}
		// now check that the ports are different - you can't go from LHR to LHR
		// validate departureIata and destinationIata
		if (this.departureIata != null && !this.departureIata.equals("")
			&& this.destinationIata != null && !this.destinationIata.equals("")) {
			// Both codes are compared only once both are non-empty, so an empty field never counts
			// as a match.
			if (this.departureIata.equals(this.destinationIata)) {
				flag = false;
				this.departureIata = "";
				this.destinationIata = "";
				STUtils.displayQuickMessage(this, this.getString(R.string.validation_error_same_ports));
			}
		}
		if (flag) {
			// Calendar.MONTH is zero-based, so a March departure is held as 2 and written as month
			// 3. The string is built as day/month/year.
			String str_date = STUtils.pad(this.depDay) + "/" + STUtils.pad(this.depMonth + 1) + "/" + this.depYear;
			// now put the opening data on the flightToAdd HashMap
			this.flightToAdd.put("date", str_date);
			this.flightToAdd.put("fromPort", this.departureIata);
			this.flightToAdd.put("toPort", this.destinationIata);
			// now make a convincing show of adding a flight to the array (but
			// update the array in the same 'set' fashion)
			try {
				// The map is normally already in the list from getTheData, so set replaces it with
				// itself. The append only covers a current index beyond the list end.
				this.addFlightsList.set(this.myDelegate.getCurrentAddFlight(), this.flightToAdd);
			}
			catch (Exception z) {
				this.addFlightsList.add(this.flightToAdd);
			}
			// The list goes back to the delegate so STAddTrip4 reads and extends the same flights.
			this.myDelegate.setAddFlightsList(this.addFlightsList);

			// The progress bar stays visible until nextButtonClickHandler gets a reply code from
			// STServiceNoGetter.
			this.progressBar.setVisibility(View.VISIBLE);
			STServiceNoGetter ssng = new STServiceNoGetter(this, this.nextButtonClickHandler, this.getApplicationContext(),
				str_date, this.departureIata, this.destinationIata, false);
			ssng.start();
		}
	}// handleNextButtonClicked()

	private void updateDateDisplay() {
		String strDate = STUtils.getFormattedString(new SimpleDateFormat("MMM dd, yyyy"),
			this.depYear, this.depMonth, this.depDay, 0, 0);
		this.dateButton.setText(strDate);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID builds a dialog. Any other id returns null.
		Dialog d;
		switch (id) {
			case DATE_DIALOG_ID:
				d = new DatePickerDialog(this, this.mDateSetListener, this.depYear, this.depMonth, this.depDay);
				break;
			default:
				d = null;
				break;
		}// switch(...
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Android reuses the dialog made in onCreateDialog. Resetting it here means it always
		// opens on the current departure date, not the last one scrolled to.
		switch (id) {
			case DATE_DIALOG_ID:
				((DatePickerDialog) dialog).updateDate(this.depYear, this.depMonth, this.depDay);
				break;
			default:
				break;
		}// switch(...
	}

	/**
	 * A date before now is rejected, and the earlier date stays on the button. checkCalendar keeps
	 * the current time of day, which is later than now, so today's date is accepted. A date more
	 * than a year past now still gets used after the warning.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// just make sure the date is in the future
			Calendar checkCalendar = Calendar.getInstance();
			checkCalendar.set(Calendar.YEAR, year);
			checkCalendar.set(Calendar.MONTH, monthOfYear);
			checkCalendar.set(Calendar.DATE, dayOfMonth);
			Calendar yearsTime = Calendar.getInstance();
			yearsTime.setTime(now.getTime());
			yearsTime.add(Calendar.YEAR, 1);
			if (checkCalendar.before(now)) {
				STUtils.displayValidationError(STAddTrip1.this, getString(R.string.validation_error_date_in_past));
			}
			else {
				// more than a year ahead only gets a warning - the date is still used
				if (checkCalendar.after(yearsTime)) {
					STUtils.displayValidationError(STAddTrip1.this, getString(R.string.validation_error_date_year_ahead));
				}
				depYear = year;
				depMonth = monthOfYear;
				depDay = dayOfMonth;
				updateDateDisplay();
			}
		}
	};

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////
/////		 										  /////
/////  Handlers for background (service call) threads         /////
/////		 										  /////
///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	// the handler to cope with the 'call back' to getting a list of
	// departure ports back from the shared tracker service
	private Handler portHandlerDep = new Handler() {
		public void handleMessage(Message msg) {
			// hide the progress bar
			progressBar.setVisibility(View.INVISIBLE);
			// what == 1 means the delegate's temp port list is filled. A new adapter replaces the
			// old suggestions, and the drop-down is opened at once. Any other code shows the
			// empty-list message. The progress bar is hidden in every case.
			if (msg.what == 1) {
				// ok so there are some enteries in the list - get the port list from myDelegate
				String[] tempPorts = myDelegate.getTempPorts();
				// get an <ArrayAdapter> ready and populated
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(STAddTrip1.this, R.layout.list_row_autocomplete_1line, tempPorts);
				// connect departure arrayAdapter to the AutoCompleteTextView views
				departurePortsView.setAdapter(arrayAdapter);
				departurePortsView.showDropDown();
			}
			else {
				// put up the 'empty port list' message
				STUtils.displayQuickerMessage(STAddTrip1.this, getString(R.string.validation_error_empty_port_list));
			}
		}
	};

	// the handler to cope with the 'call back' to getting a list of
	// destination ports back from the shared tracker service
	private Handler portHandlerDest = new Handler() {
		public void handleMessage(Message msg) {
			// hide the progress bar
			progressBar.setVisibility(View.INVISIBLE);
			// Same as the departure handler, but it fills only the destination field.
			if (msg.what == 1) {
				// ok so there are some enteries in the list - get the port list from myDelegate
				String[] tempPorts = myDelegate.getTempPorts();
				// get an <ArrayAdapter> ready and populated
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(STAddTrip1.this, R.layout.list_row_autocomplete_1line, tempPorts);
				// connect destination arrayAdapter to the AutoCompleteTextView views
				destinationPortsView.setAdapter(arrayAdapter);
				destinationPortsView.showDropDown();
			}
			else {
				// put up the 'empty port list' message
				STUtils.displayQuickerMessage(STAddTrip1.this, getString(R.string.validation_error_empty_port_list));
			}
		}
	};

	// the handler to cope with the 'call back' to getting the list of
	// service numbers back from the shared tracker service
	private Handler nextButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			// hide the progress bar
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			// Codes: 1 opens flight choice, 2 means no connection, 3 means no flights, 4 means
			// offline. Any other code only hides the progress bar.
			if (msg.what == 1) {
				// there are service numbers - start 'STAddTrip4', the screen for choosing a flight
				Intent i = new Intent(STAddTrip1.this, STAddTrip4.class);
				startActivityForResult(i, 201);
			}
			else if (msg.what == 2) {
				// put up the 'can't connect' message
				STUtils.displayCantConnectMessage(STAddTrip1.this);
			}
			else if (msg.what == 3) {
				// there doesn't seem to be any flights for this trip - match not possible
				Intent i = new Intent(STAddTrip1.this, STNoFlights.class);
				startActivityForResult(i, 201);
			}
			else if (msg.what == 4) {
				// working offline
				STUtils.displayOfflineMessage(STAddTrip1.this);
			}
		}
	};// nextButtonClickHandler

///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////
/////		 										  /////
/////  Menu code 									  /////
/////		 										  /////
///////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getMenuInflater();
		// The full menu needs both an active trip and a trip id. Otherwise the no-trip menu is
		// shown.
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
		// 902 is passed back the same way, returning to the start screen.
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are matched by resultCode, not requestCode. 901, 902, 907 and 909 to 912 are
		// passed up and this screen closes, so they unwind every screen in the chain.
		switch (resultCode) {
			case STConstants.CLOSE_APP:
				this.setResult(STConstants.CLOSE_APP, new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START:
				this.setResult(STConstants.BACK_TO_START);
				finish();
				break;
			case STConstants.BACK_TO_ADDTRIP_START:
				// trip added - so reset the add flights list to empty and start this screen over
				this.myDelegate.setAddFlightsList(null);
				// The list and index are cleared before getTheData reads them. That gives a new
				// empty list with one fresh flight at slot 0, and the views reset the date to
				// today.
				this.myDelegate.setCurrentAddFlight(0);
				getTheData();
				getTheViews();
				setTheViews();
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
