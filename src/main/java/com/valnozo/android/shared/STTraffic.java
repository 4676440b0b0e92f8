/*
 * Lists the traffic incidents held by the delegate, each row showing the incident's comment and an
 * icon picked from its type, and opens a detail screen on tap. The tapped row position is stored
 * in the delegate before STTrafficIncident starts, and that screen reads it back to choose the
 * incident. When a current theme is set, its colors style the list, top bar and backgrounds.
 * Otherwise the default list selector and a visible header image are used.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STTraffic extends STScreen {
	
	private static final String TAG = "STTraffic";
	
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> list; 
	private int resID;
	private STListView myListView;
	private LinearLayout wholeView;
	private STDelegate myDelegate;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		myDelegate = STDelegate.getInstance(this.getApplicationContext());
		setContentView(R.layout.sttraffic);
		
		wholeView = (LinearLayout)findViewById(R.id.wholeView);

		myListView = (STListView)findViewById(R.id.stTrafficListView);
		myListView.setResizeToFullHeight(false);
		
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		
		// populate the list
		resID = R.layout.list_row_icon_traffic;		
		// Must fill list before the adapter below is built on it.
		populateList(myDelegate.isWorkOffline());
		
		STUtils.debug(TAG, "list length = " + list.size());
		
		// The "image" value is a drawable resource id stored as decimal text. SimpleAdapter parses
		// such text as a resource id when it binds to an ImageView.
		adapter = new SimpleAdapter(this,list,resID,
				new String[] { "image", "text1" },
				new int[] { R.id.iconView,  R.id.titleText});

		myListView.setAdapter(adapter);
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {

				  handleButtonClick(position);

			  }
			});
		
		
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if(currentTheme != null){
			
			myListView.setTheme(currentTheme, true);
			
			wholeView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());
			
			try{
				
				// A missing view makes the first failing call throw. The catch then skips every
				// remaining styling step in this block.
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				
				// This looks up the same wholeView id again, so its screen background color
				// replaces the table-cell color set above.
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
				

				
			}catch(Exception e){
				
			}
				

		}else{
			myListView.setSelector(R.drawable.list_selector);
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	
	private void handleButtonClick(int position){
		
		
		
		// The position is stored before launching so the detail screen can read which incident to
		// show.
		myDelegate.setSelectedTrafficIncident(position);
		
		Intent newIntent = new Intent(STTraffic.this, STTrafficIncident.class);
		startActivityForResult(newIntent, 201);

	}
	
	
	
	private void populateList(boolean offline){
		
		list = new ArrayList<HashMap<String, String>>();
		
		JSONArray trafficIncidents = myDelegate.getTrafficJSON();
		
		// An absent or empty array gives one placeholder row with no "image" key, so that row
		// shows only its text.
		if((trafficIncidents != null) && (trafficIncidents.length() > 0)){
		
			JSONObject trafficIncident = null;
			for(int i=0;i<trafficIncidents.length();i++){
				try {
					trafficIncident = trafficIncidents.getJSONObject(i);
					if(trafficIncident != null){
						
						HashMap<String, String> temp = new HashMap<String, String>();
						
						String comment = STUtils.getStringFromJSON(trafficIncident, "comment", "");
						
						temp.put("text1", comment);
						
						// Missing fields default to "". An incident with no comment gets an empty
						// title, and any type other than CURRENT_ROADWORK, empty included, gets
						// the accident icon.
						String type = STUtils.getStringFromJSON(trafficIncident, "type", "");
						
						if(type.equals("CURRENT_ROADWORK")){
							temp.put("image", "" + getResources().getIdentifier("traffic_roadworks", "drawable", getPackageName()));
						}else{
							temp.put("image", "" + getResources().getIdentifier("traffic_accident", "drawable", getPackageName()));
						}
						
						list.add(temp);
					}
				} catch (JSONException e) {
					// A failing entry is logged and skipped, and the entries after it are still
					// read.
					STUtils.error(TAG, "failed to get traffic incident " + i, e);
				}
				
			}
			
		}else{

			HashMap<String, String> temp = new HashMap<String, String>();
			
			temp.put("text1", getString(R.string.phrase_no_traffic));
			list.add(temp);
			
		}
	}
	
	
	 /*
	 * do the options menu forking. Some things appear within a trip, others outside.
	 */
    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {

   		MenuInflater inflater = getMenuInflater();
   		
   		// The trip menu needs both an active trip and a non-null trip id.
   		if(myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)){
   			inflater.inflate(R.menu.main_menu, menu);
   		}else{
   			inflater.inflate(R.menu.notrip_menu, menu);
   		}
   		
   		return true;
   	}
	
    
    /*
     * STScreen methods
     */
    
	@Override
	public void closePage() {
		this.finish();
		
	}

	@Override
	public void closeApp() {
        // CLOSE_APP comes with an empty Intent, so the caller receives non-null result data.
        setResult(STConstants.CLOSE_APP, new Intent()); 
        this.finish();
	}

	@Override
	public void backToStart() {
        setResult(STConstants.BACK_TO_START); 
        this.finish();
		
	}
	
	
	
	
	
}
