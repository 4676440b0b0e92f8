package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that copies stored preferences and cached files into the shared STDelegate, then
 * opens STStart (or STSettings) after a delay. When online with both an email and a uuid stored,
 * it fetches trips first and waits for them.
 */
public class STSplash extends STScreen {
	
	private String email;
	private String uuid;
	
	/* Identifies this class for logging */
	private static final String TAG = "STSplash";
	
	private STDelegate myDelegate;
	
	Bundle passedBundle;
	
	/* Delayed screen change that has not yet navigated, if any */
	private ChangeScreenTask pendingTask;
	
	/* Set once the splash is destroyed, so late fetch results start nothing */
	private boolean destroyed;
	
    /**
     * Created with the activity on the main thread, so handleMessage runs there. Any message from
     * STTripsGetter counts as "fetch finished"; its contents are ignored and the screen changes
     * 2000 ms later.
     */
    private Handler handler = new Handler() {
    	 @Override
         public void handleMessage(Message msg) {
    		 // trips fetch finished so navigate to start screen
    		 if (destroyed) {
    			 return;
    		 }
    		 cancelPendingTask();
    		 ChangeScreenTask changeScreenTask = new ChangeScreenTask();
    		 changeScreenTask.setParent(STSplash.this, 2000);
    		 pendingTask = changeScreenTask;
    		 changeScreenTask.start();
         }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());

		setContentView(R.layout.stsplash);
		
		try {
			String brandString = getString(R.string.brand);
			// A non-numeric brand string falls back to brand 1; the sub-brand below falls back to
			// 0.
			int brand = new Integer(brandString).intValue();
			myDelegate.setBrand(brand);
		} catch (NumberFormatException e) {
			myDelegate.setBrand(1);
		}
		
		try {
			String subBrandString = getString(R.string.subbrand);
			int subBrand = new Integer(subBrandString).intValue();
			myDelegate.setSubBrand(subBrand);
		} catch (NumberFormatException e) {
			myDelegate.setSubBrand(0);
		}
		
		// get offline status form shared preferences
		String offline = STUtils.getStringPreference("ST_WORK_OFFLINE", this);
		// Only the exact string "true" sets the flag, and nothing here sets it back to false.
		if (offline != null && offline.equals("true")) {
			myDelegate.setWorkOffline(true);
		}
		
		String noGPS = STUtils.getStringPreference("ST_NO_GPS", this);
		if (noGPS != null && noGPS.equals("true")) {
			myDelegate.setNoGPS(true);
		}
		
		/* get uuid (if exists) from shared prefs into delegate */
		uuid = STUtils.getSecureStringPreference("ST_UUID", this);
		
		if (uuid != null) {
			myDelegate.setUuid(uuid);
			STUtils.debug(TAG, uuid);
		} else {
			STUtils.error(TAG, "no uuid");
		}
		
		// get details of the user (if any exist)
		/* get user email (if exists) from shared preferences */
		email = STUtils.getSecureStringPreference("ST_USER_EMAIL", this);
	    
	    /* check if someone is logged in already */
	    if (email != null) {
	    	myDelegate.setEmail(email);
	    }
		STUtils.debug(TAG, "email got from preferences as " + email);
	    
	    /* see if a mainMember logged in */
	    String memberIdString = STUtils.getSecureStringPreference("ST_MEMBER_ID", this);
	    
	    /* pick up the member id if logged in */
	    if (memberIdString != null) {
	    	myDelegate.setMemberIdString(memberIdString);
	    }
	    
	    /* get current trip data if exists */
	    String currentTripId = STUtils.getStringPreference("ST_CURRENT_TRIP_ID", this);
	    
	    // An empty trip id makes the home file key end in "_" instead of the text "null".
	    if (currentTripId != null) {
	    	myDelegate.setCurrentTripId(currentTripId);
	    } else {
	    	currentTripId = "";
	    }
	    
	    // get from and to currency
	    String fromCurrency = STUtils.getStringPreference("ST_FROM_CURRENCY", this);
	    
	    if (fromCurrency != null) {
	    	myDelegate.setFromCurrency(fromCurrency);
	    }
	    
	    String toCurrency = STUtils.getStringPreference("ST_TO_CURRENCY", this);
	    
	    if (toCurrency != null) {
	    	myDelegate.setToCurrency(toCurrency);
	    }
	    
