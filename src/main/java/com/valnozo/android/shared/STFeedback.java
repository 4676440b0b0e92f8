/*
 * Feedback form that prefills email and name from the member JSON the delegate holds, and the
 * message text from optional intent extras. On Send it hides the keyboards, shows the progress bar
 * and checks that email and name are filled in. It then either posts the offline code straight to
 * handler or starts an STFeedbackSender thread that reports back through the same handler. handler
 * hides the progress bar and shows a dialog chosen by the result code.
 */
package com.valnozo.android.shared;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class STFeedback extends STScreen {

	private static final String TAG = "STFeedback";

	private EditText emailEditText;
	private EditText nameEditText;
	private EditText feedbackEditText;
	private STDelegate myDelegate = null;
	/**
	 * -1 means no member id, and the sender leaves the member parameter out for any value below 0.
	 */
	private long memberId = -1L;
	private Button sendButton;

	
	public void onCreate(Bundle savedInstanceState) {
    	
    	myDelegate = STDelegate.getInstance(getApplicationContext());
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stfeedback);
		// The keyboard stays hidden when the form opens, until a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        JSONObject member = myDelegate.getMemberJSON();
        if (member != null) {
			try {
				this.memberId = member.getLong("id");
			} catch (JSONException e) {
				// A member object without a numeric "id" keeps the no-member value.
				this.memberId = -1L;
			}
		}
		String email = null;
		if (member != null) {
			try {
				email = member.getString("email");
			} catch (JSONException e) {
				// do nothing
			}
		}
        emailEditText = (EditText)findViewById(R.id.stFeedbackEmailEditText);
        if (email != null){
            emailEditText.setText(email);	
        }
        
        feedbackEditText = (EditText)findViewById(R.id.stFeedbackFeedbackEditText);
        
		// The name joins the given and family names with a space. For example "Ana" and "Ruiz"
		// give "Ana Ruiz", and a missing given name gives " Ruiz".
		String memberName = "";
		if (member != null){
			try {
				memberName = member.getString("givenName");
			} catch (JSONException e) {
				// do nothing
			}
			try {
				memberName+=" ";
				memberName+=member.getString("familyName");
			} catch (JSONException e) {
				// do nothing
			}
			try{
				// If the entity replacement throws, the raw joined name is kept.
				memberName = STUtils.replaceHTMLEntities(memberName,256);
			}catch(Exception e){/* do nothing */}
		}
            
        nameEditText = (EditText)findViewById(R.id.stFeedbackNameEditText);
        if (memberName != null){
	        nameEditText.setText(memberName);	
        }
        
        sendButton = (Button)findViewById(R.id.stFeedbackButton);
        
        sendButton.setOnClickListener(new ButtonHandler());
        progressBar = (ProgressBar) findViewById(R.id.stProgress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
			// Bundle.getInt returns 0 for a missing key, so extras without "passedMessage" still
			// pass this check and "msg1" is read.
			int passedMessageInt = bundle.getInt("passedMessage");
			if (passedMessageInt > -1){
				String msg1 = bundle.getString("msg1");
				if (msg1 != null){
					feedbackEditText.setText(msg1);
				}
			}
        }

	}

    /**
     * Runs on the thread that created the activity, so it can change views directly; senders post
     * codes to it from their own thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	progressBar.setVisibility(View.INVISIBLE);
        	if (msg.what == 1){
        		int ref = 365;
        		try{
        			Bundle b = msg.getData();
        			// Messages without data get an empty bundle here, so a plain code 1 shows a
        			// reference of 0.
        			ref = b.getInt("returnId");
        		} catch (Exception e){
        			//do nothing
        		}
        		// For example, a returnId of 42 gives the received text followed by " 42".
        		String message = getString(R.string.alert_Feedback_received);
        		message += " ";
        		message += ref;
        		STUtils.displayMessage(STFeedback.this, getString(R.string.feedback_dialog_title), message);
        	} else if (msg.what == 6){
        		STUtils.displayMessage(STFeedback.this, getString(R.string.feedback_dialog_title), getString(R.string.feedback_dialog_message_error));
        	} else {
        		// Codes 2 and 3 both show the can't-connect text; codes that no branch handles
        		// only hide the progress bar.
        		if (msg.what == 2 || msg.what == 3){
        			STUtils.displayMessage(STFeedback.this, getString(R.string.feedback_dialog_title), getString(R.string.feedback_dialog_message_cantconnect));
        		} else if (msg.what == 4){
        			STUtils.displayOfflineMessage(STFeedback.this);
        		}
        	}
        }
    };

    
	private class ButtonHandler implements View.OnClickListener {
		public void onClick(View v) {	
			handleButtonClick(v);
		}
	}

	public void handleButtonClick(View v){
        // Only the send button triggers the keyboard, validation and send steps.
        if (v.equals(sendButton))
        {
        	closeKeyboards();
        	// The progress bar is shown before validation and hidden again below if validation
        	// fails, or hidden by handler once a result code arrives.
        	progressBar.setVisibility(View.VISIBLE);

        	boolean validates = true;
        	
        	String email = emailEditText.getText().toString();
        	if(email == null || email.length() == 0){
        		validates = false;
        		STUtils.displayValidationError(this, getString(R.string.alert_Feedback_no_email));
        	}
        	
        	String name = nameEditText.getText().toString();
        	// Email and name are checked separately, so both errors can show at once; empty
        	// feedback text is allowed.
        	if(name == null || name.length() == 0){
        		validates = false;
        		STUtils.displayValidationError(this, getString(R.string.alert_Feedback_no_name));
        	}
        	
        	String feedback = feedbackEditText.getText().toString();
        	
        	if(validates){
				if(myDelegate.isWorkOffline()){
					// Offline mode skips the network thread and gives the same code 4 the sender
					// would post.
					handler.sendEmptyMessage(4);
				} else {
					STFeedbackSender fs = new STFeedbackSender(this, handler, getApplicationContext(), memberId, email, name, feedback);
					fs.start();
				}
        	} else {
        		progressBar.setVisibility(View.INVISIBLE);
        	}
		}

	}
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full menu needs the delegate to be in a trip and also to have a trip id.
        if(myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null)
        	inflater.inflate(R.menu.main_menu, menu);
        else
        	inflater.inflate(R.menu.notrip_menu, menu);
        return true;
    }

	@Override
	public void closePage() {
		finish();		
	}

	@Override
	public void closeApp() {
		setResult(STConstants.CLOSE_APP,new Intent());
		finish();		
	}
	
	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();	
	}

	/**
	 * Each field has its own try, so a failure on one field still lets the others close their
	 * keyboards.
	 */
	public void closeKeyboards(){
		STUtils.debug(TAG, "closeKeyboards called");
		//email
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
		}catch(Exception e){
			STUtils.error(TAG, e.toString());
		}
		//name
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
		}catch(Exception e){
			STUtils.error(TAG, e.toString());
		}
		//feedback
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(feedbackEditText.getWindowToken(), 0);
		}catch(Exception e){
			STUtils.error(TAG, e.toString());
		}
	}

}
