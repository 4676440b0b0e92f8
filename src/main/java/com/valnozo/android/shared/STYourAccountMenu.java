/*
 * Shows a list menu of account options whose rows lead to other screens. setItUp runs on create
 * and again on every restart. It rebuilds two lists in the same order: display rows for the
 * adapter, and UserChoice entries that the click listener reads by position. The options menu
 * changes depending on whether a trip is in progress. The close and back methods set a result code
 * for the calling screen and then finish.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// STYourAccountMenu displays the account options as a menu list

public class STYourAccountMenu extends STScreen {

	/**
	 * This is the log tag for the STUtils.debug call in setItUp.
	 */
	private static final String TAG = "STToolsMenu";

	private STDelegate myDelegate;

	private ArrayList<HashMap<String, String>> list;
	private int resID;

	private ArrayList<UserChoice> choices;

	private SimpleAdapter aa;
	private STListView myListView;


	/**
	 * myDelegate and myListView are assigned before setItUp, which uses both.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());

		setContentView(R.layout.styouraccountmenu);

		myListView = (STListView) findViewById(R.id.stYourAccountMenuListView);
		myListView.setSelector(R.drawable.list_selector);


		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		setItUp();
	}

	/**
	 * This rebuilds the list, adapter and click listener each time the screen comes back from a
	 * screen it opened.
	 */
	public void onRestart() {
		setItUp();
		super.onRestart();
	}

	private void setItUp() {

		resID = R.layout.list_row_noicon_1line_menu;

		STTheme defaultTheme = myDelegate.getDefaultTheme();
		// This always uses the default theme, not the current one.
		myListView.setTheme(defaultTheme, true);

		populateList(myDelegate.isWorkOffline());
		STUtils.debug(TAG, "list length = " + list.size());

		// Each row's "text1" value is bound to the titleText view of the one-line row layout.
		aa = new SimpleAdapter(STYourAccountMenu.this, list, resID,
				new String[] { "text1" },
				new int[] { R.id.titleText });
		myListView.setAdapter(aa);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Any exception in the click handling, including a position outside choices, is
				// swallowed and the click does nothing.
				try {
					
					// Get the choice
					UserChoice aChoice = choices.get(position);
					
					if (aChoice != null) {
						if (aChoice.getType().equals(UserChoiceType.UPDATE_DETAILS)) {
							
							goToUpdateDetails();

						}
						else if (aChoice.getType().equals(UserChoiceType.SAVED_MESSAGES)) {

							goToSavedMessages();

						}
					}
				} catch (Exception e) {
				}
			}
		});

	}

	//
	//  navigate to the Update Details screen.
	//
	private void goToUpdateDetails() {

		Intent intent = new Intent(this, STUpdateDetails.class);
		startActivityForResult(intent, 201); // Return to this screen after other is finished
	}

	//
	//  navigate to the Saved Messages (alerts) screen.
	//
	private void goToSavedMessages() {
		Intent intent = new Intent(this, STAlerts.class);
		startActivityForResult(intent, 201); // Return to this screen after other is finished
	}

	/**
	 * This fills list and choices in step, one entry each per option, so the two lists always have
	 * the same length and order.
	 */
	private void populateList(boolean isWorkOffline) {

		choices = new ArrayList<UserChoice>();
		list = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("text1", getString(R.string.menu_Update_details));
		list.add(temp);
		UserChoice aChoice = new UserChoice(UserChoiceType.UPDATE_DETAILS, -1);
		choices.add(aChoice);
		
		HashMap<String, String> temp2 = new HashMap<String, String>();
		temp2.put("text1", getString(R.string.menu_Alerts));
		list.add(temp2);
		UserChoice anotherChoice = new UserChoice(UserChoiceType.SAVED_MESSAGES, -1);
		choices.add(anotherChoice);
		
	}

	// Inflate the options menu depending on whether a trip is in progress.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// The trip menu needs both the in-trip flag and a non-null trip id. If either is missing,
		// the no-trip menu is used.
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}		
		return true;	
	}
	
	/**
	 * Close the page.
	 */
	@Override
	public void closePage() {
		finish();
	}

	/**
	 * Close the application (all the pages)
	 */
	@Override
	public void closeApp() {
		// STConstants.CLOSE_APP tells the calling screen to close as well, so closing can spread
		// back through the screen stack.
		setResult(STConstants.CLOSE_APP, (new Intent()));
		finish();
	}

	/**
	 * Return to the start page
	 */
	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	/**
	 * Return to the start page and open the Log In page
	 */
	@Override
	public void backToStartOpenLogIn() {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}

}