	    // get Facebook access token
	    String facebookToken = STUtils.getStringPreference("ST_FACEBOOK_TOKEN_" + myDelegate.getMemberIdString(), this);

	    if (facebookToken != null) {
	    	myDelegate.setFacebookAccessToken(facebookToken);
	    }
	    
	    // get Facebook userId
	    String facebookUserId = STUtils.getStringPreference("ST_FACEBOOK_USER_ID_" + myDelegate.getMemberIdString(), this);

	    if (facebookUserId != null) {
	    	myDelegate.setFacebookUserId(facebookUserId);
	    }
	    
	    // get the membersJSON data
	    JSONObject membersJSON = STUtils.getFromFile("memberData.txt", email, this);
	    
	    if (membersJSON != null) {
	    	myDelegate.setMemberJSON(membersJSON);
	    }
	    
	    // get the tripsJSON data
	    JSONObject tripsJSON = STUtils.getFromFile("tripsData.txt", email, this);
	    
	    if (tripsJSON != null) {
	    	try {
				// A missing "trips" key throws and leaves the trips unset, so the start screen
				// fetches them instead.
				JSONArray splashTripsJSON = (JSONArray) tripsJSON.get("trips");
		    	if (splashTripsJSON != null) {
		    		myDelegate.setTripsJSON(splashTripsJSON);
		    	}
			} catch (JSONException e1) {
				//Bad tripsJSON seems to be saved in file so just don't initialise and the main start screen will fetch it
			}
	    }
	    
	    // get the home JSON
	    JSONObject homeJSON = STUtils.getFromFile("homeData.txt", myDelegate.getEmail() + "_" + currentTripId, this);
	    
	    // load into delegate if exists
	    if (homeJSON != null) {
	    	myDelegate.setHomeJSON(homeJSON, this);
	    }
	    
	    /* get device name and model if possible */
	    String newString;
	    // If DEVICE or MODEL is null, the device is left unset; only an exception sets it to
	    // "unknown".
	    try {
	        newString= android.os.Build.DEVICE;
	        STUtils.debug(TAG, newString);
	        newString= android.os.Build.MODEL;
	        STUtils.debug(TAG, newString);
	        if (newString != null && android.os.Build.DEVICE != null) {
	        	myDelegate.setDevice(android.os.Build.DEVICE + " " + android.os.Build.MODEL);
	        }
	    } catch (Exception ex) {
	    	myDelegate.setDevice("unknown");
	    }
	    
	    // Kept for ChangeScreenTask, which forwards these extras to the next screen.
	    passedBundle = getIntent().getExtras();

