/*
 * Builds a sign-in screen with an email field prefilled from a secure preference, a password
 * field, and sign-in and register buttons that share one click handler. A sign-in with both fields
 * filled shows the progress bar and either reports offline mode at once or starts a background
 * trips fetch. Its result comes back as a message code to the handler, which opens the start
 * screen on success or shows a connect, offline or validation error. The password is cleared each
 * time the screen restarts.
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

public class STSignin extends STScreen{

  static final private String TAG = "STSignin";
  private EditText emailEditText;
  private EditText passwordEditText;
  private Button signinButton;
  private Button signupButton;
  private STDelegate myDelegate;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		myDelegate=STDelegate.getInstance(getApplicationContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stsignin);
    
    this.emailEditText = (EditText) findViewById(R.id.stSigninEmailEditText);
    
    progressBar=(ProgressBar)findViewById(R.id.stSigninProgress);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.INVISIBLE);
    
    String savedEmail = STUtils.getSecureStringPreference("ST_USER_EMAIL", this);
    if (savedEmail!=null){
      emailEditText.setText(savedEmail);
    }
    
    this.passwordEditText =(EditText) findViewById(R.id.stSigninPasswordEditText);
    
    this.signinButton = (Button) findViewById(R.id.stSigninSigninButton);
    this.signinButton.setOnClickListener(new ButtonHandler());
    this.signupButton = (Button) findViewById(R.id.stSigninRegisterButton);
    this.signupButton.setOnClickListener(new ButtonHandler());
    
    // Keeps the soft keyboard hidden when the screen opens, even though the email field is
    // present.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onRestart(){
	  if (this.passwordEditText!=null){
      this.passwordEditText.setText("");
    }
    super.onRestart();
  }
	

	public void handleButtonClick(View v){
	  this.closeKeyboards();
	  if (v.equals(this.signinButton)){
	    String email = this.emailEditText.getText().toString();
	    String password = this.passwordEditText.getText().toString();
	    
	    // Only the password is trimmed, so a password of spaces alone counts as empty; the email
	    // is sent as typed.
	    if (password!=null) password=password.trim();
	    
	    if ((email!=null)&&(email.length()>0)&&(password!=null)&&(password.length()>0)){
	      progressBar.setVisibility(View.VISIBLE);
	      
	      // Offline mode skips the network and feeds code 4 to the same handler, which hides the
	      // progress bar and shows the offline message.
	      if (myDelegate.isWorkOffline()){
	        handler.sendEmptyMessage(4);
	      }else{
          // The getter runs on its own thread and reports back through handler with a message
          // code.
          STTripsGetter getter = new STTripsGetter(this, handler, this.getApplicationContext(), email, password, true, "-1");
          getter.start();
        }
	    } else if (!(email!=null)||(email.length()==0)){
	      String message = getString(R.string.alert_Sign_up_no_email);
        STUtils.displayQuickMessage(this, message);
	    } else {
        String message = getString(R.string.alert_Sign_up_no_password);
        STUtils.displayQuickMessage(this, message);
      }
	  } else if (v.equals(this.signupButton)){
	    goToRegister();
	  }
	}
	
	// Create an anonymous implementation of the handler
	
    private Handler handler = new Handler() {
        // This method is called in the foreground thread
        public void handleMessage(Message msg) { 
        	
        	// The progress bar is hidden for every code: 1 means success, 2 and 3 a connection
        	// failure, 4 offline and 6 a sign-in validation error; any other code only hides the
        	// bar.
        	progressBar.setVisibility(View.INVISIBLE);
        	
        	if (msg.what==1){
        		goToTrips();
        	}else if ((msg.what==2)||(msg.what==3)){
        	  STUtils.displayCantConnectMessage(STSignin.this);
        	}else if (msg.what==4){
        	  STUtils.displayOfflineMessage(STSignin.this);
        	}else if (msg.what==6){
        		
        		msg.getData();
        		String errorMessage = getString(R.string.validation_signin_error);
        		STUtils.displayErrorMessage(STSignin.this, errorMessage);
        	}
        }
    };
    
    private void goToRegister(){
    	startActivityForResult(new Intent(this,STSignup.class),201);
    }
    
    private void goToTrips(){
    	// Opens the start screen with request code 201, the same code used for register.
    	startActivityForResult(new Intent(this,STStart.class),201);
    }
    
    public void closeKeyboards(){
      STUtils.debug(TAG, "closeKeyboards called");
      // Each field is handled in its own try, so a failure on the first still tries the second;
      // errors are only logged.
      try{
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
      }catch (Exception e){
        STUtils.error(TAG, e.toString());
      }
      
      try{
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
      }catch (Exception e){
        STUtils.error(TAG, e.toString());
      }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    if (myDelegate.isInTrip()&&(myDelegate.getCurrentTripId()!=null)){
      inflater.inflate(R.menu.main_menu, menu);
    }else{
      inflater.inflate(R.menu.notrip_menu, menu);
    }
    return true;
  }
	  
    /**
     * One listener class serves both buttons; handleButtonClick tells them apart by comparing the
     * clicked view.
     */
    private class ButtonHandler implements View.OnClickListener {
        public void onClick(View v) {
        	handleButtonClick(v);
        }
    }
}
