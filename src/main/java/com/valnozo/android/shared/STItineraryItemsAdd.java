/*
 * Activity form that collects a new itinerary item (type, name, address, telephone, reference,
 * date and time) and passes it to an STItineraryGetter for submission. onCreate looks up the
 * views, applies the delegate's theme and seeds the date and time fields from the current clock.
 * The type spinner relabels the form and must have a selection before submit is accepted. The date
 * and time dialogs write back into the isi* fields, which handleSubmitButtonClicked copies into an
 * STItineraryItem. The getter is given submitButtonClickHandler, which turns message codes into
 * either opening STItineraryHome or a user message.
 */
package com.valnozo.android.shared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class STItineraryItemsAdd extends STScreen {
	private static final String TAG = STItineraryItemsAdd.class.getSimpleName();
	
	private STDelegate myDelegate;
	private STItineraryItem stItineraryItem;
	
	private LinearLayout mainView;
	private TextView introText;
	private Spinner itineraryItemTypeSpinner;
	/**
	 * Stays -1 until the spinner listener records a position; the submit listener refuses to
	 * proceed while it is negative.
	 */
	private int selectedIsiType = -1;
	private Button dateButton;
	private Button timeButton;
	
	
	private Button submitButton;
	private EditText nameET;
	private EditText addressET;
	private EditText telET;
	private EditText refET;
	
	private TextView nameLabel;
	private TextView addressLabel;
	private TextView phoneLabel;
	private TextView refLabel;
	
	private String isiType;
	private String isiName;
	private String isiAddress;
	private String isiTelephone;
	private String isiRef;
	/**
	 * Date and time parts shared by the pickers, the button labels and the submitted item;
	 * isiMonth is zero-based as in Calendar.MONTH and DatePicker, so March is 2, and isiHour is
	 * 0–23.
	 */
	private int isiYear;
	private int isiMonth;
	private int isiDay;
	private int isiHour;
	private int isiMinute;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; they must
	 * stay distinct.
	 */
	static final int TIME_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID = 1;
	
    private Calendar now;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stitineraryadd);
        // Order matters: setTheViews reads myDelegate from getTheData and the views found by
        // getTheViews, so calling it earlier would hit null fields.
        getTheData();
        getTheViews();
        setTheViews();
        itineraryItemTypeSpinner.requestFocus();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		itineraryItemTypeSpinner.requestFocus();
		// Whenever the activity comes back to the foreground after being stopped, for instance
		// after STItineraryHome was opened on success, it closes instead of showing the old form
		// again.
		finish();
	}
	
	private void getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());
	}
	
	private void getTheViews() {
		// progressBar is not declared in this class, so it is inherited from the superclass.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		itineraryItemTypeSpinner = (Spinner) findViewById(R.id.stItineraryAdd_S_IITYPE);
		submitButton = (Button) findViewById(R.id.stItineraryAdd_B_Submit);
		dateButton = (Button) findViewById(R.id.stItineraryAdd_B_IIWHENDate);
		timeButton = (Button) findViewById(R.id.stItineraryAdd_B_IIWHENTime);
		nameET = (EditText) findViewById(R.id.stItineraryAdd_ET_IINAME);
		addressET = (EditText) findViewById(R.id.stItineraryAdd_ET_IIADDRESS);
		telET = (EditText) findViewById(R.id.stItineraryAdd_ET_IITEL);
		refET = (EditText) findViewById(R.id.stItineraryAdd_ET_IIREF);
		
		nameLabel = (TextView) findViewById(R.id.stItineraryAdd_TV_L3);
		addressLabel = (TextView) findViewById(R.id.stItineraryAdd_TV_L4);
		phoneLabel = (TextView) findViewById(R.id.stItineraryAdd_TV_L5);
		refLabel = (TextView) findViewById(R.id.stItineraryAdd_TV_L6);
		mainView = (LinearLayout) findViewById(R.id.mainView);
		introText = (TextView) findViewById(R.id.stItineraryAdd_TV_L1);
	}
	
	
	private void setTheViews() {
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			mainView.setBackgroundColor(currentTheme.getFormBackgroundColor());
			nameLabel.setBackgroundColor(currentTheme.getFormBackgroundColor());
			nameLabel.setTextColor(currentTheme.getFormTextColor());
			addressLabel.setBackgroundColor(currentTheme.getFormBackgroundColor());
			addressLabel.setTextColor(currentTheme.getFormTextColor());
			phoneLabel.setBackgroundColor(currentTheme.getFormBackgroundColor());
			phoneLabel.setTextColor(currentTheme.getFormTextColor());
			refLabel.setBackgroundColor(currentTheme.getFormBackgroundColor());
			refLabel.setTextColor(currentTheme.getFormTextColor());
			introText.setBackgroundColor(currentTheme.getFormBackgroundColor());
			introText.setTextColor(currentTheme.getFormTextColor());
			submitButton.setBackgroundDrawable(currentTheme.getButtonDrawable());
			
			// These lookups are wrapped so a missing or differently typed view does not stop the
			// screen; any exception skips the remaining steps in this block silently.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getFormBackgroundColor());
						
			} catch (Exception e) {}
		} else {
			// No theme.
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			// Without a theme the header image is always shown, while with one its visibility
			// comes from the theme.
			stella.setVisibility(View.VISIBLE);
		}
				
		// This call installs a no-op selection listener, which the next statement replaces;
		// swapping the two would leave the labels never updating.
		setItineraryItemsTypeSpinner();
		itineraryItemTypeSpinner.setOnItemSelectedListener(
			    new AdapterView.OnItemSelectedListener() {
			        public void onItemSelected(AdapterView<?> parent,
			            View view, int position, long id) {
			        	// Positions follow the order of the itineraryItemsType array; only
			        	// positions 0 to 6 change labels, a higher position is still recorded but
			        	// keeps the previous labels, and the phone label is never changed.
			        	if (position >= 0) {
			        		selectedIsiType = position;
			        		// Settings labels according to selection
			        		if (position==0) {
			        			nameLabel.setText(getString(R.string.label_Company_name));
			        			addressLabel.setText(getString(R.string.label_Address));
			        			refLabel.setText(getString(R.string.label_Reference));
			        		} else if (position==1) {
			        			// Event
			        			nameLabel.setText(getString(R.string.label_Event_name));
			        			addressLabel.setText(getString(R.string.label_Venue));
			        			refLabel.setText(getString(R.string.label_Reference));
			        		} else if (position==2) {
			        			// Hotel
			        			nameLabel.setText(getString(R.string.label_Hotel_name));
			        			addressLabel.setText(getString(R.string.label_Address));
			        			refLabel.setText(getString(R.string.label_Booking_reference));			        			
			        		} else if (position==3) {
			        			// Restaurant booking
			        			nameLabel.setText(getString(R.string.label_Restaurant_name));
			        			addressLabel.setText(getString(R.string.label_Address));
			        			refLabel.setText(getString(R.string.label_Booking_name));
			        		} else if (position==4) {
			        			// Taxi booking
			        			nameLabel.setText(getString(R.string.label_Taxi_name));
			        			addressLabel.setText(getString(R.string.label_Taxi_going_to));
			        			refLabel.setText(getString(R.string.label_Reference));
			        		} else if (position==5) {
			        			// Insurance
			        			nameLabel.setText(getString(R.string.label_Company_name));
			        			addressLabel.setText(getString(R.string.label_Address));
			        			refLabel.setText(getString(R.string.label_Policy_number));
			        		} else if (position==6) {
			        			// Other
			        			nameLabel.setText(getString(R.string.label_Name));
			        			addressLabel.setText(getString(R.string.label_Address));
			        			refLabel.setText(getString(R.string.label_Reference));
			        		} 
			        	}
			        }

			        public void onNothingSelected(AdapterView<?> parent) {
			          // Do nothing.
			        }
			    });
		
        /* get current date */
        now = new GregorianCalendar();
        // The form starts at the current local date and time until the user picks otherwise.
        isiYear = now.get(Calendar.YEAR);
        isiMonth = now.get(Calendar.MONTH);
        isiDay = now.get(Calendar.DAY_OF_MONTH);
        isiHour = now.get(Calendar.HOUR_OF_DAY);
        isiMinute = now.get(Calendar.MINUTE);
        
        // Both buttons show their text only through these helpers, so they run after the fields
        // are set.
        updateDateDisplay();
        updateTimeDisplay();
        
        /* add button listeners */
        dateButton.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        timeButton.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Guards against submitting before any type has been chosen; the type string
				// itself is resolved later from selectedIsiType.
				if (selectedIsiType >= 0) {
					// selection has been made, so proceed
					handleSubmitButtonClicked();
				} else {
					// ask user to select a type
					STUtils.displayQuickerMessage(STItineraryItemsAdd.this, getString(R.string.phrase_Please_select_type_of_item));
				}
			}
		});
		
		
	}
	
	private void setItineraryItemsTypeSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.itineraryItemsType,
						android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itineraryItemTypeSpinner.setAdapter(adapter);
		itineraryItemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        }
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
	}
	
	
	/**
	 * Created with the no-argument constructor, so it is bound to the thread that builds the
	 * activity and handleMessage runs there. Codes 1 and 3 mean success and open the item list, 2
	 * and 4 show connection and offline messages, and any other value shows a generic error. The
	 * progress bar is hidden first in every case.
	 */
	private Handler submitButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);

			if (msg.what == 1 || msg.what == 3) { // it was successful
				showAllItineraryItems();
			} else if (msg.what == 2) {
				STUtils.displayCantConnectSavedDataMessage(STItineraryItemsAdd.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STItineraryItemsAdd.this);
			} else {
				STUtils.displayQuickMessage(STItineraryItemsAdd.this, getString(R.string.phrase_Error_adding_item));
			}
		}
	};
	
	private void handleSubmitButtonClicked() {
		// in offline mode nothing is submitted
		if (myDelegate.isWorkOffline()) {
			// Offline mode goes through the same handler with code 4, so the user sees the offline
			// message and nothing is sent.
			submitButtonClickHandler.sendEmptyMessage(4);
		} else {
			String[] itineraryItemsType = getResources().getStringArray(R.array.itineraryItemsType);
			// Bounds check keeps the index valid even if the array has fewer entries than spinner
			// positions.
			if (selectedIsiType >= 0 && selectedIsiType < itineraryItemsType.length) {
				isiType = itineraryItemsType[selectedIsiType];
				if (isiType != null) {
					// Turns the display label into a key: an entry like "Taxi Booking" becomes
					// "taxi_booking"; lower-casing uses the default locale.
					isiType = isiType.toLowerCase();
					isiType = isiType.replaceAll(" ", "_");
				}
				boolean proceed = true;
				isiName = "";
				try {
					// The name is the only required field; an exception or a blank value both set
					// proceed to false and show the same prompt.
					isiName = nameET.getText().toString();	
				} catch (Exception e) {
					proceed = false;
					STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_enter_a_name));
					isiName = "";
				}
				// trim makes a value of only spaces count as empty.
				if (isiName == null || isiName.trim().equals("")) {
					proceed = false;
					STUtils.displayQuickMessage(this, getString(R.string.phrase_Please_enter_a_name));
				}
				
				Calendar checkCalendar = Calendar.getInstance();
				checkCalendar.set(Calendar.YEAR, isiYear);
				checkCalendar.set(Calendar.MONTH, isiMonth);
				checkCalendar.set(Calendar.DAY_OF_MONTH, isiDay);
				checkCalendar.set(Calendar.HOUR_OF_DAY, isiHour);
				checkCalendar.set(Calendar.MINUTE, isiMinute);
				checkCalendar.set(Calendar.SECOND, 0);
				checkCalendar.set(Calendar.MILLISECOND, 0);
				
				// Address, telephone and reference are optional; each falls back to an empty
				// string on any exception, so the item never holds null for them.
				isiAddress = "";
				try {
					isiAddress = addressET.getText().toString(); 
				} catch (Exception e) {
					isiAddress = "";
				}
				
				isiTelephone = "";
				try {
					isiTelephone = telET.getText().toString();	
				} catch (Exception e) {
					isiTelephone = "";
				}
				
				isiRef = "";
				try {
					isiRef = refET.getText().toString();
				} catch (Exception e) {
					isiRef = "";
				}
				
				// Only the name check can clear proceed; when it is false the user has already
				// seen a message and nothing is started.
				if (proceed) {
					stItineraryItem = new STItineraryItem();
					stItineraryItem.setType(isiType);
					stItineraryItem.setName(isiName);
					stItineraryItem.setAddress(isiAddress);
					stItineraryItem.setTelephone(isiTelephone);
					stItineraryItem.setRef(isiRef);
					stItineraryItem.setDay(isiDay);
					stItineraryItem.setMonth(isiMonth);
					stItineraryItem.setYear(isiYear);
					stItineraryItem.setHour(isiHour);
					stItineraryItem.setMinute(isiMinute);
					// The progress bar is shown before the getter starts and hidden again in
					// submitButtonClickHandler when a message arrives.
					progressBar.setVisibility(View.VISIBLE);
					// The getter receives the current trip id and the built item, and reports back
					// through submitButtonClickHandler.
					STItineraryGetter sig = new STItineraryGetter(this, submitButtonClickHandler, getApplicationContext(), myDelegate.getCurrentTripId(), -1L, stItineraryItem, "aiiadd");
					sig.start();
				}
			}
		}
	}
	
	
	private void showAllItineraryItems() {
		try {
			Intent newIntent = new Intent(this, STItineraryHome.class);
			
			Bundle bundle = new Bundle();
			// The opened list screen receives PASS_DISABLE_BACK under the key passedMessage.
			bundle.putInt("passedMessage", STConstants.PASS_DISABLE_BACK);
			newIntent.putExtras(bundle);
			startActivityForResult(newIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "Trouble loading STItineraryHome class", e);
			STUtils.displayDebugMessage(STItineraryItemsAdd.this, getString(R.string.alert_title_Error));
		}
	}
	
	
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Hour arrives in 0–23 because the dialog is created in 24-hour mode; storing it and
            // refreshing the label keeps the button in step with what will be submitted.
            public void onTimeSet(TimePicker view, int hour, int minute) {
                isiHour = hour;
                isiMinute = minute;
                updateTimeDisplay();
            }
        };
        
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, matching how isiMonth is stored and later passed
                    // to the item and the date pattern.
                    isiYear = year;
                    isiMonth = monthOfYear;
                    isiDay = dayOfMonth;
                    updateDateDisplay();
                }
            };
        
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case TIME_DIALOG_ID:
	        // The final true selects 24-hour display, matching the HH:mm label.
	        return new TimePickerDialog(this, mTimeSetListener, isiHour, isiMinute, true);
	    case DATE_DIALOG_ID:
	    	// Opens at the stored date, which starts as today and afterward is the last date
	    	// picked.
	    	DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener, isiYear, isiMonth, isiDay);
	    	return dpd;
	    }
	    // Unknown ids yield no dialog.
	    return null;
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    // showDialog reuses a dialog once created, so this resets it to the current fields each
	    // time it is shown; without it a reopened picker could show a stale value.
	    switch (id) {
	    case TIME_DIALOG_ID:
	        ((TimePickerDialog) dialog).updateTime(isiHour, isiMinute);
	        break;
	    case DATE_DIALOG_ID:
	        ((DatePickerDialog) dialog).updateDate(isiYear, isiMonth, isiDay);
	        break;
	    }
	}
	
    private void updateDateDisplay() {
		// Uses the MMM dd, yyyy pattern in the default locale; STUtils.getFormattedString receives
		// all five parts, though only the date parts appear in this pattern.
		String date = STUtils.getFormattedString(new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()), isiYear, isiMonth, isiDay, isiHour, isiMinute);
        dateButton.setText(date);
    }
	
    private void updateTimeDisplay() {
    	// HH:mm gives a zero-padded 24-hour time, so 9:05 in the evening shows as 21:05.
    	String time = STUtils.getFormattedString(new SimpleDateFormat("HH:mm"), isiYear, isiMonth, isiDay, isiHour, isiMinute);
    	timeButton.setText(time);
    }
    
	/** Create the menu (menu button) */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The full menu needs both an active trip and a trip id; otherwise the reduced no-trip
		// menu is used.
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
		// Passes CLOSE_APP back to the launching activity before finishing, so the caller can
		// react to it.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	
	@Override
	public void backToStart() {
	    // backToStart and backToStartOpenLogIn differ only in the result code returned to the
	    // caller.
	    setResult(STConstants.BACK_TO_START);
	    finish();
	}
	
	@Override
	public void backToStartOpenLogIn() {
	    setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
	    finish();
	}	
	
}
