/*
 * Shows a form prefilled from the member JSON held by STDelegate, validates the edited values when
 * the button is pressed, and hands them to an STUpdateDetailsSender thread. Results come back
 * through the handler field, which hides the progress bar and shows a success, error,
 * can't-connect or offline message depending on the message code. getTheViews must run before
 * setTheViews, which writes into the views it looks up. onRestart refills the form, so the screen
 * again shows the stored member.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class STUpdateDetails  extends STScreen {

	/**
	 * Sent with the update; set to -1 when the stored member has no id.
	 */
	private long memberId;

	private EditText emailEditText;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText mobileEditText;
	private EditText passwordEditText;
	
	private Button signupButton;
	
	private STDelegate myDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//	get the application		
		myDelegate = STDelegate.getInstance(getApplicationContext());	
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.stupdatedetails);
		
		getTheViews();
		setTheViews();
	}
	
	@Override
	public void onRestart() {
	    // Refilling here discards any unsent edits and clears the password each time the screen
	    // returns.
	    setTheViews();
	    super.onRestart();
	}
	
	public void getTheViews() {
		emailEditText = (EditText)findViewById(R.id.stUpdateDetailsEmailEditText);
		firstNameEditText = (EditText)findViewById(R.id.stUpdateDetailsFirstNameEditText);
		lastNameEditText = (EditText)findViewById(R.id.stUpdateDetailsLastNameEditText);
		mobileEditText = (EditText)findViewById(R.id.stUpdateDetailsMobileEditText);
		mobileEditText.setHint(getString(R.string.placeholder_international_format));
        passwordEditText = (EditText)findViewById(R.id.stUpdateDetailsPasswordEditText);
		
		signupButton = (Button)findViewById(R.id.stUpdateDetailsButton);
		signupButton.setOnClickListener( new ButtonHandler());
        
		// progressBar is not declared in this class and comes from STScreen.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
	}
	
	public void setTheViews() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//	put the existing member details in the form
        JSONObject member = myDelegate.getMemberJSON();
		
		try {
		    memberId = member.getLong("id");
		} catch (JSONException e) {
			memberId = -1l;
		}

		String email = null;
		try {
	            email = member.getString("email");
	    	} catch (JSONException e) {}
		if (email != null) {
			emailEditText.setText(email);
		}
		
		String firstName = null;
	        try {
	            firstName = member.getString("givenName");
	        } catch (JSONException e) {}
        if (firstName != null) {
            // Names, unlike email and mobile, pass through replaceHTMLEntities before they are
            // shown.
            firstNameEditText.setText(STUtils.replaceHTMLEntities(firstName, 4000));
        }
        
	    String lastName = null;
	        try {
	            lastName = member.getString("familyName");
	        } catch (JSONException e) {}
        if (lastName != null) {
            lastNameEditText.setText(STUtils.replaceHTMLEntities(lastName, 4000));
        }
        
        String mobile = null;
        try {
            mobile = member.getString("mobile");
        } catch (JSONException e) {}
        if (mobileEditText != null) {
            if (mobile != null) {
                mobileEditText.setText(mobile);         }
        }
        
        if (passwordEditText != null) {
        	// The password is never prefilled, and because validation rejects a blank one, the
        	// user must type it on every update.
        	passwordEditText.setText("");
        }
        
        this.progressBar.setIndeterminate(true);
        this.progressBar.setVisibility(View.INVISIBLE);
	}

	//	click handling
	private class ButtonHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			handleButtonClick(v);
		}
	}
	
	public void handleButtonClick(View v) {
		// Every check runs, so each failing field shows its own message, not just the first. The
		// progress bar is hidden again if any check fails.
		if (v.equals(signupButton)) {
			 //  show the progress bar
            progressBar.setVisibility(View.VISIBLE);

			//	validate the input
			boolean valid = true;
			//	do email
			String email = emailEditText.getText().toString();
			if (email == null || email.length() == 0) {
		    	STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_no_email));
				valid = false;
            } else {
            	//	validate it
            	if (! STUtils.validateEmail(email)) {
            		STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_bad_email));
            		valid = false;
            	}
            	
            }
			
			//	do first name
			String firstName = firstNameEditText.getText().toString();
			if (firstName == null || firstName.length() == 0) {
				STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_no_first_name));
				valid = false;
            } 
			
			//	do last name
			String lastName = lastNameEditText.getText().toString();
			if (lastName == null || lastName.length() == 0) {
				STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_no_last_name));
				valid = false;
            } 
            
			//	do mobile
			String mobile = mobileEditText.getText().toString();
			if (mobile == null || mobile.length() == 0) {
				STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_no_mobile));
				valid = false;
            } else {
            	//	validate it
            	if (! STUtils.validMobileNo(mobile)) {
            		STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_invalid_mobile));
					valid = false;
            	}
            }
			
			//	do password
			String password = passwordEditText.getText().toString();
			// Only the password is trimmed before the check, so a password made of spaces fails
			// while a name made of spaces passes.
			if (password == null || password.trim().length() == 0) {
				STUtils.displayValidationError(STUpdateDetails.this, getString(R.string.alert_Sign_up_no_password));
				valid = false;
            } 
			
			if (valid) {
	            //  if working offline just show the offline message
	            if (myDelegate.isWorkOffline()) {
					handler.sendEmptyMessage(4);
				} else {
					STUpdateDetailsSender lm = new STUpdateDetailsSender(
						STUpdateDetails.this, handler, getApplicationContext(), memberId, email, firstName, lastName, mobile, password);
	                lm.start();
				}
			} else {
	            progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * Created during field initialisation, so it runs on the activity's thread. The progress bar
     * is hidden for every code, including ones no branch handles.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	progressBar.setVisibility(View.INVISIBLE);
            if (msg.what == 1) {
            	goToSuccess();
            } else if (msg.what == 6) {
				// display the error message
            	Bundle bundle = msg.getData();
            	String error = bundle.getString("msg");
            	
            	STUtils.displayErrorMessage(STUpdateDetails.this, error);
            } else if (msg.what == 2 || msg.what == 3) {
            	STUtils.displayCantConnectMessage(STUpdateDetails.this);
            } else if (msg.what == 4) {
            	//	working offline
            	//	show a message
            	STUtils.displayOfflineMessage(STUpdateDetails.this);
            }
        }
    };
    
    private void goToSuccess() {
    	STUtils.displayMessage(STUpdateDetails.this, "Success", getString(R.string.phrase_details_updated));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater myMenuInflater = getMenuInflater();
        // The trip menu needs both conditions; if either fails, notrip_menu is used.
        if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
            myMenuInflater.inflate(R.menu.main_menu, menu);
        } else {
            myMenuInflater.inflate(R.menu.notrip_menu, menu);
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
    
}
