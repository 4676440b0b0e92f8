/*
 * Acts as the app's start screen, choosing one of three modes from shared delegate state: no
 * usable credentials, signed in with no trips, or signed in with trips. For the chosen mode it
 * builds list rows plus a parallel list of UserChoice entries, and a tap is routed by its row
 * position to another screen or to a trip fetch. Trip and trip-list fetches run on STTripsGetter
 * and report to one of three Handlers, which fall back to cached files keyed by email and trip id
 * when the result code is not 1. Setup also offers push-notification registration once on first
 * use and sets an alarm once.
 */
package com.valnozo.android.shared;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STStart extends STScreen {

	/**
	 * Alias for the activity, used inside the anonymous Handler and listener classes where this
	 * would mean the inner object.
	 */
	private final Activity thisActivity = this;
	private STDelegate myDelegate;
	private TextView topBox;
	private STListView myListView;
	/**
	 * Rows backing the SimpleAdapter, each a map with keys image, text1 and text2; row i must
	 * always match choices.get(i), because taps are resolved by position.
	 */
	private ArrayList<HashMap<String, String>> list;
	private Button refreshButton;
	
	/**
	 * Chosen in setItUp and read by populateList and onCreateOptionsMenu: 0 when the email is null
	 * or both uuid and member id are null, 1 when there are no trips, and 2 otherwise.
	 */
	private int mode;
	/**
	 * Set by handleButtonClick just before choseTrip runs, and read later by handler to build the
	 * cache key and match the cached trip id; it is "-1" when the trip id was not numeric.
	 */
	private String selectedTrip;
	
	/**
	 * Tap targets in row order, rebuilt by every populateList call.
	 */
	private ArrayList<UserChoice> choices;
	
	private final static String TAG = STStart.class.getSimpleName();

	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Shared application-wide state: accounts, credentials, trips and cached home data are all
		// read from and written to this delegate.
		myDelegate = STDelegate.getInstance(getApplicationContext());
		myDelegate.setInTrip(false);
		this.choices = new ArrayList<UserChoice>();

		// The SDK level is stored on the delegate so that later checks (>= 8 before offering push)
		// can read it from there.
		int currentBuildVersion = Build.VERSION.SDK_INT;
		myDelegate.setCurrentBuildVersion(currentBuildVersion);

		// get accounts for push notifications
		getAndSetAccounts();

		// Set the view
		setContentView(R.layout.ststart);
				
		// Indeterminate and hidden until a background fetch starts; each Handler hides it again
		// when its message arrives.
		progressBar = (ProgressBar)findViewById(R.id.stStartProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		topBox = (TextView)findViewById(R.id.stStartTopBox);
 
		refreshButton = (Button)findViewById(R.id.stRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				refresh();
				
			}});
	
		// Taps pass only the row position on, so handleButtonClick depends on choices staying
		// aligned with list.
		myListView = (STListView) findViewById(R.id.stStartListView);
		myListView.setResizeToFullHeight(false);
		myListView.setSelector(R.drawable.list_selector);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleButtonClick(position);
			}});
		
		// The incoming parameter is replaced with the launching intent's extras, so setItUp sees
		// any passed message rather than saved instance state; this may be null when no extras
		// were given.
		bundle = getIntent().getExtras();

		setItUp(bundle);
		
	}
	/**
	 * With more than one account, the message becomes the title and the dialog lists "no
	 * notifications" first, then the accounts shifted by one. For example, accounts [a, b] give
	 * items [No, a, b], and tapping b gives whichButton 2 and so registerC2DM(1). With one
	 * account, a yes/no dialog registers account 0 or unregisters.
	 */
	private void displayYesNoMessage(String title, String message) {
		try {
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			
			
			// do we have more than one account?
			if (myDelegate.getAccounts().size()>1) {
				
				adb.setTitle(message);
				String[] theAccounts = new String[myDelegate.getAccounts().size()+1];
				theAccounts[0]= getString(R.string.alert_No_notifications);
				for (int i = 0; i<myDelegate.getAccounts().size(); i++) {
					theAccounts[i+1] = myDelegate.getAccounts().get(i);
				}
				adb.setItems(theAccounts, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (whichButton==0) {
									unregisterC2DM();
								} else {
									// whichButton == 1 is account 0, 2 is account 1 etc
									registerC2DM(whichButton-1);
								}
							}
						});
			
			} else {
				adb.setTitle(title);        
				adb.setMessage(message);        
				adb.setPositiveButton(getString(R.string.word_Yes), new DialogInterface.OnClickListener(){        
			    	public void onClick(DialogInterface dialog, int which) {
						registerC2DM(0);
			    	}
				});
				adb.setNegativeButton(getString(R.string.word_No), new DialogInterface.OnClickListener(){        
			    	public void onClick(DialogInterface dialog, int which) {
						unregisterC2DM();
			    	}
				});
			}
			adb.show();        
		} catch (Exception e) {
			// Only exceptions raised while building and showing the dialog land here; the click
			// callbacks run later, outside this try.
			STUtils.error(TAG,e.toString());
		}	
	}

	/**
	 * Stores the chosen account and sets the enabled flag before registering. The sender id is
	 * picked from the integer brand and subbrand string resources; for any pair other than the
	 * three listed, no register call is made, although the flag is already set.
	 */
	private void registerC2DM(int whichAccount) {
		myDelegate.setC2dmAccount(myDelegate.getAccounts().get(whichAccount));
		myDelegate.setC2dmEnabled(true);
		
		int brand = Integer.parseInt(getString(R.string.brand));
		int subBrand = Integer.parseInt(getString(R.string.subbrand));
		
		if (brand==1 && subBrand==0)
			GCMRegistrar.register(getApplicationContext(),"GCM_SENDER_ID_1");

		if (brand==1 && subBrand==1)
			GCMRegistrar.register(getApplicationContext(),"GCM_SENDER_ID_2");
		
		if (brand==1 && subBrand==2)
			GCMRegistrar.register(getApplicationContext(),"GCM_SENDER_ID_3");
		
	}
	
	/**
	 * Clears the enabled flag, which makes populateList offer the notification row again on mode
	 * 2.
	 */
	private void unregisterC2DM() {
		myDelegate.setC2dmEnabled(false);
		GCMRegistrar.unregister(getApplicationContext());
	}

	/**
	 * Rebuilds the screen with a null bundle so that no passed message is shown again, and clears
	 * the in-trip flag, which goToHome sets on the way to a trip.
	 */
	public void onRestart() {	
		myDelegate.setInTrip(false);
		setItUp(null);
		super.onRestart();
	}
	
	/**
	 * Rebuilds the whole screen in this order: enable the list, pick the mode, run the first-use
	 * checks, fill the rows, apply the theme, bind the adapter, and then show any passed message.
	 * It is called from onCreate, onRestart and goToTrips.
	 */
	private void setItUp(Bundle bundle) {
		    
		// since we might have disabled it
		myListView.setEnabled(true);
		STTheme defaultTheme = myDelegate.getDefaultTheme();
		myListView.setTheme(defaultTheme, true);

		// A fresh list each call; the adapter below is bound to this new list, so rows from an
		// earlier call are dropped.
		this.list = new ArrayList<HashMap<String, String>>();

		int resID =  R.layout.list_row_icon_2linewrap2;

		// each row in the list stores an icon, a title and a detail line
		SimpleAdapter aa = new SimpleAdapter(this, list,
				resID, new String[] { "image","text1","text2" }, new int[] { R.id.iconView, R.id.titleText, R.id.detailText });

		// A leading space is added only when a given name exists, so substituting "{0}" works both
		// ways. For example, givenName "Ana" becomes " Ana", and an empty name leaves "".
		String firstName = "";
		if (myDelegate.getMemberJSON()!=null) {
			firstName = STUtils.getStringFromJSON(myDelegate.getMemberJSON(), "givenName", "");
			
			if (firstName.length()>0) {
				// replace entities
				firstName = STUtils.replaceHTMLEntities(firstName,256);
				firstName = " "+firstName;
			}			
		}
		if ((myDelegate.getEmail()==null) ||
			((myDelegate.getUuid()==null) && (myDelegate.getMemberIdString()==null))) {
			
			// if either of the above is null we have a problem
			mode = 0;
			topBox.setText(getString(R.string.info_welcome_to)+getString(R.string.info_welcome_to_2));
			this.refreshButton.setVisibility(View.GONE);
			
		} else if ((myDelegate.getTripsJSON() == null) || (myDelegate.getTripsJSON().length()==0)) {
			mode = 1;
			topBox.setText(getString(R.string.info_welcome_back2).replace("{0}", firstName));
			this.refreshButton.setVisibility(View.GONE);
		} else {
			mode = 2;
			this.refreshButton.setVisibility(View.VISIBLE);
			topBox.setText(getString(R.string.info_welcome_back2).replace("{0}", firstName));
		}
		// on first use offer to enable push notifications
		
		if (mode>0) {
			String firstUse = STUtils.getStringPreference("ST_THE_FIRST_USE2", this);
			if (firstUse == null) {
				if ((myDelegate.getCurrentBuildVersion() >= 8)
						&& (myDelegate.getAccounts()!=null) && (myDelegate.getAccounts().size()>0)){
					displayYesNoMessage(getString(R.string.menu_enable_push_notifications),getString(R.string.alert_Enable_push));
				}
				STUtils.setStringPreference("ST_THE_FIRST_USE2","true", this);
			}
			
		} 
		String alarmSet = STUtils.getStringPreference("ST_ALARM_SET", this);
		// A stored null, the literal "null" or an empty string all count as not yet set; any other
		// value skips the alarm call.
		if ((alarmSet == null) || alarmSet.equals("null") || alarmSet.equals("")) {
			// this is the first ever use of STStart for this instance so lets set the alarm
			STAlarmReceiver.set(getApplicationContext(), 9, 0);
			STUtils.setStringPreference("ST_ALARM_SET", "0900", this);
		}
		
		// Must run after mode is assigned, since populateList branches on it and fills this.list
		// in place.
		populateList();
		
		STTheme currentTheme = myDelegate.getDefaultTheme();
		if (currentTheme != null) {
			myListView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());
			
			// Any failure finding or styling these header views is swallowed, so theming never
			// stops the setup.
			try {
				TableLayout topBar = (TableLayout)this.findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) this.findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
			} catch (Exception e){
				
			}
		} else {
			ImageView stella = (ImageView) this.findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}
					
		// Bound only after populateList has filled the list, so the first draw already shows every
		// row.
		myListView.setAdapter(aa);
		
		if (bundle != null) {
			// getInt gives 0 when the key is absent, and only a value equal to PASS_MESSAGE shows
			// the dialog.
			int message = bundle.getInt("passedMessage");
			String notification = bundle.getString("passedNotification");
			String notificationTitle = bundle.getString("passedNotificationType");

			if (message == STConstants.PASS_MESSAGE) {
				STUtils.displayMessage(thisActivity, notificationTitle, notification);
			}
			bundle.clear();
		}
		
	}
	
	/**
	 * In mode 2, the trips are appended in array order, then an add-trip row is inserted at index
	 * 0 in both lists, then delete and notification rows are appended. For example, two trips give
	 * [Add, trip0, trip1, Delete] plus Notifications when push is not yet enabled.
	 */
	private void populateList() {
		choices = new ArrayList<UserChoice>();
		if (mode == 0) {
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("text2", getString(R.string.button_Existing_member));
			temp.put("text1", getString(R.string.title_Sign_in));
			temp.put("image",""+getResources().getIdentifier("sign_in", "drawable", getPackageName()));
			list.add(temp);
			UserChoice choice0 = new UserChoice(UserChoiceType.SIGN_IN,-1);
			choices.add(choice0);
			
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("text2", getString(R.string.subtitle_new_user));
			temp1.put("text1", getString(R.string.button_Register));
			temp1.put("image",""+getResources().getIdentifier("new_user", "drawable", getPackageName()));
			list.add(temp1);
			UserChoice choice1 = new UserChoice(UserChoiceType.SIGN_UP,-1);
			choices.add(choice1);
			
			HashMap<String, String> temp2 = new HashMap<String, String>();
			temp2.put("text2", getString(R.string.subtitle_Take_a_tour));
			temp2.put("text1", getString(R.string.title_Take_a_tour));
			temp2.put("image",""+getResources().getIdentifier("home_info", "drawable", getPackageName()));
			list.add(temp2);
			UserChoice choice2 = new UserChoice(UserChoiceType.TOUR,-1);
			choices.add(choice2);
			
		} else if (mode == 1) {
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("text1", getString(R.string.button_Add_a_trip));
			temp.put("text2", getString(R.string.add_trip_detail3));
			temp.put("image",""+getResources().getIdentifier("add_trip", "drawable", getPackageName()));
			list.add(temp);
			UserChoice choice0 = new UserChoice(UserChoiceType.ADD_TRIP,-1);
			choices.add(choice0);
			
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("text2", getString(R.string.subtitle_Take_a_tour));
			temp1.put("text1", getString(R.string.title_Take_a_tour));
			temp1.put("image",""+getResources().getIdentifier("home_info", "drawable", getPackageName()));
			list.add(temp1);
			UserChoice choice1 = new UserChoice(UserChoiceType.TOUR,-1);
			choices.add(choice1);
			
			HashMap<String, String> temp2 = new HashMap<String, String>();
			if (myDelegate.getEmail()!=null) {
				temp2.put("text2", getString(R.string.subtitle_switch_user).replace("$name", myDelegate.getEmail()));
			}
			temp2.put("text1", getString(R.string.button_Switch_user));
			temp2.put("image",""+getResources().getIdentifier("switch_user", "drawable", getPackageName()));
			list.add(temp2);
			UserChoice choice2 = new UserChoice(UserChoiceType.SWITCH,-1);
			choices.add(choice2);
			
		} else if (mode == 2 ) {
			JSONArray trips = myDelegate.getTripsJSON();
			
			int tripCount = 0;
			
			if (trips != null) {
				for (int i = 0; i<trips.length(); i++) {
					// Counted before parsing, so a trip entry that throws JSONException adds no
					// row but still counts toward tripCount. That changes the add-trip detail text
					// and shows the delete row.
					tripCount++;
					try {
						JSONObject trip = trips.getJSONObject(i);
						
						String idString = trip.getString("id");
						long tripId = -1;
						try {
							// Integer.valueOf rejects non-numeric ids and values outside the int
							// range; both cases keep -1 as the choice id.
							tripId = Integer.valueOf(idString);
						} catch (NumberFormatException e) {
							// leave tripId = -1;
						}
						
						HashMap<String, String> tempTrip = new HashMap<String, String>();
						// The delegate's current trip is marked with a "*" prefix and its own
						// icon; the match is by the raw id string.
						if ( (myDelegate.getCurrentTripId()!=null) && 
							 (myDelegate.getCurrentTripId().equals(idString)) ) {
							tempTrip.put("text1", "*"+STUtils.replaceHTMLEntities (trip.getString("destination"), 5000));
							tempTrip.put("image",""+getResources().getIdentifier("current_trip", "drawable", getPackageName()));
						} else {
							tempTrip.put("text1", STUtils.replaceHTMLEntities(trip.getString("destination"),5000));
							tempTrip.put("image",""+getResources().getIdentifier("trip", "drawable", getPackageName()));
						}
						
						tempTrip.put("text2", trip.getString("dateUni"));
						list.add(tempTrip);
						UserChoice choice = new UserChoice(UserChoiceType.TRIP,tripId);
						choices.add(choice);
					} catch (JSONException e) {
						
					}
				}
			}
			
			HashMap<String, String> tempAdd = new HashMap<String, String>();
			tempAdd.put("text1", getString(R.string.button_Add_a_trip));
			
			// With no trips, the detail joins two strings; otherwise it uses the shorter detail
			// text.
			if (tripCount == 0) tempAdd.put("text2", getString(R.string.add_trip_detail2)+getString(R.string.add_trip_detail3));
			else tempAdd.put("text2", getString(R.string.add_trip_detail1));
			tempAdd.put("image",""+getResources().getIdentifier("add_trip", "drawable", getPackageName()));
			// Inserted at 0 in both lists together so that row positions and choices stay aligned.
			list.add(0,tempAdd);
			UserChoice choice1 = new UserChoice(UserChoiceType.ADD_TRIP,-1);
			choices.add(0,choice1);
			
			if (tripCount > 0) {
				HashMap<String, String> tempDel = new HashMap<String, String>();
				tempDel.put("text1", getString(R.string.menu_deletetrip));
				tempDel.put("text2", "");
				tempDel.put("image",""+getResources().getIdentifier("delete_trip", "drawable", getPackageName()));
				list.add(tempDel);
				UserChoice choice2 = new UserChoice(UserChoiceType.DELETE_TRIP,-1);
				choices.add(choice2);
			}
			
			// Same gate as the first-use prompt, plus push not yet enabled; the id 1 on this
			// choice is not read by handleButtonClick.
			if ((myDelegate.getCurrentBuildVersion() >= 8) && (!myDelegate.isC2dmEnabled())
					&& (myDelegate.getAccounts()!=null) && (myDelegate.getAccounts().size()>0))  {
				HashMap<String, String> c2dm = new HashMap<String, String>();
				c2dm.put("text1", "Set up notifications");
				c2dm.put("image", ""+getResources().getIdentifier("c2dm", "drawable", getPackageName()));
				c2dm.put("text2","Get flight update messages");
				list.add(c2dm);
				UserChoice choice = new UserChoice(UserChoiceType.C2DM,1);
				choices.add(choice);
				
			}
			
		}
	}
	//==========================================================================================
	// Handle button click selection.
	//==========================================================================================
	private void handleButtonClick(int position) {
		
		// Disabling the list blocks a second tap while the next step runs. It is re-enabled by
		// setItUp, by choseTrip when offline, or by handler's fallback branches.
		UserChoice choice = choices.get(position);
		
		myListView.setEnabled(false);

		if (choice.getType().equals(UserChoiceType.SIGN_IN)) {
			choseSignIn();
		} else if (choice.getType().equals(UserChoiceType.SIGN_UP)) {
			choseRegister();
		} else if (choice.getType().equals(UserChoiceType.SWITCH)) {
			choseSignIn();
		} else if (choice.getType().equals(UserChoiceType.ADD_TRIP)) {
			choseAddATrip();
		} else if (choice.getType().equals(UserChoiceType.TRIP)) {	
			long tripId = choice.getId();
			// Stored as the decimal text of the id, so a non-numeric id becomes "-1".
			this.selectedTrip = ""+tripId;
			choseTrip();
		} else if (choice.getType().equals(UserChoiceType.DELETE_TRIP)) {
			choseDeleteTrip();
		} else if (choice.getType().equals(UserChoiceType.TOUR)) {
			choseTour();
		} else if (choice.getType().equals(UserChoiceType.C2DM)) {
			choseC2dm();
		}
	}
	private void choseC2dm() {
		Intent newFormIntent = new Intent(this, STSettings.class);
		startActivityForResult(newFormIntent,201);				
	}
	
	private void choseDeleteTrip() {
		Intent newFormIntent = new Intent(this, STDeleteTrips.class);
		startActivityForResult(newFormIntent,201);				

	}


	private void choseSignIn() {
		Intent newFormIntent = new Intent(this, STSignin.class);
		startActivityForResult(newFormIntent,201);		
	}
	
	private void choseRegister() {
		Intent newFormIntent = new Intent(this, STSignup.class);
		startActivityForResult(newFormIntent,201);		
	}
	
	/**
	 * Reloads the delegate's current trip rather than a tapped one, and reports to homeHandler,
	 * which reads the current trip id for its cache key.
	 */
	private void choseLastTrip() {
		progressBar.setVisibility(View.VISIBLE);
		
		STTripsGetter tripsGetter = new STTripsGetter(this,
				homeHandler, getApplicationContext(), 
				null, null, false, 
				STDelegate.getInstance(getApplicationContext()).getCurrentTripId());
		tripsGetter.start();
		
	}
	
	private void choseTour() {
		Intent newFormIntent = new Intent(this, STTour.class);
		startActivityForResult(newFormIntent, 201);	
		
	}

	/**
	 * When offline, it sends code 4 straight to handler, skipping the network so that handler
	 * tries the cache; the list is re-enabled here before that queued message is handled. When
	 * online, the fetch for selectedTrip reports to the same handler.
	 */
	private void choseTrip() {
		progressBar.setVisibility(View.VISIBLE);
	
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
			myListView.setEnabled(true);
		} else {
			STTripsGetter tripsGetter = new STTripsGetter(this, 
					handler, getApplicationContext(), 
					null, null, false, 
					selectedTrip);
			tripsGetter.start();
		}

	}
	
	/**
	 * Sets the in-trip flag, which onRestart clears, and passes the alert code to the trip home
	 * screen as passedAlert.
	 */
	public void goToHome(int message) {

		myDelegate.setInTrip(true);

		Intent newIntent = new Intent(this, STTripHome.class);
		Bundle bundle = new Bundle();
		bundle.putInt("passedAlert", message);
		newIntent.putExtras(bundle);
		startActivityForResult(newIntent, 201);
	}
	
	private void choseAddATrip() {
		
		if (myDelegate.isWorkOffline()) {
			STUtils.displayOfflineMessage(this);
		} else {
			// Resets the add-flight state to an empty list and index 0 before the first add-trip
			// screen opens, so a new trip starts clean.
			myDelegate.setAddFlightsList(new ArrayList<HashMap<String, String>>());		
			myDelegate.setCurrentAddFlight(0);
			Intent newFormIntent = new Intent(this, STAddTrip1.class);
			startActivityForResult(newFormIntent, 201);
		}
	}
	
	// refresh the trips list
	private void refresh() {
		progressBar.setVisibility(View.VISIBLE);
		STTripsGetter tripsGetter = new STTripsGetter(this,
				tripsHandler, getApplicationContext(), 
				myDelegate.getEmail(), 
				myDelegate.getUuid(), 
				true,
				"-1");
		tripsGetter.start();
	}

	/**
	 * Called by tripsHandler to rebuild the list from whatever trips the delegate now holds.
	 */
	public void goToTrips(Bundle bundle) {
		setItUp(bundle);
	}
	
	


	/**
	 * Code 1 goes straight to trip home. Any other code first loads homeData.txt under the key
	 * email + "_" + selectedTrip into the delegate; if loading throws, the previous home data
	 * stays. Codes 2 and 3 use the cache only if its id matches selectedTrip. For example, email
	 * "x@y" and trip "42" use key "x@y_42", and a cached id of "42" opens home with the saved-data
	 * message.
	 */
	private Handler handler = new Handler() { 
	    public void handleMessage(Message msg) {
	    	progressBar.setVisibility(View.INVISIBLE);

	    	if (msg.what == 1) {
	    		goToHome(STConstants.PASS_NO_MESSAGE);
			} else {
				// try to load our cached (offline) data for the selected trip
				try {
					JSONObject object = STUtils.getFromFile(
							"homeData.txt", 
							myDelegate.getEmail()+"_"+selectedTrip, STStart.this);
					
					myDelegate.setHomeJSON(object, STStart.this);
					
				} catch (Exception e) {
				}
				
				if ( (msg.what == 2) ||
					 (msg.what == 3) ) {
					if (myDelegate.getHomeJSON()==null) {
						STUtils.displayCantConnectMessage(STStart.this);
						myListView.setEnabled(true);
					} else {
						JSONObject homeHomeJSON = myDelegate.getHomeHomeJSON();
						// "nomatch" stays when the cached object has no id, so the comparison with
						// selectedTrip fails and the can't-connect message is shown.
						String homeTripId = "nomatch";
						
						try {
							homeTripId = homeHomeJSON.getString("id");
							
						} catch (JSONException e) {
						}
						
						if (homeTripId.equals(selectedTrip)) {
							// we have saved data with the right id so use it saying cant connect
							myDelegate.setCurrentTripId(selectedTrip);
							goToHome(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
						} else {
							STUtils.displayCantConnectMessage(STStart.this);
							myListView.setEnabled(true);
						}
					}
					
				} else if (msg.what == 4) {
					// check if we had cached data for this trip
					
					if (myDelegate.getHomeHomeJSON() == null) {
						STUtils.displayOfflineMessage(STStart.this);
						myListView.setEnabled(true);
					} else {
						// if the data had the same id as the one we choose
						JSONObject homeHomeJSON = myDelegate.getHomeHomeJSON();
						String homeTripId = "nomatch";
						
						try {
							homeTripId = homeHomeJSON.getString("id");
							
						} catch (JSONException e) {
						}
						
						if (homeTripId.equals(selectedTrip)) {
							// we have saved data with the right id so we use it
							myDelegate.setCurrentTripId(selectedTrip);
							goToHome(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
						} else {
							// no cached data for this trip so we sent offline msg
							STUtils.displayOfflineMessage(STStart.this);
							
							myListView.setEnabled(true);
						}
					}
				}
	    	} 
	    }
	};
	
	/**
	 * Follows the same flow as handler, but keys the cache on the delegate's current trip id, sets
	 * home data to null when loading fails, and never re-enables the list, which was not disabled
	 * on this path.
	 */
	private Handler homeHandler = new Handler() { 
	    public void handleMessage(Message msg) {
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	if (msg.what == 1) {
	    		goToHome(STConstants.PASS_NO_MESSAGE);	    	
	    	} else {
				// try to load our cached (offline) data for the current trip
				try {
					JSONObject object = STUtils.getFromFile(
							"homeData.txt", 
							STDelegate.getInstance(
									getApplicationContext()).
									getEmail()+"_"+
									STDelegate.getInstance(
											getApplicationContext()).
											getCurrentTripId(),
											thisActivity);
					
					STDelegate.getInstance(
							getApplicationContext()).
							setHomeJSON(object, STStart.this);
					
				} catch (Exception e) {
					STDelegate.getInstance(getApplicationContext()).setHomeJSON(null, STStart.this);
				}
				
				if ((msg.what == 2) || 
					(msg.what == 3)) {
					
					if (STDelegate.getInstance(
							getApplicationContext()).
							getHomeJSON()==null) {
						STUtils.displayCantConnectMessage(thisActivity);
					} else {
						JSONObject homeHomeJSON = 
							STDelegate.getInstance(
									getApplicationContext()).getHomeHomeJSON();
						String homeTripId = "nomatch";
						
						try {
							homeTripId = homeHomeJSON.getString("id");
						} catch (JSONException e) {
						}
						
						if (homeTripId.equals(
								STDelegate.getInstance(
										getApplicationContext()).
										getCurrentTripId())) {
							// we have saved data with the right id so use it saying cant connect
							goToHome(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
						} else {
							STUtils.displayCantConnectMessage(thisActivity);
						}
					}
					
				} else if (msg.what == 4) {
					// check if we had cached data for this trip
					
					if (STDelegate.getInstance(
							getApplicationContext()).
							getHomeHomeJSON() == null) {
						STUtils.displayOfflineMessage(thisActivity);
					} else {
						// if the data had the same id as the one we choose
						JSONObject homeHomeJSON = 
							STDelegate.getInstance(
									getApplicationContext()).
									getHomeHomeJSON();
						String homeTripId = "nomatch";
						
						try {
							homeTripId = homeHomeJSON.getString("id");
						} catch (JSONException e) {
						}		
						
						if (homeTripId.equals(
								STDelegate.getInstance(
										getApplicationContext()).
										getCurrentTripId())) {
							// we have saved data with the right id so we use it
							goToHome(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
						} else {
							// no cached data for this trip so we sent offline msg
							STUtils.displayOfflineMessage(thisActivity);
						}
					}

				}
	    	} 
	    }
	};
	
	/**
	 * Code 1 rebuilds the screen with a no-message bundle. Any other code loads the "trips" array
	 * from tripsData.txt keyed by email, setting the delegate's trips to null on any failure. If
	 * cached trips are non-empty, the screen is rebuilt with them; otherwise the can't-connect
	 * message is shown.
	 */
	private Handler tripsHandler = new Handler() { 
	    public void handleMessage(Message msg) {
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
			if (msg.what == 1) {
				Bundle bundle = new Bundle();
				bundle.putInt("passedMessage", STConstants.PASS_NO_MESSAGE);
				goToTrips(bundle);
			
			} else {
				JSONArray trips = null;
				
				// try to load from our cached (offline) trips	
				
				try {
					JSONObject object = STUtils.getFromFile("tripsData.txt", STDelegate.getInstance(getApplicationContext()).getEmail(), thisActivity);
					trips = object.getJSONArray("trips");
					STDelegate.getInstance(getApplicationContext()).setTripsJSON(trips);
				} catch (Exception e) {
					STDelegate.getInstance(getApplicationContext()).setTripsJSON(null);
				}

				
				if ( (myDelegate.getTripsJSON() != null) && (myDelegate.getTripsJSON().length() != 0)) {
					Bundle bundle = new Bundle();
					bundle.putInt("passedMessage", STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
					goToTrips(bundle);
					
				} else {
					displayCantConnect();
				}
				
			}

	    }
	};
	
	/**
	 * Merges device accounts whose type starts with "com.google" into the delegate's list, keeping
	 * entries already there and skipping duplicate names; an account with a null type is ignored.
	 */
	private void getAndSetAccounts() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		List<String> stAccounts = myDelegate.getAccounts();
		if (stAccounts==null) stAccounts = new ArrayList<String>();
		String possibleEmail;
		for (Account account : accounts) {
			possibleEmail = account.name;
			if (account.type!=null) {

				if (account.type.startsWith("com.google")) {
					if (!stAccounts.contains(possibleEmail)) {
						stAccounts.add(possibleEmail);
					}
					
				}
			}
		}
		myDelegate.setAccounts(stAccounts);
	}

	public void displayCantConnect() {
		STUtils.displayCantConnectMessage(this);
	}
	
	public void displayCantConnectSavedData() {
		STUtils.displayCantConnectSavedDataMessage(this);
	}


	
	//==========================================================================================
	// Instantiate the options menu.
	//==========================================================================================
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (mode == 2 ) {
			inflater.inflate(R.menu.notrip_menu, menu);
		} else if (mode == 1 ) {
			inflater.inflate(R.menu.notrip_menu, menu);
		} else if (mode == 0 ) {	
			inflater.inflate(R.menu.splash_menu, menu);		
		}
		return true;
	}


	/**
	 * Returns CLOSE_APP to the caller, so each activity started for a result can pass the close
	 * request down the stack.
	 */
	public void closeApp() {
		setResult(STConstants.CLOSE_APP,new Intent());
		finish();
	}
	public void backToStart() {
	}
	public void backToStartOpenLogIn() {				
		Intent newFormIntent = new Intent(this, STSignin.class);
		startActivityForResult(newFormIntent, 201);	
	}
	public void backToStartOpenMore() {		
		Intent newFormIntent = new Intent(this, STMoreMenu.class);
		startActivityForResult(newFormIntent, 201);	
	}
	public void backToStartOpenTripHome() {	
		
		this.choseLastTrip();
	}
	public void backToStartOpenItinerary() {		
	}
	
	/**
	 * Branches only on resultCode and ignores requestCode. CLOSE_APP passes the close on and
	 * finishes, and the other known codes reopen a screen or the last trip.
	 * callSuperOnActivityResult still runs for every code, including after finish.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (resultCode) { 
			case STConstants.CLOSE_APP : {
				setResult(STConstants.CLOSE_APP,new Intent());
				finish();
				break;
			} 
			case STConstants.BACK_TO_START_OPEN_MORE : {
				Intent newFormIntent = new Intent(this, STMoreMenu.class);
				startActivityForResult(newFormIntent, 201);	
				break;
			}
			case STConstants.BACK_TO_START_OPEN_LOGIN : {
				Intent newFormIntent = new Intent(this, STSignin.class);
				startActivityForResult(newFormIntent, 201);	
				break;
			}
			case STConstants.BACK_TO_START_OPEN_TRIP_HOME : {
				this.backToStartOpenTripHome();
				break;
			}
		}
	    callSuperOnActivityResult(requestCode,resultCode,data);
	}
	
}
