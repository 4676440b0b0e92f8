/*
 * Shows the alternate flights held in the shared STDelegate store as a list with four text lines
 * per row, plus a "more" button when the data says more results exist. onCreate reads the stored
 * JSON object, finds the views and then fills them. After that it shows a saved-data alert if the
 * launching intent passed one. Pressing "more" runs an STAlternateFlightsGetter thread with more
 * set to true, and its result comes back through moreButtonClickHandler. On success, or when saved
 * data can be reused, the screen opens a fresh copy of itself, which reads the store again.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STAlternateFlights extends STScreen {

	private static final String TAG = "STAlternateFlights";
	private Button moreButton;
	private STListView dataListView;
	/**
	 * One map per list row, keyed text1 to text4 to match the adapter's from-array in setTheViews.
	 */
	private ArrayList<HashMap<String,String>> dataList;
	private STDelegate myDelegate;
		
	private JSONObject alternateServicesObject;
	private JSONArray alternateServices;
	/**
	 * Taken from the "more" field; it stays false when the field or the whole object is missing,
	 * and then the button is hidden.
	 */
	private boolean more;
	/**
	 * The screen-level departure airport, appended to the distance text in populateDataList; it is
	 * left empty when the field is missing.
	 */
	private String fromAirport;
	private String toAirport;
	
				
    /**
     * The order matters: getTheData must fill alternateServices and more, and getTheViews must
     * find the views, before setTheViews uses both.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Layout
        setContentView(R.layout.stalternateflights);
                
        // get AlternateServicesObject
        getTheData();
        
        // set the views
        getTheViews();
        
        // populate and add the lists or textfields 
        setTheViews();
        
        //check if we have been passed a special alert
        Bundle extras = getIntent().getExtras();   // get Bundle of extras 
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent; only the two saved-data codes show a
			// dialog, and any other value shows nothing.
			int alert = extras.getInt("passedAlert"); 
			if (alert > -1) {
				if (alert == STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
					STUtils.displayCantConnectSavedDataMessage(this);
				} else if (alert == STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE) {
					STUtils.displayOfflineSavedDataMessage(this);
				}
			}
		}
    }
    
    // get alternate services object
    private void getTheData() {
    	// get instance of global data store (STDelegate)
        myDelegate = STDelegate.getInstance(this.getApplicationContext());  
        // get AlternateFlights object
        alternateServicesObject = myDelegate.getAlternateFlightsObject(); 

        // With no stored object, every field keeps its default (null array, false), so the list
        // gets the single "no results" row.
        if (alternateServicesObject != null) {
			// get service
        	try {
				// A missing key leaves the array null, which populateDataList treats the same as
				// an empty array.
				alternateServices = alternateServicesObject.getJSONArray("alternateServices");
			} catch (JSONException e) {
				alternateServices = null;
				STUtils.error(TAG, "Error getting alternateServices JSONArray");
			}
	         
			try {
				more = alternateServicesObject.getBoolean("more"); 
			} catch (JSONException e) {
				more = false;
				STUtils.error(TAG, "Error getting more");
			}
	         
			try {
				fromAirport = "";
				fromAirport = alternateServicesObject.getString("from");
			} catch (JSONException e) {
				fromAirport = "";
				STUtils.error(TAG, "Error getting fromAirport");
			}
			try {
				toAirport = "";
				toAirport = alternateServicesObject.getString("to");
			} catch (JSONException e) {
				toAirport = "";
				STUtils.error(TAG, "Error getting toAirport");
			}
		} else {
			STUtils.error(TAG, "No alternate flights");
		}
    }
        
    private void getTheViews() {
    	progressBar = (ProgressBar) findViewById(R.id.stProgress);  
    	dataListView = (STListView) findViewById(R.id.stAlternateFlights_LV_DataList);
    	moreButton = (Button) findViewById(R.id.stAlternateFlights_B_More);
    }
    
    private void setTheViews() {
    	progressBar.setIndeterminate(true);
    	progressBar.setVisibility(View.INVISIBLE);   
    	
    	STTheme currentTheme = myDelegate.getCurrentTheme();
    	// This row layout has four text views, filled from text1 to text4.
    	int resourceIdDataListRow = R.layout.list_row_noicon_4line;
    	// Without a theme, the list and background keep the colours from the layout.
    	if (currentTheme != null){
			dataListView.setTheme(currentTheme, true);
			LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
			wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
		}
    	
		try {
			populateDataList();
			// listadapter
			SimpleAdapter dataListAdapter = new SimpleAdapter(this, dataList, resourceIdDataListRow, 
					new String[] {"text1", "text2", "text3", "text4"}, 
					new int[] {R.id.titleText, R.id.detailText, R.id.detailText2, R.id.detailText3});								
			//set dataListView height
			ViewGroup.LayoutParams dataListLayoutParams = STUtils.getLayoutParams(dataListView, dataListAdapter, false);
			dataListView.setLayoutParams(dataListLayoutParams);
			//set the adapter
			dataListView.setAdapter(dataListAdapter);						
			dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{					
				}
			});							
		} catch(Exception e) {
			STUtils.error(TAG, "Error setting dataListView", e);
		}
		
		if (more) {
			moreButton.setVisibility(Button.VISIBLE);
			moreButton.setOnClickListener(new View.OnClickListener() {
	    	 	 	public void onClick(View v) {  
	    		 		moreButtonOnClickListener();
	    	 	 	}
			});
		} else {
			moreButton.setVisibility(Button.GONE);
		}
    }
    
    /**
     * Each field is read in its own try, so a missing key gives an empty string instead of
     * dropping the row; only a failure to get the element itself skips that row.
     */
    private void populateDataList() {
        // populate dataList
        dataList = new ArrayList<HashMap<String,String>>();
        if (alternateServices != null && alternateServices.length() > 0) {
        	for (int i = 0; i < alternateServices.length(); i++) {
        		try {
        			JSONObject theService = alternateServices.getJSONObject(i);
        			
        			String depTime = "";
        			try {depTime = theService.getString("depTime");} 
        			catch (Exception e) {depTime = "";}
        			String to = "";
        			try {to = theService.getString("to");} 
        			catch (Exception e) {to = "";}
        			String distanceFromDeparturePort = "";
        			try {distanceFromDeparturePort = theService.getString("distanceFromDeparturePort");} 
        			catch (Exception e) {distanceFromDeparturePort = "";}
        			String depDate = "";
        			try {depDate = theService.getString("depDateUni");} 
        			catch (Exception e) {depDate = "";}
        			String distanceFromDestinationPort = "";
        			try {distanceFromDestinationPort = theService.getString("distanceFromDestinationPort");} 
        			catch (Exception e) {distanceFromDestinationPort = "";}
        			String carrierContactNos = "";
        			try {carrierContactNos = theService.getString("carrierContactNos");} 
        			catch (Exception e) {carrierContactNos = "";}
        			String carrierUrl = "";
        			try {carrierUrl = theService.getString("carrierUrl");} 
        			catch (Exception e) {carrierUrl = "";}
        			String carrier = "";
        			try {carrier = theService.getString("carrier");} 
        			catch (Exception e) {carrier = "";}
        			String from = "";
        			try {from = theService.getString("from");} 
        			catch (Exception e) {from = "";}
        			String serviceNo = "";
        			try {serviceNo = theService.getString("serviceNo");} 
        			catch (Exception e) {serviceNo = "";}
        			
        			// build the strings
        			// line1
        			StringBuffer line1 = new StringBuffer();
        			// Empty parts are left out; for example serviceNo "A1", depTime "10:30" and no
        			// date give "A1 <text_at> 10:30".
        			if (serviceNo != null && !serviceNo.equals("")) 
	   	   				line1.append(serviceNo);
	   	   			if (depTime != null && !depTime.equals("")) 
	   	   				line1.append(" ").append(getString(R.string.text_at)).append(" ").append(depTime);
	   	   			if (depDate != null && !depDate.equals("")) 
	   	   				line1.append(" ").append(getString(R.string.word_on)).append(" ").append(depDate);
	   	          	// line2
	   	   			StringBuffer line2 = new StringBuffer();
	   	   			if (from != null && !from.equals("")) 
	   	   				line2.append(from);
	   	   			if (to != null && !to.equals("")) 
	   	   				line2.append(" ").append(getString(R.string.text_to)).append(" ").append(to);
	   	          	// line3
	   	   			StringBuffer line3 = new StringBuffer();
	   	   			// A distance of "0" is left out, and the row's from must be non-empty, but the
	   	   			// text names fromAirport; for example "12" gives "12 <miles> <from> " followed
	   	   			// by fromAirport.
	   	   			if (distanceFromDeparturePort != null && !distanceFromDeparturePort.equals("")) {
	   	   				if (!distanceFromDeparturePort.equals("0") && from != null && !from.equals("")) 
	   	   					line3.append(distanceFromDeparturePort).append(" ").append(getString(R.string.abbreviation_miles)).append(" ").append(getString(R.string.text_from)).append(" ").append(fromAirport);
	   	   			}
	   	   			// This part always starts with a space, so when only the destination distance
	   	   			// is present the line begins with a space.
	   	   			if (distanceFromDestinationPort != null && !distanceFromDestinationPort.equals("")) {
	   	   				if (!distanceFromDestinationPort.equals("0") && to != null && !to.equals("")) 
	   	   					line3.append(" ").append(distanceFromDestinationPort).append(" ").append(getString(R.string.abbreviation_miles)).append(" ").append(getString(R.string.text_from)).append(" ").append(toAirport);
	   	   			}
	   	          	// line4
	   	   			StringBuffer line4 = new StringBuffer();
	   	   			// For carrier "C", url "u" and contacts "n" the line is "C u/n"; with no url
	   	   			// it becomes "C /n".
	   	   			if (carrier != null && !carrier.equals("")) {
	   	   				line4.append(carrier);
	   	   				line4.append(" ");
	   	   			}
	   	   			if (carrierUrl != null && !carrierUrl.equals("")) 
	   	   				line4.append(carrierUrl);
	   	   			if (carrierContactNos != null && !carrierContactNos.equals("")) 
	   	   				line4.append("/").append(carrierContactNos);
        			//put it all in the HashMap
        			HashMap<String, String> li = new HashMap<String, String>();
        			li.put("text1", line1.toString());
        			li.put("text2", line2.toString());
        			li.put("text3", line3.toString());
        			li.put("text4", line4.toString());
        			dataList.add(li);
        		} catch (JSONException e) {
        			STUtils.error(TAG, "Error getting alternateService Object " + i, e);
        		}
        	}
        } else { // no alternate services
        	// A placeholder row, so the list is never empty when there is nothing to show.
        	HashMap<String, String> li = new HashMap<String, String>();
        	li.put("text1", getString(R.string.phrase_No_results_found));
        	li.put("text2", "");
			li.put("text3", "");
			li.put("text4", "");
        	dataList.add(li);
        }       
    }
    
	
    // ******************************************************************************************
   	// more button was clicked
    private void moreButtonOnClickListener() {
		// In offline mode no thread runs; code 4 goes straight to the handler, which falls back to
		// the saved file.
		if (myDelegate.isWorkOffline()) {
			moreButtonClickHandler.sendEmptyMessage(4);
		} else {
			//show progress bar
			progressBar.setVisibility(View.VISIBLE);
			// With more set to true, the getter always asks the server, skipping the five-minute
			// file reuse, and does not write the result to the file.
			STAlternateFlightsGetter safg = new STAlternateFlightsGetter(this, this.moreButtonClickHandler, this.getApplicationContext(), myDelegate.getCurrentTripId(), true);
			safg.start();
		}
    }

    // handles the result of the alternate flights request
    private Handler moreButtonClickHandler = new Handler() {
    	// Codes sent by the getter: 1 means data was stored, 2 means no response, 3 means an empty
    	// or unreadable list, and 4 means offline. The handler is built with the activity, so it
    	// runs on that thread and can touch the views.
    	public void handleMessage(Message msg) {
    		progressBar.setVisibility(View.INVISIBLE); 
    		//got it, show the screen
    		if (msg.what == 1 || msg.what == 3) {
    			// For code 3 the getter has already cleared the stored object, so the new screen
    			// shows the "no results" row.
    			showAlternateFlights(STConstants.PASS_NO_MESSAGE);
    		} else {
    			JSONObject previousSavedObject = null;
    			//first try getting previously saved data
    			//get the JSONObject
    			try {
    				// The file name and key (email + "_" + trip id) match what the getter writes
    				// on a first-time fetch.
    				previousSavedObject = STUtils.getFromFile("alternateFlights.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STAlternateFlights.this);
    			} catch (Exception e) {}
    			//we got some - use it
    			if (previousSavedObject != null) {
    				try {
    					//set it in the global place
    					myDelegate.setAlternateFlightsObject(previousSavedObject);
    					// The saved data goes into the store first, so the new screen reads it and
    					// shows the matching saved-data alert from its extras.
    					if (msg.what == 2) {
    						showAlternateFlights(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
    					} else	if (msg.what == 4) {
    						showAlternateFlights(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
    					} 
    				} catch (Exception e) {} 
    			} else {
    				//give an error message based on the error
    				if (msg.what == 2) {
    					// There is no saved data to fall back on, so only a dialog is shown and
    					// the current screen stays as it is.
    					STUtils.displayCantConnectSavedDataMessage(STAlternateFlights.this);
    				} else	if (msg.what == 4) {
    					STUtils.displayOfflineMessage(STAlternateFlights.this);
    				}    
    			}
    		} 
    	}
    };
        
  
    // show the alternate flights screen
    private void showAlternateFlights(int resultMsg) {
       	Intent newIntent;
    	try {
    		// Starts a new instance of this same screen on top of the current one, which stays
    		// beneath it.
    		newIntent = new Intent(STAlternateFlights.this, STAlternateFlights.class);
    		//pass the result information
    		Bundle bundle = new Bundle();
        	// Read back in onCreate of the new instance to pick which alert, if any, to show.
        	bundle.putInt("passedAlert", resultMsg);
        	newIntent.putExtras(bundle);
        	//start STAlternateFlights
        	startActivityForResult(newIntent, 201);
    	} catch (Exception e) {
    		STUtils.error(TAG, "Trouble loading STAlternateFlights class", e);
    		STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
    	}
    }
    
	

// ********************************************************************************
    //MENU
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();   
    	// figure out if menus should show
    	if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
    		inflater.inflate(R.menu.main_menu, menu);	    	        
    	} else {
    		inflater.inflate(R.menu.notrip_menu, menu);	
    	}  
    	//make the menu show now
    	return true;
    } 
    
    public void closePage() {
    	finish();
    }
    
    public void closeApp() {
    	// The CLOSE_APP result tells the calling screen to close as well.
    	setResult(STConstants.CLOSE_APP, new Intent()); 
    	finish();  
    }
    
    public void backToStart() {
    	// Reports BACK_TO_START to the calling screen before finishing.
    	setResult(STConstants.BACK_TO_START);
    	finish();
    }
    
 
}
