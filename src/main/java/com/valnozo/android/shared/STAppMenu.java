package com.valnozo.android.shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fixed menu of five entries. The choices and list arrays are kept parallel: row i of the list
 * view acts on choices.get(i).
 */
public class STAppMenu extends STScreen {
	
	private static final String TAG = "STAppMenu";
	private SimpleAdapter aa;
	private ArrayList<UserChoice> choices;
	private ArrayList<HashMap<String,String>> list;
	private STDelegate myDelegate;
	private int resID;
	private STListView myListView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get instance of global data store (STDelegate)
        myDelegate = STDelegate.getInstance(this.getApplicationContext());  
		
        // set Layout
        setContentView(R.layout.stappmenu);
        
        // Get a handle to the list view           	
        myListView = (STListView) findViewById(R.id.stAppMenuListView);    
		myListView.setSelector(R.drawable.list_selector);
		myListView.setEnabled(true);
        
        // get a handle to ProgressBar
    	progressBar = (ProgressBar) findViewById(R.id.stProgress);
    	progressBar.setIndeterminate(true);
    	progressBar.setVisibility(View.INVISIBLE); 
    	
        // do it now in another function
        setItUp();      
    }
	
	@Override
	public void onRestart() {
	    setItUp();
	    super.onRestart();
	  }
	
	private void setItUp() {

        //listadapter row
        resID = R.layout.list_row_noicon_1line_menu;
        // get theme
        STTheme defaultTheme = myDelegate.getDefaultTheme();
        //set the theme colors
        myListView.setTheme(defaultTheme, true);
        // populate menu list
        populateList(myDelegate.isWorkOffline());
        // list is always non-null here, because populateList has just replaced it.
        STUtils.debug(TAG, "list length = " + list.size());
        
        //set up the adapter for the menu list
        aa = new SimpleAdapter(this, list, resID, new String[] { "text1" }, new int[] { R.id.titleText});
        myListView.setAdapter(aa);
                
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	try {
            		// position indexes choices directly, which holds only because populateList
            		// fills both arrays in the same order.
            		UserChoice choice = choices.get(position);
            		if (choice != null) {
            			if (choice.getType().equals(UserChoiceType.ABOUT)){
            				startActivityForResult(new Intent(STAppMenu.this, STAbout.class), 201);
            			} else if (choice.getType().equals(UserChoiceType.TERMS)) {
            				startActivityForResult(new Intent(STAppMenu.this, STTerms.class), 201);
            			} else if (choice.getType().equals(UserChoiceType.TOUR)) {
            				startActivityForResult(new Intent(STAppMenu.this, STTour.class), 201);
            			} else if (choice.getType().equals(UserChoiceType.FEEDBACK)) {
            				startActivityForResult(new Intent(STAppMenu.this, STFeedback.class), 201);
            			} else if (choice.getType().equals(UserChoiceType.REVIEW)) {
            				//open the app store link
            				
            				String url = getString(R.string.appStoreLink); 
            				// If no installed app can open the link, startActivity throws and the
            				// catch below ignores it.
            				Intent i = new Intent(Intent.ACTION_VIEW);
            				i.setData(Uri.parse(url));
            				startActivity(i);
            			}
            		} //choice != null
            	} catch (Exception e) {}	
            } // onItemClick
        }); //myListView.setOnItemClickListener
    } //setItUp

	/**
	 * Each entry adds one "text1" map and one UserChoice. Adding, removing or reordering entries
	 * must change both lists together.
	 */
	private void populateList(boolean offline) {	
        choices = new ArrayList<UserChoice>();    
        list = new ArrayList<HashMap<String,String>>();
        
        HashMap<String, String> aboutItem = new HashMap<String, String>();
    	// build the text for each line
    	aboutItem.put("text1", getString(R.string.menu_about));
    	list.add(aboutItem);
    	// add the item to the choices arraylist
    	UserChoice aboutChoice = new UserChoice(UserChoiceType.ABOUT, -1L);
    	choices.add(aboutChoice);
    	
    	HashMap<String, String> termsItem = new HashMap<String, String>();
    	// build the text for each line
    	termsItem.put("text1", getString(R.string.title_Terms));
    	list.add(termsItem);
    	// add the item to the choices arraylist
    	UserChoice termsChoice = new UserChoice(UserChoiceType.TERMS, -1L);
    	choices.add(termsChoice);
    	
    	HashMap<String, String> tourItem = new HashMap<String, String>();
    	// build the text for each line
    	tourItem.put("text1", getString(R.string.menu_tour));
    	list.add(tourItem);
    	// add the item to the choices arraylist
    	UserChoice tourChoice = new UserChoice(UserChoiceType.TOUR, -1L);
    	choices.add(tourChoice);
    	
    	HashMap<String, String> feedbackItem = new HashMap<String, String>();
    	// build the text for each line
    	feedbackItem.put("text1", getString(R.string.menu_feedback));
    	list.add(feedbackItem);
    	// add the item to the choices arraylist
    	UserChoice feedbackChoice = new UserChoice(UserChoiceType.FEEDBACK, -1L);
    	choices.add(feedbackChoice);
    	
    	HashMap<String, String> reviewItem = new HashMap<String, String>();
    	// build the text for each line
    	reviewItem.put("text1", getString(R.string.menu_review));
    	list.add(reviewItem);
    	// add the item to the choices arraylist
    	UserChoice reviewChoice = new UserChoice(UserChoiceType.REVIEW, -1L);
    	choices.add(reviewChoice);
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
    	setResult(STConstants.CLOSE_APP, new Intent()); 
    	finish();  
    }
    
    public void backToStart() {
    	setResult(STConstants.BACK_TO_START);
    	finish();
    }
    
    public void backToStartOpenLogIn() {
    	// 910 is the result code that asks the caller to go back to the start and open the log-in.
    	setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
    	finish();
    }
    
}
