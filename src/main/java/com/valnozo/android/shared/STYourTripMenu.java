/*
 * Shows the trip menu: a list of rows built once in onCreate, each row paired by index with a
 * UserChoice whose type selects a click handler. Rows that need server data show the progress bar
 * and start a getter with one of the Handler fields. That handler hides the bar and uses msg.what
 * to open the next screen, fall back to data saved on the device under the user's email and trip
 * id, or show a can't-connect or offline message. Every screen is opened with request code 201,
 * and onActivityResult passes navigation result codes back up by finishing this screen.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class STYourTripMenu extends STScreen {
	
	private static final String TAG = STYourTripMenu.class.getSimpleName();
	private STDelegate myDelegate;
	private STListView myListView;	
	/**
	 * Row data for the SimpleAdapter; each map holds one "text1" title, and index i here must
	 * describe the same row as index i of choices.
	 */
	private ArrayList<HashMap<String, String>> list;
	private SimpleAdapter adapter;  
	/**
	 * Row layout handed to the SimpleAdapter; it must contain the R.id.titleText view that "text1"
	 * is bound to.
	 */
	private int resID;
	
	/**
	 * Parallel to list: the click listener looks up choices.get(position), so populateList appends
	 * to both in the same order.
	 */
	private ArrayList<UserChoice> choices;
	
	
	// handler for the community questions calls
	private Handler cqHandler = new Handler() {
	      // Every code hides the progress bar; 1 opens the community questions screen, 3 shows the
	      // can't-connect message, and any other code only hides the bar.
	      public void handleMessage(Message msg) {
	    	  progressBar.setVisibility(View.INVISIBLE);
			  if (msg.what == 1) {
				  goToSTCommunityQuestionsGenericView();				
			  } else if (msg.what == 3) {
				  STUtils.displayCantConnectMessage(STYourTripMenu.this);
			  }
	    	  
	      }
	};

	// handler for the facebook calls
	private Handler facebookHandler = new Handler(){			
		// Codes 2 and 4 show the can't-connect and offline messages, 7 opens Facebook connect, and
		// any code not handled here only hides the bar.
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			if (msg.what == 1 || msg.what == 3) { //successful update or already good
				try{
					goToFacebookWall();
				}
				catch (Exception e){
					
				}
			} else if (msg.what == 2) { 
				STUtils.displayCantConnectMessage(STYourTripMenu.this);
			} else if (msg.what == 4) { //alert that it won't work offline
    			STUtils.displayOfflineMessage(STYourTripMenu.this);
    		} else if (msg.what == 7) { //go to facebook connect 
    			goToFacebookConnect();
    		}		
		}
	};
	
	//handler for the flights call
	private Handler flightsHandler = new Handler() {
      public void handleMessage(Message msg) {
    	  progressBar.setVisibility(View.INVISIBLE);
		  // Code 1 opens flights with no alert; every other code first reloads flightsData.txt for
		  // the "<email>_<tripId>" key, and codes other than 2, 3 and 4 stop after that reload
		  // without opening anything.
		  if (msg.what == 1) {
			  goToFlights(STConstants.PASS_NO_MESSAGE); // 401 book fresh flight data
		  } else {
			  //get the saved data from local device memory to put in STDelegate
			  JSONObject flightsJO = STUtils.getFromFile("flightsData.txt",  
					myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STYourTripMenu.this);
			  
			  // Both branches store whatever was read, so a missing file clears any flights JSON
			  // left in the delegate and the checks below then see null.
			  if (flightsJO != null) {
				  myDelegate.setFlightsJSON(flightsJO);
			  } else {
				  myDelegate.setFlightsJSON(null);
			  }

			  if (msg.what == 2 || msg.what == 3) { //if we couldn't update but have saved data, go to the flights
				  // With nothing saved, for example no flightsData.txt for this user and trip,
				  // codes 2 and 3 show the can't-connect message instead of opening flights.
				  if (myDelegate.getFlightsJSON() == null) {
					  STUtils.displayCantConnectMessage(STYourTripMenu.this);
				  } else {
					  goToFlights(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE); // book stored flight data
				  }
			  } else if (msg.what == 4) {
				  if (myDelegate.getFlightsJSON() != null) {
					  goToFlights(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE); // book stored flight data - offline
				  } else {
    				  STUtils.displayOfflineMessage(STYourTripMenu.this);
    			  }				  
			  }
		  }
	  }
	};
	
	// handler for the airport call
	private Handler airportHandler = new Handler() {
      public void handleMessage(Message msg) {
    	  progressBar.setVisibility(View.INVISIBLE);
		  if (msg.what == 1) {
			  goToAirport();
		  } else if (msg.what == 2 || msg.what == 3) { //couldn't update the airport data
			  STUtils.displayCantConnectMessage(STYourTripMenu.this);
		  } else if (msg.what == 4) {
			  STUtils.displayOfflineMessage(STYourTripMenu.this);
		  }				  		  
	  }
	};
	
	//handler for the weather call
	private Handler weatherHandler = new Handler() {
      public void handleMessage(Message msg) {
    	  progressBar.setVisibility(View.INVISIBLE);
		  // Same routing as flightsHandler: 1 opens fresh weather, 2 or 3 and 4 fall back to
		  // weatherData.txt, other codes only hide the bar and reload.
		  if (msg.what == 1) {
			  goToWeather(STConstants.PASS_NO_MESSAGE); // book fresh weather data
		  } else {
			  //get the saved data from local device memory to put in STDelegate
			  JSONObject previousSavedObject = null;
			  
			  try {
				  	previousSavedObject = STUtils.getFromFile("weatherData.txt",  
						myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STYourTripMenu.this);
			  } catch (Exception e) {
				  
			  }
			  
			  // Unlike the flights branch, a missing file leaves any weather JSON already in the
			  // delegate in place, so the checks below can still find older data.
			  if (previousSavedObject != null) {
				  myDelegate.setWeatherJSON(previousSavedObject);
			  }
				  
			  if (msg.what == 2 || msg.what == 3) { //if we couldn't update but have saved data, go to the weather
				  if (myDelegate.getWeatherJSON() == null) {
					  STUtils.displayCantConnectMessage(STYourTripMenu.this);
				  } else {
					  goToWeather(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE); // book stored weather data
				  }
			  } else if (msg.what == 4) {
				  if (myDelegate.getWeatherJSON() != null) {
					  goToWeather(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE); // book stored weather data - offline
				  } else {
    				  STUtils.displayOfflineMessage(STYourTripMenu.this);
    			  }				  
			  }
		  }
	  }
	};
	
	//handler for the destination guide call
	private Handler destGuideHandler = new Handler() {
	      public void handleMessage(Message msg) {
	    	  progressBar.setVisibility(View.INVISIBLE);
			  // Codes 1 and 3 open the guide with msg.what itself as passedAlert, not one of the
			  // PASS_ constants the other screens receive.
			  if (msg.what == 1 || msg.what == 3) {
				  goToDestGuide(msg.what);
			  } else {
				  //try to pull the previously saved data to put in STDelegate
				  JSONObject previousSavedObject = null;
				  
				  try {
					  	previousSavedObject = STUtils.getFromFile("poisData.txt",  
							myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STYourTripMenu.this);
				  } catch (Exception e) {
					  
				  }

	    		  // The alert is shown before the saved data is examined, so with saved POIs the
	    		  // user sees the message and the guide opens as well.
	    		  if (msg.what == 2) {
	    			  STUtils.displayCantConnectSavedDataMessage(STYourTripMenu.this);
	    		  } else if (msg.what == 4) {
	    			  STUtils.displayOfflineMessage(STYourTripMenu.this);
	    		  }
					
				  if (previousSavedObject != null) {
					  try {
						  // If the saved object has no "pois" array, getJSONArray throws, the
						  // catch absorbs it and no screen opens after the alert.
						  myDelegate.setPoisJSON(previousSavedObject.getJSONArray("pois")); //pull out the array of POIs here
						  goToDestGuide(msg.what);
					  } catch (Exception e) {
						  
					  }
				  }
			  }
		  }
		};
		
	//handler for the itinerary call
	private Handler itineraryHandler = new Handler() {
	      public void handleMessage(Message msg) {
	    	  progressBar.setVisibility(View.INVISIBLE);
	    	  // Code 3 counts as fresh data here, whereas the flights handler treats 3 like 2 and
	    	  // falls back to saved data.
	    	  if (msg.what == 1 || msg.what == 3) {
				  goToItinerary(STConstants.PASS_NO_MESSAGE); // 401 book fresh itinerary data
			  } else {
				  //try to pull the previously saved data to put in STDelegate
				  JSONObject previousSavedObject = null;
				  
				  try {
					  	previousSavedObject = STUtils.getFromFile("itineraryData.txt",  
							myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STYourTripMenu.this);
				  } catch (Exception e) {
					  
				  }
				  
				  boolean haveSavedData = false; 
				  // Saved data counts only when the file exists and holds a "dates" array; that
				  // array, not the whole object, goes into the delegate.
				  if (previousSavedObject != null && STUtils.getArrayFromJSON(previousSavedObject, "dates") != null) {
						  myDelegate.setItineraryJSON(STUtils.getArrayFromJSON(previousSavedObject, "dates"));
						  haveSavedData = true;						  					  
				  }
				  
				  if (msg.what == 2) {
					  if (haveSavedData) {
						 goToItinerary(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
					  } else {
						  STUtils.displayCantConnectMessage(STYourTripMenu.this);
					  }
				  } else if (msg.what == 4) {
					  if (haveSavedData) {
						 goToItinerary(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
					  } else {
						  STUtils.displayOfflineMessage(STYourTripMenu.this);	
					  }
				  }
			  }
		  }
		};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Shared delegate instance holding the user, trip, theme and fetched JSON that the
		// handlers read and write.
		myDelegate = STDelegate.getInstance(getApplicationContext());
		// Must exist before populateList runs, since that method appends to it.
		choices = new ArrayList<UserChoice>();
        
		setContentView(R.layout.styourtripmenu);
		
		myListView = (STListView) findViewById(R.id.stYourTripMenuListView);
    	myListView.setSelector(R.drawable.list_selector);
    	myListView.setResizeToFullHeight(false);
    	
    	STTheme currentTheme = myDelegate.getCurrentTheme();
    	if (currentTheme != null) {
    		myListView.setTheme(currentTheme, true);
    		
    		// All three theme views are set inside one try, so if any lookup or cast fails the
    		// remaining steps are skipped and the layout defaults stay.
    		try {
    			//top title bar color
    			TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
    			topBar.setBackgroundColor(currentTheme.getNavBarColor());
    			
    			//image
    			ImageView stella = (ImageView)findViewById(R.id.header_IV);
    			stella.setVisibility(currentTheme.getStellaVisibility());
    			
    			//my main layout element
    			LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
    			wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
    			
    		} catch (Exception e) {
    			
    		}
    	} else {
    		// Without a theme the header image is always made visible.
    		ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
    	}
		
		progressBar = (ProgressBar)findViewById(R.id.stYourTripMenuProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE); //won't show initially
		
		resID = R.layout.list_row_noicon_1line_menu;
		// Fills list and choices together; it has to run before the adapter is built because the
		// adapter takes list.
		populateList(myDelegate.isWorkOffline());
		
		STUtils.debug(TAG, "list length = " + list.size());
		
		// Maps each row's "text1" value into the titleText view of the row layout.
		adapter = new SimpleAdapter(this, list, resID, new String[] { "text1" }, new int[] { R.id.titleText });
        
		myListView.setAdapter(adapter);
        
        // Create a click listener for the menu items as an anonymous class.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes choices directly, which holds because the adapter shows list and
            // both were filled row for row; for example with no events URL position 3 is
            // ITINERARY, with one it is EVENTS.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Do something in response to the click
            	UserChoice choice = choices.get(position);
            	
            	if (choice != null) {
            		if (choice.getType() == UserChoiceType.FLIGHT) {
            			handleButtonClickFlight();
            		} else if (choice.getType() == UserChoiceType.AIRPORT) {
            			handleButtonClickAirport();
            		} else if (choice.getType() == UserChoiceType.TRAVEL_GUIDE) {
            			handleButtonClickDestination();
            		} else if (choice.getType() == UserChoiceType.EVENTS) {
            			handleButtonClickEvents();
            		} else if (choice.getType() == UserChoiceType.ITINERARY) {
            			handleButtonClickItinerary();
            		} else if (choice.getType() == UserChoiceType.WEATHER) {
            			handleButtonClickWeather();
            		} else if (choice.getType() == UserChoiceType.PARKING) {
            			handleButtonClickParking();
            		} else if (choice.getType() == UserChoiceType.PARKING_SPACE) {
            			handleButtonClickParkingSpace();
            		} else if (choice.getType() == UserChoiceType.COMMUNITY) {
            			handleButtonClickCQ();
            		} else if (choice.getType() == UserChoiceType.FACEBOOK) {
            			handleButtonClickFacebook();
            		}
            	}
            }       
        });
	}
	
	/**
	 * The progress bar stays visible until flightsHandler receives a message from the getter.
	 */
	private void handleButtonClickFlight() {
		//begin progress bar 
		progressBar.setVisibility(View.VISIBLE);
		
		// call the flights stuff
		STFlightsGetter flightsGetter = new STFlightsGetter(this, flightsHandler, getApplicationContext(), myDelegate.getCurrentTripId());
		flightsGetter.start();
	}
	
	private void handleButtonClickAirport() {
		//begin progress bar 
		progressBar.setVisibility(View.VISIBLE);
		
		// The airport getter reports to airportHandler; only code 1 leads to the airport list.
		STAirportGetter airportGetter = new STAirportGetter(this, airportHandler, getApplicationContext(), "-1", "", 0, "-1");
		airportGetter.start();
	}
	
	private void handleButtonClickDestination() {
		// Checked before the progress bar is shown, so working offline never starts the
		// destination guide getter.
		if (myDelegate.isWorkOffline()) {
    		STUtils.displayOfflineMessage(this);
    	} else {
			progressBar.setVisibility(View.VISIBLE);
			
			STDestGuideGetter sdgg = new STDestGuideGetter(destGuideHandler, getApplicationContext(), myDelegate.getCurrentTripId(), 0, "", "", -1+"", 1, "", "", null); //default all but the trip id and search type
			sdgg.start();
    	}
	}

	private void handleButtonClickEvents() {
		
		// The Events row exists only when an events URL was present during populateList; offline
		// use shows the message instead of opening the viewer.
		if (myDelegate.isWorkOffline()) {
    		STUtils.displayOfflineMessage(this);
    	} else {
	    	Intent newIntent = new Intent(this, STUrlViewer.class);
			Bundle bundle=new Bundle();			
			bundle.putString("url", myDelegate.getEventsURL());
			newIntent.putExtras(bundle);
			
			startActivityForResult(newIntent, 201);			
    	}
	}
	
	private void handleButtonClickItinerary() {
		progressBar.setVisibility(View.VISIBLE);
		// Result goes to itineraryHandler, which may fall back to itineraryData.txt.
		STItineraryGetter sig = new STItineraryGetter(this, itineraryHandler, getApplicationContext(), myDelegate.getCurrentTripId(), -1L, null, null);
		sig.start();
	}
	
	private void handleButtonClickWeather() {
		progressBar.setVisibility(View.VISIBLE);
		
		// call the weather stuff
		STWeatherGetter swg = new STWeatherGetter(this, weatherHandler, getApplicationContext(), myDelegate.getCurrentTripId());
		swg.start();
	}
	
	private void handleButtonClickParking() {
		// Car location is read from external storage under the same "<email>_<tripId>" key as the
		// other saved data.
		JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", 
				myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
		
		if (locationJSONObject != null) {
			boolean hasLocation = STUtils.getBoolFromJSON(locationJSONObject, "hasLocation", false);
			String photoFile = STUtils.getStringFromJSON(locationJSONObject, "photoFile", "");
			
			// Either a stored location or a non-empty photo file name counts as a saved car
			// position; hasLocation false with photoFile "car.jpg" still opens STCplHasLoc.
			if (hasLocation || (photoFile != null && !photoFile.equals(""))) {
				Intent newIntent = new Intent(this, STCplHasLoc.class);		
				startActivityForResult(newIntent, 201);
			} else {
				// No saved position opens STLocation in "store" mode so one can be recorded.
				Intent newIntent = new Intent(this, STLocation.class);
				
				Bundle bundle=new Bundle();				
				bundle.putString("action", "store");
				newIntent.putExtras(bundle);				
				
				startActivityForResult(newIntent, 201);
			}
		} else {
			// A missing or unreadable file is handled the same as a file with no saved position.
			Intent newIntent = new Intent(this, STLocation.class);
			
			Bundle bundle=new Bundle();				
			bundle.putString("action", "store");
			newIntent.putExtras(bundle);				
			
			startActivityForResult(newIntent, 201);
		}
	}
	
	private void handleButtonClickParkingSpace() {
		Intent newIntent = new Intent(this, STParking.class);
		startActivityForResult(newIntent, 201);
	}
	
	private void handleButtonClickCQ() {
		progressBar.setVisibility(View.VISIBLE);
 
		// cqHandler hides the bar and opens the questions screen on code 1.
		STCommunityQuestionsGenericGetter cqgg = new STCommunityQuestionsGenericGetter(this, cqHandler);
		cqgg.start();
	}
	
	private void goToSTCommunityQuestionsGenericView() {
		Intent newIntent = new Intent(this, STCommunityQuestionsGenericView.class);
		startActivityForResult(newIntent, 201);
	}	
	
	private void handleButtonClickFacebook() {
		progressBar.setVisibility(View.VISIBLE);
		// facebookHandler decides between the wall, Facebook connect and an error message.
		STFBGetter fbg = new STFBGetter(this,this.facebookHandler);
		fbg.start();
	}
	
	private void goToFacebookConnect() {
		// Returning from this screen with BACK_FROM_FACEBOOK_CONNECT_SUCCESS leads to the success
		// dialog in onActivityResult.
		Intent newIntent = new Intent(this, STFBConnectViewController.class);
		startActivityForResult(newIntent, 201);
	}
	private void goToFacebookWall(){
		Intent newIntent = new Intent(this, STFBViewControllerFilteredWall.class);
		
		// A failure to start the wall is logged and the menu stays as it is.
		try{
			startActivityForResult(newIntent, 201);
		}
		catch(Exception e){
			STUtils.error(TAG, e.toString());
		}
	}
	
	
	/**
	 * passedAlert tells the next screen which alert to show; callers pass one of the STConstants
	 * PASS_ values.
	 */
	private void goToFlights(int message) {
		try {
			Intent newIntent = new Intent(this, STFlights.class);
			
			// pass a message on to the next screen
			Bundle bundle=new Bundle();				
			bundle.putInt("passedAlert", message);
			newIntent.putExtras(bundle);
			
			startActivityForResult(newIntent, 201);		
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading airport list class", e);
		}
	}
	
	/**
	 * Failures to start the screen are logged instead of propagating out of the handler.
	 */
	private void goToAirport() {
		try {
			Intent newIntent = new Intent(this, STAirportList.class);			
			startActivityForResult(newIntent, 201);		
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading airport list class", e);
		}
	}
	
	private void goToWeather(int message) {
		try {
			Intent newIntent = new Intent(this, STWeather.class);
			
			// pass a message on to the next screen
			Bundle bundle=new Bundle();				
			bundle.putInt("passedAlert", message);
			newIntent.putExtras(bundle);		
			
			startActivityForResult(newIntent, 201);		
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading weather class", e);
		}
	}
	
	/**
	 * Unlike goToFlights and goToWeather, callers pass the raw handler code here as passedAlert.
	 */
	private void goToDestGuide(int message) {
		
		try {
			Intent newIntent = new Intent(this, STDestGuideHome.class);

			
			// pass a message on to the next screen
			Bundle bundle=new Bundle();				
			bundle.putInt("passedAlert", message);
			newIntent.putExtras(bundle);		
			
			startActivityForResult(newIntent, 201);		
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading STDestGuideHome class", e);
		}
	}
	
	/**
	 * Called with PASS_NO_MESSAGE for fresh data or a saved-data PASS_ value after the fallback.
	 */
	private void goToItinerary(int message) {
		try {
			Intent newIntent = new Intent(this, STItineraryHome.class);
			
			// pass a message on to the next screen
			Bundle bundle=new Bundle();				
			bundle.putInt("passedAlert", message);
			newIntent.putExtras(bundle);		
			
			startActivityForResult(newIntent, 201);		
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading STItineraryHome class", e);
		}
	}
	
	private void populateList(boolean offline) {
		// list is replaced but choices is only appended to, so the two stay aligned only when this
		// runs once on a fresh choices list.
		list = new ArrayList<HashMap<String, String>>();
    	
    	HashMap<String, String> temp1 = new HashMap<String, String>();
        temp1.put("text1", getString(R.string.menu_flights)); 
        list.add(temp1);
        choices.add(new UserChoice(UserChoiceType.FLIGHT, -1L));
    	
        HashMap<String, String> temp2 = new HashMap<String, String>();
        temp2.put("text1",  getString(R.string.menu_airport)); 
        list.add(temp2);
        choices.add(new UserChoice(UserChoiceType.AIRPORT, -1L));
        
        HashMap<String, String> temp3 = new HashMap<String, String>();
        temp3.put("text1",  getString(R.string.menu_travel_guide)); 
        list.add(temp3);
        choices.add(new UserChoice(UserChoiceType.TRAVEL_GUIDE, -1L));
        
        // Optional row: when there is no events URL every later row moves up one position.
        if (myDelegate.getEventsURL() != null) {
        	HashMap<String, String> temp4 = new HashMap<String, String>();
        	temp4.put("text1",  getString(R.string.menu_events_guide)); 
        	list.add(temp4);
        	choices.add(new UserChoice(UserChoiceType.EVENTS, -1L));
        }
        
        HashMap<String, String> temp5 = new HashMap<String, String>();
        temp5.put("text1",  getString(R.string.menu_itinerary)); 
        list.add(temp5);
        choices.add(new UserChoice(UserChoiceType.ITINERARY, -1L));
        
        HashMap<String, String> temp6 = new HashMap<String, String>();
        temp6.put("text1",  getString(R.string.menu_weather)); 
        list.add(temp6);
        choices.add(new UserChoice(UserChoiceType.WEATHER, -1L));
                
        HashMap<String, String> temp7 = new HashMap<String, String>();
        temp7.put("text1",  getString(R.string.title_Car_park_locator)); 
        list.add(temp7);
        choices.add(new UserChoice(UserChoiceType.PARKING, -1L));
                
        HashMap<String, String> temp10 = new HashMap<String, String>();
        temp10.put("text1",  getString(R.string.menu_parking)); 
        list.add(temp10);
        choices.add(new UserChoice(UserChoiceType.PARKING_SPACE, -1L));
                
        //the options that depend on whether CQs and Facebook are enabled
        if (getString(R.string.showCommunityQuestions).equals("true")) {
        	HashMap<String, String> temp8 = new HashMap<String, String>();
        	temp8.put("text1", getString(R.string.menu_Community_questions)); 
        	list.add(temp8);
        	choices.add(new UserChoice(UserChoiceType.COMMUNITY, -1L));
        }
        
        // Both feature flags are string resources compared to the exact text "true"; any other
        // value, such as "True", leaves the row out.
        if (getString(R.string.showFacebook).equals("true")) {
			HashMap<String, String> temp9 = new HashMap<String, String>();
			temp9.put("text1", getString(R.string.menu_facebook));
        	list.add(temp9);
        	choices.add(new UserChoice(UserChoiceType.FACEBOOK, -1L));
        }        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	// The full menu needs both an active trip and a non-null trip id; otherwise the no-trip
    	// menu is inflated.
    	if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
    		inflater.inflate(R.menu.main_menu, menu);    		
    	} else {
    		inflater.inflate(R.menu.notrip_menu, menu);   		
    	}
		
    	return true;
	}
    
    
    //handle the results from starting an activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches only on resultCode; every screen here is started with request code 201, so
		// requestCode is not checked.
		switch(resultCode) {		
			// Each navigation code is set as this screen's own result before finishing, so the
			// code travels up through every screen in the chain until one acts on it.
			case STConstants.CLOSE_APP:
			    // Only CLOSE_APP passes an empty Intent along with the code; the other cases set
			    // the code alone.
			    setResult(STConstants.CLOSE_APP, new Intent());
			    finish();
			    break;
			case STConstants.BACK_TO_START:
				setResult(STConstants.BACK_TO_START);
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
			case STConstants.BACK_FROM_FACEBOOK_CONNECT_SUCCESS:      
		    	// After a successful Facebook connect the menu stays open and shows a success
		    	// dialog.
		    	AlertDialog.Builder adb=new AlertDialog.Builder(this);
		    	adb.setTitle(getString(R.string.subtitle_Success));
		    	adb.setMessage(getString(R.string.alert_Facebook_connect_success));
		    	adb.setPositiveButton(getString(R.string.button_OK), okClickListener);
		    	adb.show();	
		    	break;
			default:
				break;
	    }
	    
	    // Runs for every result code, including those that already called finish.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	// this OnClickListener is for a click on the "OK" button
    private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		// OK restarts the Facebook fetch, so after connecting facebookHandler can go on to open
		// the wall.
		public void onClick(DialogInterface dialog,int which) {
			handleButtonClickFacebook();
		}
    };

}
