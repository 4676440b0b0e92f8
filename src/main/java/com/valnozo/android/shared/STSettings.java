/*
 * Builds a settings screen whose toggles write straight through to the shared delegate and to
 * string preferences: offline mode, location use, a daily notification alarm, a Facebook link,
 * community notifications and push registration. onCreate wires each row and hides the rows that
 * the platform level (below 8) or string resources turn off; setItUp then syncs the offline,
 * location and push toggles from the delegate, and runs again on each restart. The Facebook and
 * community-notification changes run on background updater threads whose handlers only hide the
 * progress bar. The alarm time lives in alarmHour and alarmMinute, shared by the time picker, the
 * button label and the saved preference.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

public class STSettings extends STScreen{

  /**
   * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog to build the time
   * picker and refresh it.
   */
  static final int TIME_DIALOG_ID = 0;
  static final int DATE_DIALOG_ID = 1;
  
  private STDelegate myDelegate;
  private STTheme defaultTheme;
  private ToggleButton toggleC2DM;
  private ToggleButton toggleFacebook;
  private ToggleButton toggleCommunityNotifications;
  private ToggleButton toggleOffline;
  private ToggleButton toggleLocation;
  private ToggleButton toggleDailyNot;
  private Spinner epnSpinner;
  private Button timeButton;
  private TextView c2dmInstructions;
  /**
   * Hour (0-23) and minute of the daily alarm; they start at 9:00 and are replaced by the saved
   * HHmm preference or by the picker.
   */
  private int alarmHour;
  private int alarmMinute;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The delegate is fetched before any view lookup because the theme colours and every
		// initial toggle state come from it.
		myDelegate=STDelegate.getInstance(getApplicationContext());
		defaultTheme = myDelegate.getDefaultTheme();
		setContentView(R.layout.stsettings);
		
    // progressBar is declared by the parent screen; it starts hidden, and each background update
    // shows it until that update's handler hides it again.
    progressBar=(ProgressBar)findViewById(R.id.stToolsMenuProgress);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.INVISIBLE);
    
    this.toggleOffline = (ToggleButton) findViewById(R.id.offlineToggle);
    this.toggleOffline.setHighlightColor(defaultTheme.getTableCellStandoutColor());
    // Stores the flag in the delegate and also as the string "true" or "false" under
    // ST_WORK_OFFLINE, so it is kept across launches.
    this.toggleOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked){
              myDelegate.setWorkOffline(true);
          } else {
              myDelegate.setWorkOffline(false);
          }
          STUtils.setStringPreference("ST_WORK_OFFLINE", "" + isChecked, STSettings.this);
      }      
    });
    
    this.toggleLocation = (ToggleButton) findViewById(R.id.locationToggle);
    this.toggleLocation.setHighlightColor(defaultTheme.getTableCellStandoutColor());
    // Location is stored inverted: a checked toggle sets noGPS false and saves ST_NO_GPS as
    // "false", an unchecked one saves "true".
    this.toggleLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked){
            myDelegate.setNoGPS(false);
          } else {
            myDelegate.setNoGPS(true);
          }
          STUtils.setStringPreference("ST_NO_GPS", "" + !isChecked, STSettings.this);
      }      
    });
    
    // Daily notifications need platform level 8 or higher; below that the three daily rows are
    // hidden instead.
    if (myDelegate.getCurrentBuildVersion()>=8){
      timeButton = (Button) findViewById(R.id.dailyNotificationsTime);
      timeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              showDialog(TIME_DIALOG_ID);
          }
      });
      
      alarmHour = 9;
      alarmMinute = 0;
      
      
      this.toggleDailyNot = (ToggleButton) findViewById(R.id.dailyNotificationsToggle);
      this.toggleDailyNot.setHighlightColor(defaultTheme.getTableCellStandoutColor());
      
      // The saved value has the HHmm form, e.g. "0730" gives hour 7 and minute 30 and checks the
      // toggle; "null" or empty means no alarm. A value that is too short or not numeric falls
      // back to 9:00 and leaves the toggle unchecked.
      String alarmSet = STUtils.getStringPreference("ST_ALARM_SET",this);
      if ((alarmSet != null) && !alarmSet.equals("null") && !alarmSet.equals("")){
        try{
          String hour = alarmSet.substring(0, 2);
          String minute = alarmSet.substring(2,4);
          alarmHour=Integer.parseInt(hour);
          alarmMinute=Integer.parseInt(minute);
          // This runs before the change listener is attached below, so restoring the saved state
          // does not schedule the alarm a second time.
          this.toggleDailyNot.setChecked(true);
        } catch (Exception e) {
          alarmHour = 9;
          alarmMinute = 0;
        }
      }
      
      updateTimeDisplay();
      
      // Checking schedules the alarm at the current time and saves it; unchecking cancels it and
      // stores the "null" marker.
      this.toggleDailyNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked){
                setAlarm();
            } else {
                resetAlarm();
            }
        }      
      });
    }else{
      TableRow dailyTR=(TableRow)findViewById(R.id.dailyTR);
      dailyTR.setVisibility(View.GONE);
      
      View dailyTRLine=findViewById(R.id.dailyTRLine);
      dailyTRLine.setVisibility(View.GONE);
      
      TableRow dailyTR2=(TableRow)findViewById(R.id.dailyTR2);
      dailyTR2.setVisibility(View.GONE);
    }
    
    // The Facebook row is shown only when the showFacebook string resource is exactly "true".
    if (getString(R.string.showFacebook).equals("true")){
      this.toggleFacebook = (ToggleButton) findViewById(R.id.facebookConnectToggle);
      this.toggleFacebook.setHighlightColor(defaultTheme.getTableCellStandoutColor());
      
      // The account counts as linked only when both the token and the user id are present; the
      // toggle is set before its listener, so no connect screen opens here.
      if ((myDelegate.getFacebookAccessToken()!=null)&&(myDelegate.getFacebookUserId()!=null)){
        this.toggleFacebook.setChecked(true);
      }
      

      this.toggleFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking opens the connect screen and waits for its result in onActivityResult;
            // unchecking clears the stored link at once.
            if (isChecked){
            	toggleFacebook.setChecked(true);
            	goToFacebookConnect();
            } else {
            	toggleFacebook.setChecked(false);
              disconnectFacebookConnect();
            }
        }      
      });
    }else{
    	TableRow fbTR=(TableRow)findViewById(R.id.facebookTR);
      fbTR.setVisibility(View.GONE);
      
      View fbTRLine=findViewById(R.id.facebookTRLine);
      fbTRLine.setVisibility(View.GONE);
    }
    
    String showCQ=getString(R.string.showCommunityQuestions);
    // Community notifications need both the resource flag and platform level 8 or higher.
    if (showCQ.equals("true") && myDelegate.getCurrentBuildVersion()>=8){
      this.toggleCommunityNotifications = (ToggleButton) findViewById(R.id.ecpnToggle);
      this.toggleCommunityNotifications.setHighlightColor(defaultTheme.getTableCellStandoutColor());
      if (myDelegate.isCanSendCommunityNotifications()){
      	this.toggleCommunityNotifications.setChecked(true);
      }else{
      	this.toggleCommunityNotifications.setChecked(false);
      }

      this.toggleCommunityNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked){
              toggleCommunityNotifications.setChecked(true);
              updateCommunityNotificationsSettings(true);
            } else {
              toggleCommunityNotifications.setChecked(false);
              updateCommunityNotificationsSettings(false);
            }
        }      
      });
    }else{
    	TableRow ecpnTR=(TableRow)findViewById(R.id.ecpnTR);
      ecpnTR.setVisibility(View.GONE);
      
      View ecpnTRLine=findViewById(R.id.ecpnTRLine);
      ecpnTRLine.setVisibility(View.GONE);
    }
    
    if (myDelegate.getCurrentBuildVersion()>=8){
      this.toggleC2DM = (ToggleButton) findViewById(R.id.epnToggle);
      // Push is offered only when the delegate has at least one account; otherwise the push row,
      // its line, the spinner and the instruction text are hidden.
      if ((myDelegate.getAccounts()!=null)&&(myDelegate.getAccounts().size()>0)){
      	this.toggleC2DM.setHighlightColor(defaultTheme.getTableCellStandoutColor());
      	c2dmInstructions=(TextView)findViewById(R.id.c2dmInstruction);
      	
      	if (myDelegate.isC2dmEnabled()){
          if (toggleC2DM!=null)toggleC2DM.setChecked(true);
          // The instruction text is empty while push is on and asks the user to pick an account
          // while it is off.
          if (c2dmInstructions!=null)c2dmInstructions.setText("");
      	}else{
          if (toggleC2DM!=null)toggleC2DM.setChecked(false);
          if (c2dmInstructions!=null)c2dmInstructions.setText(getString(R.string.alert_Select_c2dm_account));
        }
        
        this.epnSpinner = (Spinner) findViewById(R.id.epnSpinner);
        // The spinner lists the delegate's accounts with the platform's stock item layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,myDelegate.getAccounts());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        epnSpinner.setAdapter(adapter);
        
        this.toggleC2DM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (isChecked){
                // Registration uses whichever account is selected in the spinner at the moment the
                // toggle is checked.
                String theAccount=epnSpinner.getSelectedItem().toString();
                myDelegate.setC2dmAccount(theAccount);
                myDelegate.setC2dmEnabled(true);
                
                // The brand and subbrand resources must parse as integers or parseInt throws here;
                // any combination other than brand 1 with sub-brand 0, 1 or 2 marks push enabled
                // without calling register.
                int brand=Integer.parseInt(getString(R.string.brand));
                int subBrand=Integer.parseInt(getString(R.string.subbrand));
                // Each brand / sub-brand registers with its own GCM sender
                if (brand==1&&subBrand==0){
                  GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID_1");
                }else if (brand==1&&subBrand==1){
                  GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID_2");
                }else if (brand==1&&subBrand==2){
                  GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID_3");
                }
              }else{
              	myDelegate.setC2dmEnabled(false);
              	// Turning push off clears the delegate flag and unregisters the device from GCM.
              	GCMRegistrar.unregister(getApplicationContext());
              }
          }      
        });
      }else{
      	TableRow epnTR=(TableRow)findViewById(R.id.epnTR);
        epnTR.setVisibility(View.GONE);
        
        View epnTRLine=findViewById(R.id.epnTRLine);
        epnTRLine.setVisibility(View.GONE);
        
        LinearLayout epnTRSpinner=(LinearLayout)findViewById(R.id.epnTRSpinner);
        epnTRSpinner.setVisibility(View.GONE);
        
        c2dmInstructions=(TextView)findViewById(R.id.c2dmInstruction);
        c2dmInstructions.setVisibility(View.GONE);
      }
    }else{
      // Below level 8 the push section is hidden the same way as when there are no accounts.
      TableRow epnTR=(TableRow)findViewById(R.id.epnTR);
      epnTR.setVisibility(View.GONE);
      
      View epnTRLine=findViewById(R.id.epnTRLine);
      epnTRLine.setVisibility(View.GONE);
      
      LinearLayout epnTRSpinner=(LinearLayout)findViewById(R.id.epnTRSpinner);
      epnTRSpinner.setVisibility(View.GONE);
      
      c2dmInstructions=(TextView)findViewById(R.id.c2dmInstruction);
      c2dmInstructions.setVisibility(View.GONE);
    }
    
	  setItUp();
	}
	
  @Override
  public void onRestart(){
    // Re-syncs the offline, location and push toggles from the delegate each time the screen
    // restarts.
    setItUp();
    super.onRestart();
  }

  /**
   * setChecked fires a toggle's listener only when the state actually changes, so a sync that
   * flips a toggle also writes the value back to the delegate and preferences, and for push
   * registers or unregisters again.
   */
  private void setItUp(){
    if (myDelegate.isNoGPS()){
      this.toggleLocation.setChecked(false);
    } else {
      this.toggleLocation.setChecked(true);
    }
    
    if (myDelegate.isWorkOffline()){
      this.toggleOffline.setChecked(true);
    } else {
      this.toggleOffline.setChecked(false);
    }
    
    // toggleC2DM is looked up at level 8 and up even when there are no accounts, so it is non-null
    // whenever this branch runs.
    if (myDelegate.getCurrentBuildVersion()>=8){
      if (myDelegate.isC2dmEnabled()){
        this.toggleC2DM.setChecked(true);
      } else {
        this.toggleC2DM.setChecked(false);
      }
    }
  }
  
  private void goToFacebookConnect(){
    Intent newIntent=new Intent(this,STFBConnectViewController.class);
    // Request code 201; onActivityResult looks only at the result code that comes back.
    startActivityForResult(newIntent,201);
  }
  
	/**
	 * Clears the token and user id both in memory and in per-member preferences keyed by the
	 * member id string, then starts the updater with flag false on its own thread; the progress
	 * bar stays up until its handler runs.
	 */
	private void disconnectFacebookConnect(){
	  myDelegate.setFacebookAccessToken(null);
	  STUtils.setStringPreference("ST_FACEBOOK_TOKEN_" + myDelegate.getMemberIdString(), null, this);
	  myDelegate.setFacebookUserId(null);
	  STUtils.setStringPreference("ST_FACEBOOK_USER_ID_" + myDelegate.getMemberIdString(), null, this);
	  progressBar.setVisibility(View.VISIBLE);
	  STFBConnectUpdater sfcu=new STFBConnectUpdater(getApplicationContext(),fromDbDisconnectHandler,false);
	  sfcu.start();
	}
	
	/**
	 * Any message from the disconnect updater only hides the progress bar; its content is not
	 * read.
	 */
	private Handler fromDbDisconnectHandler = new Handler() {
	    // This method is called in the foreground thread
	    public void handleMessage(Message msg) { 
	         progressBar.setIndeterminate(true);
	          progressBar.setVisibility(View.INVISIBLE);
	    }
	};

	/**
	 * Called only after the user confirms the connect-success dialog; starts the same updater with
	 * flag true.
	 */
	private void handleFacebookConnected(){
	  progressBar.setVisibility(View.VISIBLE);
    STFBConnectUpdater sfcu=new STFBConnectUpdater(getApplicationContext(),fromDbConnectHandler,true);
    sfcu.start();
  }
	
  private Handler fromDbConnectHandler = new Handler() {
      // This method is called in the foreground thread
      public void handleMessage(Message msg) { 
           progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.INVISIBLE);
      }
  };
  
  private void updateCommunityNotificationsSettings(boolean on){
    // Turning on community notifications requires push to be enabled first; the toggle is
    // unchecked again after the error.
    if (on&&!myDelegate.isC2dmEnabled()){
      STUtils.displayErrorMessage(STSettings.this, getString(R.string.alert_enable_push_first));
      toggleCommunityNotifications.setChecked(false);
    } else {
      // The requested state, on or off, is sent by a background updater; turning it off does not
      // need push.
      progressBar.setVisibility(View.VISIBLE);
      STCommunityNotificationSettingsUpdater cnsu=new STCommunityNotificationSettingsUpdater(getApplicationContext(),communityNotificationSettingsHandler,on);
      cnsu.start();
    }
  }
  
  private Handler communityNotificationSettingsHandler = new Handler() {
      // This method is called in the foreground thread
      public void handleMessage(Message msg) { 
           progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.INVISIBLE);
      }
  };
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The trip menu is used only while in a trip with a known trip id.
    if (myDelegate.isInTrip()&&(myDelegate.getCurrentTripId()!=null)){
      inflater.inflate(R.menu.main_menu, menu);
    }else{
      inflater.inflate(R.menu.notrip_menu, menu);
    }
    return true;
  }

	@Override
	public void closePage() {
		finish(); // Close the screen.
		
	}

	@Override
	public void closeApp() {
		// The result code tells the calling screen how far to unwind: CLOSE_APP here,
		// BACK_TO_START or BACK_TO_START_OPEN_LOGIN in the methods below.
		Intent i = new Intent();
		setResult(STConstants.CLOSE_APP, i);
		finish();
	}

	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish(); // Go back to start.
	}
	
	@Override
	public void backToStartOpenLogIn() {
	  setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
    finish(); // Go back to start.
  }
	
	 /**
	  * Zero-pads each part to two digits, e.g. 9:05 gives "0905" and 14:30 gives "1430"; this is
	  * the HHmm form that onCreate parses back.
	  */
	 private String getFormattedTime(){
    StringBuffer time=new StringBuffer();
    if (alarmHour<10){
      time.append("0");
      time.append(alarmHour);
    }else{
      time.append(alarmHour);
    }
    
    if (alarmMinute<10){
      time.append("0");
      time.append(alarmMinute);
    }else{
      time.append(alarmMinute);
    }
    
    return time.toString();
  }
	
  private void setAlarm(){
    // Because of this guard, a picker change while the toggle is off only updates the label, not
    // the schedule or the preference.
    if (toggleDailyNot.isChecked()){
      STAlarmReceiver.set(getApplicationContext(), alarmHour, alarmMinute);
      STUtils.setStringPreference("ST_ALARM_SET", getFormattedTime(),this);
    }
  }
  
  private void resetAlarm(){
    STAlarmReceiver.cancel(getApplicationContext());
    // Stores the literal "null", which onCreate treats as no alarm.
    STUtils.setStringPreference("ST_ALARM_SET", "null",this);
  }
  
  private void updateTimeDisplay() {
      // The button label shows the current HHmm value, e.g. "Time 0900".
      timeButton.setText(
          "Time" + " " +
          getFormattedTime());
  }

  private TimePickerDialog.OnTimeSetListener mTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
              // With the daily toggle on, the new time is scheduled and saved straight away.
              alarmHour = hourOfDay;
              alarmMinute = minute;
              updateTimeDisplay();
              setAlarm();
          }
  };
  
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
      case TIME_DIALOG_ID:
          // The final true selects 24-hour display; the picker starts at the current alarm time.
          dialog = new TimePickerDialog(
              this,
              mTimeSetListener, alarmHour, alarmMinute, true);
          break;
      }
      return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      switch(id) {
      case TIME_DIALOG_ID:
          ((TimePickerDialog) dialog).updateTime(alarmHour, alarmMinute);
          break;
      }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The switch is on resultCode, not requestCode; any code other than connect success only
    // passes to super.
    switch(resultCode){
    case STConstants.BACK_FROM_FACEBOOK_CONNECT_SUCCESS:
      AlertDialog.Builder adb = new AlertDialog.Builder(STSettings.this);

      adb.setTitle(getString(R.string.subtitle_Success));
      adb.setMessage(getString(R.string.alert_Facebook_connect_success));
      adb.setPositiveButton(getString(R.string.button_OK), okClickListener);

      adb.show();
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * The Facebook link is pushed by handleFacebookConnected only when OK is pressed, as the dialog
   * has no other button.
   */
  private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener(){
    public void onClick(DialogInterface dialog, int which) {
        handleFacebookConnected();
    }
  };
}
