/*
 * Final step of adding a trip. It lists the flights collected in the delegate's add-flights list
 * and lets the user delete any of them, add another, or submit them all. onCreate reads the list
 * and binds the views. It then builds two parallel forms of the flights: display rows for the list
 * view and a "serviceNo,fromPort,toPort,date;" string that STNewTripGetter sends on a background
 * thread. That thread reports back through newTripHandler, and result codes coming back from later
 * screens are passed up by finishing with the same code. Deleting or rewinding rewrites the
 * delegate's list, so other screens see the change.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class STAddTrip5 extends STScreen {
	private final static String TAG = STAddTrip5.class.getSimpleName();

	private Button finishButton, addAnotherButton, rewindButton;
	private CheckBox sobCheckBox;
	private ListView flightsListView;

	/**
	 * Flights as held by the delegate. After sorting, index i here matches row i in
	 * theFlightsList, which is how a tapped row maps to the flight to delete.
	 */
	private ArrayList<HashMap<String, String>> addFlightsList;
	private List<HashMap<String, String>> theFlightsList;

    boolean hasDeletedFlight =  false;

	/**
	 * Stays -1 until a row is tapped. It then gives the list position used for both the delete
	 * dialog text and the removal.
	 */
	private int selectedPosition;
	private STDelegate myDelegate;
	/**
	 * Submission string, rebuilt on every populateFlightsList call. It stays null when the
	 * delegate had no list, so the finish button then shows the empty-list message.
	 */
	private StringBuffer flightList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staddtrip5);
		getTheData();
		getTheViews();
		setTheViews();
	}

	private void getTheData(){
		myDelegate = STDelegate.getInstance(getApplicationContext());
		addFlightsList  = myDelegate.getAddFlightsList();
		selectedPosition = -1;
	}
	
	private void getTheViews(){
		finishButton = (Button)findViewById(R.id.stAddTrip5FinishButton);
		addAnotherButton = (Button)findViewById(R.id.stAddTrip5AddAnotherButton);
		
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		flightsListView = (ListView)findViewById(R.id.stAddTrip5_LV_FlightList);
		
		rewindButton = (Button)findViewById(R.id.stRewind);
		rewindButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clearAndBackToStart();				
			}
		});
		
		sobCheckBox = (CheckBox)findViewById(R.id.stAddTrip5SOFBcheckBox);
		
	}
	
	private void setTheViews(){
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		// Sharing is offered, and ticked by default, only when both a Facebook access token and a
		// user id are stored. Otherwise the box is hidden and unticked, so isChecked() passes
		// false to the trip request.
		if (myDelegate.getFacebookAccessToken() != null && myDelegate.getFacebookUserId() != null){
			sobCheckBox.setVisibility(View.VISIBLE);
			sobCheckBox.setChecked(true);
		} else {
			sobCheckBox.setVisibility(View.GONE);
			sobCheckBox.setChecked(false);
		}
		
		// A null list leaves the view empty and flightList null.
		if(addFlightsList != null){
			populateFlightsList();
			setFlightListView();
		}
		flightsListView.setSelector(R.drawable.list_selector);
		
		finishButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (flightList != null && flightList.length() > 0){
					String flightListString = flightList.toString();
					// Every flight entry ends with ";", so the last separator is cut: for two
					// flights, "A,X,Y,d1;B,Y,X,d2;" becomes "A,X,Y,d1;B,Y,X,d2".
					if (flightListString.endsWith(";")){
						flightListString = flightListString.substring(0,flightListString.length() - 1);
					}
					// The spinner stays visible until newTripHandler hides it on any reply.
					progressBar.setVisibility(View.VISIBLE);
					boolean share = sobCheckBox.isChecked();
					STNewTripGetter tripGetter = new STNewTripGetter(STAddTrip5.this,newTripHandler,getApplicationContext(),flightListString,share);
					tripGetter.start();
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					STUtils.displayQuickMessage(STAddTrip5.this,getString(R.string.validation_error_empty_flight_list));
				}

			}
		});
		
		final STAddTrip5 trip = this;

		addAnotherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myDelegate.isWorkOffline()){
					STUtils.displayOfflineMessage(STAddTrip5.this);
				} else {
					// the new flight goes after the existing ones
					myDelegate.setCurrentAddFlight(myDelegate.getAddFlightsList().size());

					// Request code 201 is never checked in onActivityResult; only the result code
					// decides what happens when STAddTrip1 returns.
					startActivityForResult(new Intent(trip, STAddTrip1.class),201);

				}
			}
		});


	}
	
	private void populateFlightsList(){
		//first sort into order
		Collections.sort(addFlightsList, STComparators.flightList());
		
		 // Both outputs are rebuilt from scratch, so a deletion leaves no stale rows or submission
		 // entries.
		 flightList = new StringBuffer();
		 theFlightsList = new ArrayList<HashMap<String, String>>();
		 
		for(HashMap<String, String> flight : addFlightsList){
			StringBuffer flightListDisplay = new StringBuffer();
			flightListDisplay.append(flight.get("serviceNo"));
			flightListDisplay.append(" ");
			flightListDisplay.append(flight.get("fromPort"));
			flightListDisplay.append(" - ");
			flightListDisplay.append(flight.get("toPort"));
			flightListDisplay.append(" ");
			// Stored dates are "dd/MM/yyyy". Only the displayed text is reformatted to "MMM dd,
			// yyyy"; the submission string keeps the stored form.
			flightListDisplay.append(STUtils.convertFromOneDateFormatToAnther("dd/MM/yyyy", "MMM dd, yyyy", flight.get("date")));
			HashMap<String, String> li = new HashMap<String, String>();
			li.put("text",flightListDisplay.toString());
			// SimpleAdapter receives the drawable's resource id as a string and binds it to the
			// row's icon view.
			li.put("icon", ""+getResources().getIdentifier("delete_small", "drawable", getPackageName()));
			theFlightsList.add(li);
			flightList.append(flight.get("serviceNo"));	
			flightList.append(",");
			flightList.append(flight.get("fromPort"));
			flightList.append(",");
			flightList.append(flight.get("toPort"));
			flightList.append(",");
			flightList.append(flight.get("date"));
			flightList.append(";");
		}
	}
	
	private void setFlightListView() {

				int resourceIdDataListRow = R.layout.list_row_noicon_1line_check;
           		
           		try{
          		
   				SimpleAdapter dataListAdapter = new SimpleAdapter(this,
   						theFlightsList,
   						resourceIdDataListRow,
   						new String[] { "text","icon" },
   						new int[] {R.id.titleText, R.id.iconView });	
                
   				flightsListView.setDivider(null);
   				flightsListView.setDividerHeight(0);
   				
   				// The layout params are computed from the new adapter, so they are worked out
   				// again on every rebuild, including after a deletion.
   				ViewGroup.LayoutParams params = STUtils.getLayoutParams(flightsListView, dataListAdapter, false);
   				
   				flightsListView.setLayoutParams(params);
   				flightsListView.setAdapter(dataListAdapter);
   				
   				
   				// Each rebuild sets a new listener, replacing the previous one.
   				flightsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	            	public void onItemClick(AdapterView<?> parent, View view,
	                        int position, long id) {  
	            			if (position >= 0){
	            				selectedPosition = position;
	            				handleFlightListItemClick();
	            			}
	            	}//ends onItemClick
	            });//ends click listener
           		}catch (Exception e){
           			// A failure while binding is only logged; if it happens before setAdapter, the
           			// previous adapter stays in place.
           			STUtils.error(TAG, "Error setting flightsListView",e);
           		}
	


	}
	
	private void handleFlightListItemClick(){
		StringBuffer msg = new StringBuffer();
		try{
			// If selectedPosition is out of range, the lookup throws and the dialog still opens,
			// with an empty message.
			msg.append(theFlightsList.get(selectedPosition).get("text"));
		}catch (Exception e){
			msg = new StringBuffer();
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.phrase_Delete_this_flight));
		adb.setMessage(msg.toString()); 
		adb.setPositiveButton(getString(R.string.button_OK), okClickListener);
		// Cancel has a null listener, so the dialog just closes and nothing is removed.
		adb.setNegativeButton(getString(R.string.button_Cancel), null);
		adb.show();
	}
	
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			try{
				// A failed removal, such as an out-of-range index, is ignored, and the list is
				// still copied and redrawn.
				addFlightsList.remove(selectedPosition);
			}catch(Exception e){}
            hasDeletedFlight = true;
			ArrayList<HashMap<String, String>> theNewFlightsList = new ArrayList<HashMap<String, String>>();
			
			//the selected one has already been removed, so copy the remaining flights
			for(int i = 0; i < addFlightsList.size(); i++){
				theNewFlightsList.add(addFlightsList.get(i));
			}
			
			// The delegate now holds a fresh copy, while this screen keeps working on
			// addFlightsList, which is what populateFlightsList sorts and reads.
			myDelegate.setAddFlightsList(theNewFlightsList);
			populateFlightsList();
			setFlightListView();
		}

	};

	private Handler newTripHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Hidden for every reply, including codes not handled below.
			progressBar.setVisibility(View.INVISIBLE);

			if (msg.what == 1){
				// Success ends the whole add-trip flow by handing BACK_TO_CLOSE_ADDTRIP to the
				// caller.
				setResult(STConstants.BACK_TO_CLOSE_ADDTRIP);
				finish();

			} else if (msg.what == 2){
				STUtils.displayCantConnectMessage(STAddTrip5.this);
			} else if (msg.what == 3){
				STUtils.displayMessage(STAddTrip5.this,
                        getString(R.string.addtrip5_dialog_title_noresults),
                        getString(R.string.addtrip5_dialog_message_noresults));
			} else if (msg.what == 4){
				STUtils.displayOfflineMessage(STAddTrip5.this);
			}

		}
	};


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retVal = true;
    	// Back trims the list and finishes through clearAndBackToStart. It returns false without
    	// calling the default back handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		clearAndBackToStart();
     		retVal = false;
    	} else {
    		retVal = super.onKeyDown(keyCode,event);
    	}

	    return retVal;
    }
    
    private void clearAndBackToStart(){
	    // keep only the first flight and go back to the start of adding a trip
	    try{
	    	// get(0) throws on an empty list and the catch swallows it, so nothing is trimmed and
	    	// the screen stays open.
	    	HashMap<String, String> firstFlight = myDelegate.getAddFlightsList().get(0);
	    	ArrayList<HashMap<String, String>>newAddFlightList = new ArrayList<HashMap<String, String>>();
			newAddFlightList.add(firstFlight);
						
			// Index 0 together with a one-element list puts the add-trip flow back on the first
			// flight, the only one kept.
			myDelegate.setCurrentAddFlight(0);
			myDelegate.setAddFlightsList(newAddFlightList);
			
			backToAddTripStart();
	    } catch(Exception e){}
		
    }
	
    // Menu handlers 
    
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The full menu needs both an active trip and a trip id; otherwise the no-trip menu is
		// used.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null ){
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);		
		}

		return true;
	}
	public void closePage(){
		finish();
	}
	
	public void closeApp(){
		setResult(STConstants.CLOSE_APP,new Intent());
		finish();
	}
	
	public void backToStart(){
		setResult(STConstants.BACK_TO_START); 
		finish();
	}
	
	public void backToAddTripStart(){
		setResult(STConstants.BACK_TO_ADDTRIP_START); 
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Each listed code is passed unchanged to this screen's caller and this screen closes, so
		// the request travels up through every screen that forwards it. Any other code, such as a
		// cancelled STAddTrip1, leaves this screen open with its list intact.
		switch (resultCode){
			case STConstants.CLOSE_APP:
				setResult(STConstants.CLOSE_APP,new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START:
				setResult(STConstants.BACK_TO_START); 
				finish();
				break;
			case STConstants.BACK_TO_ADDTRIP_START:
				setResult(STConstants.BACK_TO_ADDTRIP_START); 
				finish();
				break;
			case STConstants.BACK_TO_CLOSE_ADDTRIP:
				setResult(STConstants.BACK_TO_CLOSE_ADDTRIP);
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
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
