/*
 * Shows a two-row tools list. One row fetches currency data in the background and then opens a
 * currency converter; the other opens a flight search form. The row data and the parallel choices
 * list are rebuilt together by setItUp on create and again on restart, so a tap position indexes
 * both. A currency tap starts STCurrencyGetter with currencyHandler; when that handler gets a
 * message it hides the progress bar and opens the converter. The STScreen callbacks finish the
 * screen and set a result code the starting activity can act on.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class STToolsMenu extends STScreen {

	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> list; 
	private int resID;
	private STListView myListView;
	/**
	 * Runs parallel to list: entry i says what tapping row i does.
	 */
	private ArrayList<UserChoice> choices;
	private STDelegate myDelegate;
	
    private final static String TAG = "STToolsMenu";
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		

		myDelegate = STDelegate.getInstance(this.getApplicationContext());
		
		setContentView(R.layout.sttoolsmenu);

		
		myListView = (STListView)findViewById(R.id.stToolsMenuListView);
		myListView.setSelector(R.drawable.list_selector);
		
		progressBar = (ProgressBar)findViewById(R.id.stToolsMenuProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		setItUp();

		
	}

    @Override
    public void onRestart(){

		// Rebuilds theme, rows, adapter and click listener before super.onRestart, so the list is
		// fresh when the screen comes back into view.
		setItUp();

    	super.onRestart();
    	

    }

    
    private void setItUp(){

    	
    	STTheme defaultTheme = myDelegate.getDefaultTheme();
    	myListView.setTheme(defaultTheme, true);

		// populate the list
		resID = R.layout.list_row_noicon_1line_menu;
		
		// Fills both list and choices, and must run before the adapter below is built on this list
		// instance.
		populateList(myDelegate.isWorkOffline());
		
		STUtils.debug(TAG, "list length = " + list.size());
		
		adapter = new SimpleAdapter(this,list,resID,
				new String[] { "text1" },
				new int[] { R.id.titleText });

		myListView.setAdapter(adapter);
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {

				  
				  try{

					  // Picks the action by row position. An out-of-range position throws, and
					  // like any other exception here it is caught below, so the tap then does
					  // nothing.
					  UserChoice choice = choices.get(position);
					  if(choice != null){
						  if(choice.getType().equals(UserChoiceType.CURRENCY)){
							  //do currency stuff
							  handleCurrency();
						  }else if(choice.getType().equals(UserChoiceType.SEARCH)){
							  //open DT Search
							  Intent newIntent = new Intent(STToolsMenu.this, STSearchFlightsForm.class);
							  // Request code 201 is used for every screen launched from here, so
							  // results are not told apart by code.
							  startActivityForResult(newIntent, 201);
						  }
					  }
				  
				  }catch(Exception e) {
					  
					  
				  }
				  
			  }
			});

    	
    }
 
    
    // every outcome of the currency fetch leads to the convertor
 	private Handler currencyHandler = new Handler() {
 	    @Override
 	    public void handleMessage(Message msg) {

 	    	// The Handler is built without a Looper, so this runs on the thread that created the
 	    	// activity. It clears the spinner first, whatever the message code.
 	    	progressBar.setVisibility(ProgressBar.INVISIBLE);
 	    	
			if((msg.what == 1) || (msg.what == 0)){	    	
				goToCurrency();
			}else if((msg.what == 2) || (msg.what == 3)){
				goToCurrency();
			}else{				
				goToCurrency();
			}
 	    }
 	};
	
 	
	/**
	 * Starts the getter and returns at once; the converter opens only when currencyHandler handles
	 * a message.
	 */
	private void handleCurrency(){
				
		//launch getting currency info
		STCurrencyGetter currencyGetter = new STCurrencyGetter(this, currencyHandler, this.getApplicationContext());
		currencyGetter.start();		


	}
	
	
	
	private void goToCurrency(){
		
		Intent newIntent = new Intent(STToolsMenu.this, STCurrencyConvertor.class);
		startActivityForResult(newIntent, 201);

	}
	
	
	/**
	 * Order matters: the map at index i in list and the choice at index i in choices must describe
	 * the same row. Each UserChoice carries -1L as its id.
	 */
	private void populateList(boolean offline){
		choices = new ArrayList<UserChoice>();
		list = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> temp = null;

		UserChoice choice = null;
		
		temp = new HashMap<String, String>();
		
		temp.put("text1", getString(R.string.menu_currency));
		list.add(temp);
		choice = new UserChoice(UserChoiceType.CURRENCY, -1L);
		choices.add(choice);
		
			
		temp = new HashMap<String, String>();
		
		temp.put("text1", getString(R.string.menu_search));
		list.add(temp);
		choice = new UserChoice(UserChoiceType.SEARCH, -1L);
		choices.add(choice);
		
		
	}

	
	
	
 	/*
	 * do the options menu forking. Some things appear within a trip, others outside.
	 */
    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {

   		MenuInflater inflater = getMenuInflater();
   		
   		// The trip menu needs both an active trip and a non-null trip id; otherwise the no-trip
   		// menu is used.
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
        // The result code asks the starting activity to return to the start screen.
        setResult(STConstants.BACK_TO_START); 
        this.finish();
		
	}
	
	 @Override
		public void backToStartOpenLogIn() {
	        // Like backToStart, but with a distinct code so the caller can also open log-in.
	        setResult(STConstants.BACK_TO_START_OPEN_LOGIN); 
	        this.finish();
			
		}

}