		// This 3000 ms delay applies only when no trips fetch happens.
		goToStart(3000L);
	}
	
	@Override
	public void onRestart() {
	    // Coming back to the splash shows its Home/Exit menu straight away.
	    openOptionsMenu();
	    super.onRestart();
	}
	
	private void cancelPendingTask() {
		if (pendingTask != null) {
			pendingTask.cancel();
			pendingTask = null;
		}
	}
	
	private void goToStart(long delay) {
		cancelPendingTask();
		// Offline, or missing an email or uuid, skips the fetch because it needs a logged-in user.
		if (myDelegate.isWorkOffline() || email == null || uuid == null) {  // if working offline or not logged in skip trips fetch and connect splash to start screen
			/* start start screen after the given delay */
			ChangeScreenTask changeScreenTask = new ChangeScreenTask();
			changeScreenTask.setParent(STSplash.this, delay);
			pendingTask = changeScreenTask;
			changeScreenTask.start();
		}  else {  // otherwise fetch the trips for the user ...
			STTripsGetter ct = new STTripsGetter(STSplash.this, handler, getApplicationContext(), null, null, true, "-1");
			
			ct.start();
		}
	}
	
	/**
	 * Called when the activity is finished.
	 */
	@Override
	protected void onDestroy() {
		// Deletes private files whose last change is older than DELETE_FILES_AFTER milliseconds.
		// Any exception, including a null file listing, is only logged.
		super.onDestroy();
		destroyed = true;
		cancelPendingTask();
		// let's tidy up any files we don't need any more (files over a month old)
		try {
			File dir = getFilesDir();
			STUtils.debug(TAG, dir.getAbsolutePath());
			File[] files = dir.listFiles();
			Date nowDate = new Date();
			long now = nowDate.getTime();
			// Names are collected first and deleted after the scan, so the array is not changed
			// while being walked.
			ArrayList<String> filesToDelete = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				if (now - files[i].lastModified() > STConstants.DELETE_FILES_AFTER) {
					STUtils.debug(TAG, "last modified = " + files[i].lastModified());
					STUtils.debug(TAG, "now = " + now);
					STUtils.debug(TAG, "now - last modified = " + (now - files[i].lastModified()));
					STUtils.debug(TAG, "STConstants.DELETE_FILES_AFTER = " + STConstants.DELETE_FILES_AFTER);

					// delete all files over one month old
					filesToDelete.add(files[i].getName());
				}
			}
			for (String f : filesToDelete) {
				// deleteFile takes a name relative to the files directory, which is why names
				// rather than paths are stored.
				if (deleteFile(f)) {
					STUtils.debug(TAG, "deleted " + f);
				} else {
					STUtils.debug(TAG, "failed to delete " + f);
				}
			}
			if (STConstants.debugMode) {
				files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					STUtils.debug(TAG, "still contains " + files[i].getName());
				}
			}
		} catch (Exception e) {
			STUtils.error(TAG, e.toString());
		}
	}
	
	/**
	 * Adds the options menu if this is the context
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.splash_menu, menu1);
		return true;
	}
	
	/** 
	 * Handles item selections for home
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Home reruns goToStart with a 10 ms delay, including a fresh trips fetch when logged in.
		if (item.getItemId() == R.id.menuHome) {  // Home selected
			// just go to start screen
			goToStart(10L);
		} else if (item.getItemId() == R.id.menuExit) {
			STMenuController.exitSelected(this, this);
		}
		
		return true;
	}

	@Override
	public void closeApp() {
	   	setResult(STConstants.CLOSE_APP, new Intent());
		   	finish();
	}
	
	@Override
	public void backToStart() {
		//NOT USED HERE 
	}
	
	@Override
	public void backToStartOpenLogIn() {
		//NOT USED HERE
	}
	   

	/* this is what is returned by the various activities that can be started here */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code; every screen started here uses
		// request code 201.
		switch (resultCode) { 
			case STConstants.CLOSE_APP:
				// 901 is the code closeApp sets, so passing it up closes each screen in turn.
				setResult(STConstants.CLOSE_APP, new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_LOGIN:
				/* open the sign in screen */
			Intent loginIntent = new Intent(this, STSignin.class);
			startActivityForResult(loginIntent, 201);
			break;
		case STConstants.BACK_TO_START_OPEN_MORE:
			/* jump into sign in screen straight away but show a message saying only sign in allowed */
			Intent newIntent = new Intent(this, STStart.class);
			Bundle bundle = new Bundle();
			bundle.putInt("passedMessage", STConstants.PASS_OPEN_TRIPS);
        	newIntent.putExtras(bundle);
        	startActivityForResult(newIntent, 201);
        	break;
		default:
				break;
		}
		// Runs for every result code, after the cases above.
		callSuperOnActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Waits off the main thread, then starts the next screen. An interrupt alone only cuts the
	 * wait short; a cancelled task does not navigate.
	 */
	private class ChangeScreenTask extends Thread {
		
	    private Activity parent;
	    private long delay;
	    private boolean cancelled;
	    
	    public synchronized void cancel() {
	        cancelled = true;
	        interrupt();
	    }
	    
	    public void setParent(Activity activity, long delay) {
	        this.parent = activity;
	        this.delay = delay;
	    }
	    
		@Override
		public void run() {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			
			synchronized (this) {
				if (cancelled) {
					return;
				}
			}
			
			/* Screen to open, if one was passed in the bundle */
			String goToScreen = null;
			
			if (passedBundle != null) {
				/* Get the screen if it was passed */
				goToScreen = passedBundle.getString("gotoscreen");
			}
			
			// Only "STSettings" is recognised; any other or absent value opens STStart.
			// passedBundle is non-null here because goToScreen came from it.
			if (goToScreen != null && goToScreen.equals("STSettings")) {
				Intent startIntent = new Intent(parent, STSettings.class);
				startIntent.putExtras(passedBundle);
			    startActivityForResult(startIntent, 201);
			} else {
				Intent startIntent = new Intent(parent, STStart.class);
				
				if (passedBundle != null) {
					/* Pass on the extras if they were passed */
					startIntent.putExtras(passedBundle);
				}
				
			    startActivityForResult(startIntent, 201);
			}
		}
	}

	
}
