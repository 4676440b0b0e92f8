/*
 * Collects sign-up details from five text fields, checks them locally and either shows every
 * problem in one alert or hands the values to an STSignupSender thread. The sender replies through
 * the handler field with a message code: 1 opens STSignup2, 6 shows the server's error text, 2 and
 * 3 show a can't-connect alert and 4 an offline alert. The signup button is made unclickable while
 * validation and the request run, and any reply makes it clickable again. The options menu depends
 * on whether the shared delegate holds a current trip.
 */
package com.valnozo.android.shared;

import android.annotation.SuppressLint;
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

public class STSignup extends STScreen {

  private EditText emailEditText;
  private EditText firstNameEditText;
  private EditText lastNameEditText;
  private EditText mobileEditText;
  private EditText passwordEditText;
  private Button signupButton;
  private STDelegate myDelegate;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.myDelegate = STDelegate.getInstance(getApplicationContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stsignup);
    // Keeps the soft keyboard closed when the screen opens, so the form is seen whole before the
    // user taps a field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    emailEditText = (EditText)findViewById(R.id.stSignupEmailEditText);
    firstNameEditText = (EditText)findViewById(R.id.stSignupFirstNameEditText);
    lastNameEditText = (EditText)findViewById(R.id.stSignupLastNameEditText);
    mobileEditText = (EditText)findViewById(R.id.stSignupMobileEditText);
    mobileEditText.setHint(getString(R.string.placeholder_international_format));
    passwordEditText = (EditText)findViewById(R.id.stSignupPasswordEditText);
    signupButton = (Button)findViewById(R.id.stSignupButton);
    signupButton.setOnClickListener(new ButtonHandler());
    // progressBar is not declared here, so it is inherited from STScreen; it stays hidden until a
    // request starts.
    progressBar = (ProgressBar)findViewById(R.id.stSignupProgress);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(ProgressBar.INVISIBLE);
    signupButton.setClickable(true);
  }
  
  /* (non-Javadoc)
   * @see android.app.Activity#onRestart()
   */
  @Override
  public void onRestart() {
    // Coming back to this screen, for example by pressing back from STSignup2, clears the password
    // and makes the button usable again.
    if (passwordEditText != null) {
      passwordEditText.setText("");
    }
    this.signupButton.setClickable(true);
    super.onRestart();
  }

  
  /**
   * Checks the fields in the order email, first name, last name, mobile, password. Each failed
   * check appends its own message plus a newline instead of stopping, so an empty first name
   * together with a malformed email gives one alert with two lines.
   */
  public void handleButtonClick(View v) {
    if (v.equals(this.signupButton)) {
      // Blocks repeat taps while the checks and any request run.
      this.signupButton.setClickable(false);
      boolean validates = true;
      StringBuffer errors = new StringBuffer();
      String email = this.emailEditText.getText().toString();
      // Presence is checked before format, so an empty email gives only the missing-email message
      // and never reaches STUtils.validateEmail.
      if (email == null || email.length() == 0) {
        validates = false;
        errors.append(getString(R.string.alert_Sign_up_no_email));
        errors.append("\n");
      } else {
        if (!STUtils.validateEmail(email)) {
          validates = false;
          errors.append(getString(R.string.alert_Sign_up_bad_email));
          errors.append("\n");
        }
      }
      String firstName = this.firstNameEditText.getText().toString();
      if (firstName == null || firstName.length() == 0) {
        validates = false;
        errors.append(getString(R.string.alert_Sign_up_no_first_name));
        errors.append("\n");
      } 
      String lastName = this.lastNameEditText.getText().toString();
      if (lastName == null || lastName.length() == 0) {
        validates = false;
        errors.append(getString(R.string.alert_Sign_up_no_last_name));
        errors.append("\n");
      } 
      String mobile = this.mobileEditText.getText().toString();
      if (mobile == null || mobile.length() == 0) {
        validates = false;
        errors.append(getString(R.string.alert_Sign_up_no_mobile));
        errors.append("\n");
      } else {
        // Only a non-empty mobile number is passed to STUtils.validMobileNo, so an empty field
        // gets the missing-number message alone.
        if (!STUtils.validMobileNo(mobile)) {
          validates = false;
          errors.append(getString(R.string.alert_Sign_up_invalid_mobile));
          errors.append("\n");
        }
      }
      // Only presence is checked here. A password of only spaces counts as missing, since it
      // would become an empty string after trimming.
      String password = this.passwordEditText.getText().toString();
      if (password == null || password.trim().length() == 0) {
        validates = false;
        errors.append(getString(R.string.alert_Sign_up_no_password));
        errors.append("\n");
      } else {
        // The trimmed password is the one sent; STSignupSender trims it again, which changes
        // nothing.
        password = password.trim();
      }
      if (validates) {
        this.signupButton.setClickable(false);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        // When offline, no thread starts: code 4 goes straight to the handler, which hides the
        // progress bar just shown and re-enables the button.
        if (myDelegate.isWorkOffline()) {
          handler.sendEmptyMessage(4);
        } else {
          // The sender gets the handler so it can post its result code from its own thread;
          // start() keeps the network call off the UI thread.
          STSignupSender signupSender = new STSignupSender(this, handler, getApplicationContext(), email, firstName, lastName, mobile, password);
          signupSender.start();
        }
      } else {
        // Failed validation makes the button clickable again so the user can correct the fields
        // and retry.
        this.signupButton.setClickable(true);
        STUtils.displayValidationError(this, errors.toString());
      }
    }
  }
  
  /**
   * Created while the activity is built, so it is bound to the main thread's looper and the sender
   * thread's messages run here on the UI thread. Every message hides the progress bar and
   * re-enables the button, even a code not handled below.
   */
  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    public void handleMessage(Message msg){
      progressBar.setVisibility(ProgressBar.INVISIBLE);
      signupButton.setClickable(true);
      if (msg.what == 1) {
        goToSuccess();
      } else if (msg.what == 6) {
        Bundle data = msg.getData();
        // "msg" is the key under which STSignupSender stores the server's error entries, joined
        // into one string.
        String errorMsg = data.getString("msg");
        STUtils.displayErrorMessage(STSignup.this, errorMsg);
      } else if ((msg.what == 2) || (msg.what == 3)) {
        STUtils.displayCantConnectMessage(STSignup.this);
      } else  if (msg.what == 4) {
        STUtils.displayOfflineMessage(STSignup.this);
      }
    }
  };
  
  private void goToSuccess() {
    Intent intent = new Intent(STSignup.this, STSignup2.class);
    // Opens the welcome screen with request code 201.
    startActivityForResult(intent, 201);
  }

  /**
   * Forwards clicks to handleButtonClick, which acts only when the clicked view is signupButton.
   */
  private class ButtonHandler implements View.OnClickListener {
    public void onClick(View v) {
      handleButtonClick(v);      
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // main_menu is used only when the delegate says a trip is in progress and also has a non-null
    // current trip id; otherwise notrip_menu.
    if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)) {
      inflater.inflate(R.menu.main_menu, menu);
    } else {
      inflater.inflate(R.menu.notrip_menu, menu);
    }
    return true;
  }
}
