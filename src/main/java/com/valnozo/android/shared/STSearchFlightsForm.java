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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * @class       STSearchFlightsForm
 * 
 * @brief       Form for searching flights by departure airport, destination airport and date.
 */

public class STSearchFlightsForm  extends STScreen {
	
	private static final String TAG = STSearchFlightsForm.class.getSimpleName();
	
	// passed in - data
	private STDelegate			myDelegate;
	
	// views
	private AutoCompleteTextView departurePortsView;
	private AutoCompleteTextView destinationPortsView;
	private Button 				dateButton;
	private Button 				submitButton;
	
	/**
	 * These hold the codes extracted at submit. They are reset to "" whenever validation fails.
	 */
	private String              departureIata;
	private String              destinationIata;
	
	// vars
	private Calendar 			now;
	private int 				depYear;
	private int 				depMonth;
	private int 				depDay;
	
	/**
	 * onCreateDialog ignores the id and always builds a date picker, so this is the only dialog id
	 * in use.
	 */
	static final int DATE_DIALOG_ID = 1;      // id of the date picker dialog
	
	
	/**
	 * The port list comes from the delegate, not from the message. A "what" of 1 means the list is
	 * ready and any other value means it was empty.
	 */
	private Handler portHandlerDep = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The progress bar is hidden on every outcome, so no path can leave it spinning.
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1){
				String[] ports = myDelegate.getTempPorts();
				ArrayAdapter<String> tempadapter = new ArrayAdapter<String>(STSearchFlightsForm.this, R.layout.list_row_autocomplete_1line, ports);		
				departurePortsView.setAdapter(tempadapter);
				departurePortsView.showDropDown();	
			}else{
				STUtils.displayQuickerMessage(STSearchFlightsForm.this, getString(R.string.validation_error_empty_port_list));
			}
						
		}
	};
	private Handler portHandlerDest = new Handler(){
		@Override
		public void handleMessage(Message msg){
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1){
				String[] ports = myDelegate.getTempPorts();
				ArrayAdapter<String> tempadapter = new ArrayAdapter<String>(STSearchFlightsForm.this, R.layout.list_row_autocomplete_1line, ports);		
				destinationPortsView.setAdapter(tempadapter);	
				destinationPortsView.showDropDown();
			}else{
				STUtils.displayQuickerMessage(STSearchFlightsForm.this, getString(R.string.validation_error_empty_port_list));
			}		
		}
	};
	private Handler submitButtonClickHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			// Codes 1 and 3 both open the results. 2 and 4 get their own messages, and 4 is also
			// sent directly when working offline.
			if (msg.what == 1 || msg.what == 3){
				// it worked
				showFlightSchedule();
			}else if(msg.what == 2){
				STUtils.displayCantConnectSavedDataMessage(STSearchFlightsForm.this);
			}else if(msg.what == 4){
				STUtils.displayOfflineMessage(STSearchFlightsForm.this);
			}else{
				// Something has not worked
				STUtils.displayQuickMessage(STSearchFlightsForm.this,getString(R.string.alert_title_Error));		
			}
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stsearchflightsform);

		// The delegate must be set before the views are wired, because the port handlers read it.
		// The views must be found before setTheViews uses them.
		getTheData();
		getTheViews();
		setTheViews();
	}
	
	
	private void getTheData(){
		myDelegate           = STDelegate.getInstance(getApplicationContext());
	}
	
	private void getTheViews(){
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		
		departurePortsView      = (AutoCompleteTextView) findViewById(R.id.stSearchFlights_ACTV_Departure_airport);
		destinationPortsView    = (AutoCompleteTextView) findViewById(R.id.stSearchFlights_ACTV_Destination_airport);
		dateButton       = (Button) findViewById(R.id.stSearchFlights_B_Departure_date);
		submitButton     = (Button) findViewById(R.id.stSearchFlights_B_Submit);

	}
	
	private void setTheViews(){
		// Set the keyboard to not show - see last line of this function
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		// airport lists
		String[] ports = {"Gatwick","Gatineau","Gatty","Howdy"};
		// an ArrayAdapter connects the airport views to the port list
		ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, R.layout.list_row_autocomplete_1line, ports);
		// Both fields start with the same adapter. Each port handler later replaces only its own
		// field's adapter.
		departurePortsView.setAdapter(adapter);
		destinationPortsView.setAdapter(adapter);
		
		departurePortsView.addTextChangedListener(new STTextWatcher(
			    this, departurePortsView, portHandlerDep,progressBar));
			 
		destinationPortsView.addTextChangedListener(new STTextWatcher(
			    this, destinationPortsView, portHandlerDest,progressBar));  
		
		// tapping an item closes the keyboards
		departurePortsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	closeKeyboards();
	        }
	    });
		destinationPortsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	closeKeyboards();
	        }
	    });
		// selecting an item closes the keyboards
		departurePortsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	closeKeyboards();
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
	    });
		destinationPortsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	closeKeyboards();
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	    });
		
		// Get the current date
		now = new GregorianCalendar();
		// The departure date defaults to today.
		depYear = now.get(Calendar.YEAR);
		depMonth = now.get(Calendar.MONTH);
		depDay = now.get(Calendar.DAY_OF_MONTH);
		// Display the current date
		updateDateDisplay();
		// add an onClickListener to the "Pick a Date" button  
	    // when clicked, it calls showDialog() and shows the pick_Date dialog
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {      
				showDialog(DATE_DIALOG_ID);
            }
        });
		submitButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {      
				// call the form submit routine
				handleSubmitButtonClicked();
			}
		});
		
		// This changes the focus to the Date button because if it stays in the 
		// departure Location box the keyboard will pop up
		dateButton.requestFocus();

 	
	}
	
	// checks that all the data was entered properly
		private void handleSubmitButtonClicked(){
	        boolean noProblem = true;
	    	// Offline mode skips validation and goes through the same handler, so the offline
	    	// message shows on the UI thread like every other outcome.
	    	if (myDelegate.isWorkOffline()){
				submitButtonClickHandler.sendEmptyMessage(4);
			}else{
		        // Check that there's something in all the fields
		        // The IATA code is pulled from between the brackets of the selected name
		        departureIata = "";
		        try{
		        	departureIata = departurePortsView.getText().toString();
		         }catch(Exception e){
		         	noProblem = false;
		         	departureIata = "";
		         	STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_departure_airport));
		         }
		        if (departureIata != null && !departureIata.equals("")){
		        	try{
		        		// The IATA code is the text between the first "(" and the first ")", so
		        		// "Gatwick (LGW)" gives "LGW". Text with no ")" makes indexOf return -1
		        		// and substring throw, which is caught below as an invalid airport.
		        		departureIata = STUtils.trim(departureIata.substring(departureIata.indexOf("(") + 1, departureIata.indexOf(")"))); 
		        	 }catch(Exception e){
		        		noProblem = false;
		        		departureIata = "";
		        		STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_departure_airport));
		        	 }  
		        }else{
		        	noProblem = false;
		        	STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_departure_airport));
		        }
		        destinationIata = "";
		        try{
		        	destinationIata = destinationPortsView.getText().toString();
		         }catch(Exception e){
		         	noProblem = false;
		         	destinationIata = "";
		         	STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_destination_airport));
		         }
		        if (destinationIata != null && !destinationIata.equals("")){
		        	try{
		        		destinationIata = STUtils.trim(destinationIata.substring(destinationIata.indexOf("(") + 1, destinationIata.indexOf(")"))); 
		        	 }catch(Exception e){
		        		noProblem = false;
		        		destinationIata = "";
		        		STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_destination_airport));
		        	 }
		        }else{
		        	noProblem = false;
		        	STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_select_a_destination_airport));
		        }
		        // The same-airport check runs only when both codes were extracted. Both are then
		        // cleared so no half-valid pair is kept.
		        if (departureIata != null && !departureIata.equals("") && destinationIata != null && !destinationIata.equals("")){
			        if (departureIata.equals(destinationIata)){
			        	noProblem = false;
			        	departureIata = "";
			        	destinationIata = "";
			        	STUtils.displayQuickMessage(this, getString(R.string.validation_error_same_ports));
			        }
		        }
		        if (noProblem){
		        	// it all worked, so bring up the progress bar and go get the flight schedule
		        	progressBar.setVisibility(ProgressBar.VISIBLE);

			    	// Calendar months run 0 to 11, so January (0) is sent as 1.
			    	String dateString = new StringBuilder().append(depYear).append("-")
							  				.append(STUtils.pad(depMonth + 1)).append("-").append(STUtils.pad(depDay)).toString();
			    	
			    	STFlightsScheduleGetter sfsg = new STFlightsScheduleGetter(this, submitButtonClickHandler, getApplicationContext(), dateString, departureIata, destinationIata);
			    	// The result comes back through submitButtonClickHandler, which hides the
			    	// progress bar shown above.
			    	sfsg.start();	
		        }
			}
		}
	
		
		// Show the flight schedule which was found
		private void showFlightSchedule()
		{
			Intent i;
			try{
				i = new Intent(this, STSearchFlightsResults.class);
				// Request code 201 identifies the results screen when it returns.
				startActivityForResult(i, 201);
			}catch(Exception e){
				STUtils.error(TAG,"Trouble loading STSearchFlightsResults class", e);
				STUtils.displayDebugMessage(this,getString(R.string.alert_title_Error));
			}
		}
		
		// updates the date in the button to the date received from the date picker
		// also closes the keyboards
		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try{
						// this pulls out the date selected and displays it in the "Pick a date" button
						// first check that they did not pick a date in the past
						Calendar checkCalendar = Calendar.getInstance();
						checkCalendar.set(Calendar.YEAR, year);
						checkCalendar.set(Calendar.MONTH, monthOfYear);
						checkCalendar.set(Calendar.DATE, dayOfMonth);
						// The check calendar keeps the current time of day, which is later than
						// "now" (taken when the form was built), so today's date passes and only
						// earlier days are rejected.
						if (checkCalendar.before(now)){
							STUtils.displayValidationError(STSearchFlightsForm.this, getString(R.string.validation_error_date_in_past));
						}else{
							depYear = year;
							depMonth = monthOfYear;
							depDay = dayOfMonth;
							updateDateDisplay();
						}
					}catch(Exception e){
						// errors are ignored
						return;
					}
							
            }
		};
		
		
		 // the callback received for the create date dialog box when showDialog() is called
		@Override
		 protected Dialog onCreateDialog(int id) {
		        // This is only called the first time the dialog is shown. onPrepareDialog below
		        // resets it to the current departure date on every later show.
		        Dialog dialog = new DatePickerDialog(this,
		                        mDateSetListener,
		                        depYear, depMonth, depDay);
		        return dialog;
		 }
		 
		 // when the activity is launched the dialog box uses the date set here
		@Override
		 protected void onPrepareDialog(int id, Dialog dialog) {
		        ((DatePickerDialog) dialog).updateDate(depYear, depMonth, depDay);
		 }
		 
		 
		 // Updates the date on the button
		 private void updateDateDisplay() {
			 String date = STUtils.getFormattedString(new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()), depYear, depMonth, depDay, 0, 0);
			 dateButton.setText(date);
             closeKeyboards();
		 }
		 
		 // some of the entry screens can change the view layout so that the keyboards block out the entry/submit buttons
		 // this just shuts them off if they're open
		 public void closeKeyboards(){
			 STUtils.debug(TAG, "closeKeyboards called");

			 // Separate try blocks mean a failure on one field still lets the other field's
			 // keyboard close.
			 try{
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(departurePortsView.getWindowToken(), 0);
			}catch(Exception e){
				STUtils.error(TAG, e.toString());
			}
			try{
				 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(destinationPortsView.getWindowToken(), 0);
			}catch(Exception e){
				STUtils.error(TAG, e.toString());
			}
		 }
		
	
		 // ==========================================================================
		 // Menu functions
		 @Override
		 public boolean onCreateOptionsMenu(Menu menu) {
		     MenuInflater inflater = getMenuInflater();
		     // The trip menu is used only when a trip is active and has an id. Otherwise the
		     // no-trip menu is used.
		     if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null){
		    	 inflater.inflate(R.menu.main_menu, menu);
		     }else{
		    	 inflater.inflate(R.menu.notrip_menu, menu);
		     }
		     return true;
		 }
		 
		@Override
		public void closePage(){
			this.finish();
		}
		
		@Override
		public void closeApp(){
			/* Sets the result and closes this activity */
			setResult(STConstants.CLOSE_APP, new Intent());
			this.finish();
		}
		
		@Override
		public void backToStart(){
			/* Sets the result and closes this activity */
			setResult(STConstants.BACK_TO_START);
			this.finish();
		}
		
}
