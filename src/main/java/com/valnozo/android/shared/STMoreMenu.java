/*
 * Shows the "more" menu as a two-line list and sends each tapped row to the matching
 * STMenuController action, passing itself as both the STScreen and the Activity. The rows and
 * their actions live in two parallel lists that populateList builds together, so a row's position
 * in the list view is also its index into choices. The list is rebuilt on create and on every
 * restart, so rows that depend on login state stay current. The result-setting overrides report
 * back to the activity that started this one whenever a controller action asks to close or return
 * to the start.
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

/**
 * This is the activity that provides the more options menu (the list drawn on the screen) for the system.  More options
 * means useful but optional things, the things that we really use frequently are in the Start Menu.
 */
public class STMoreMenu extends STScreen {

	private static final String TAG = "stMoreMenu";
	private STDelegate myDelegate;
	private int resID;
	private SimpleAdapter aa;
	private ArrayList<UserChoice> choices;
	private STListView myListView;
	private ArrayList<HashMap<String, String>> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDelegate = STDelegate.getInstance(getApplicationContext());
		setContentView(R.layout.stmoremenu);

		myListView = (STListView) findViewById(R.id.stMoreMenuListView);		
		myListView.setSelector(R.drawable.list_selector);
		// progressBar is the inherited STScreen field that STMenuController reads through
		// getProgressBar; it starts hidden.
		progressBar = (ProgressBar) findViewById(R.id.stMoreMenuProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		setItUp();
	}
	
	@Override
	public void onRestart() {
		// Rebuilt before super.onRestart, so returning from a child screen reflects login changes
		// such as a switched user.
		setItUp();
		super.onRestart();
	}
	
	private void setItUp(){
		resID = R.layout.list_row_noicon_2line_menu; 
		
		STTheme defaultTheme = myDelegate.getDefaultTheme();
		myListView.setTheme(defaultTheme, true);

		populateList(myDelegate.isWorkOffline());
		STUtils.debug(TAG , "list length = " + list.size());
		// The keys "text1" and "text2" map each row's HashMap to the title and detail views of the
		// row layout.
		aa = new SimpleAdapter(this, list, resID, new String[] {"text1", "text2"}, new int[] {R.id.titleText, R.id.detailText});
		myListView.setAdapter(aa);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try{
					// The click position indexes choices, which works only because list and
					// choices are filled in the same order; any exception here is swallowed and
					// the tap does nothing.
					UserChoice choice = choices.get(position);
					if( choice != null){
						if(choice.getType().equals(UserChoiceType.TRAVEL_TOOLS)){
							STMenuController.toolsSelected(STMoreMenu.this, STMoreMenu.this);

						}else if(choice.getType().equals(UserChoiceType.SETTINGS)){
							STMenuController.settingsSelected(STMoreMenu.this, STMoreMenu.this);

						}else if(choice.getType().equals(UserChoiceType.YOUR_ACCOUNT)){
							STMenuController.yourAccountSelected(STMoreMenu.this, STMoreMenu.this);

						}else if(choice.getType().equals(UserChoiceType.SWITCH)){
							STMenuController.switchSelected(STMoreMenu.this, STMoreMenu.this);

						}else if(choice.getType().equals(UserChoiceType.THIS_APP)){
							STMenuController.appSelected(STMoreMenu.this, STMoreMenu.this);

						}else if(choice.getType().equals(UserChoiceType.EXIT)){
							STMenuController.exitSelected(STMoreMenu.this, STMoreMenu.this);
						}

					}
				}catch(Exception e){}
			}
		});				
	}
	
	/**
	 * Each added row puts its display strings in list and its UserChoice in choices at the same
	 * index. With login details present there are five rows: Tools, Settings, Your account, Switch
	 * user and This app. Without them Your account is skipped and Switch user moves from index 3
	 * to 2.
	 */
	private void populateList(boolean workOffline){
		choices = new ArrayList<UserChoice>();
		list = new ArrayList<HashMap<String,String>>();

		HashMap<String,String> temp = new HashMap<String,String>();
		temp.put("text1", getString(R.string.menu_tools));
		temp.put("text2", getString(R.string.menu_tools_details));
		list.add(temp);
		UserChoice  choice = new UserChoice(UserChoiceType.TRAVEL_TOOLS, -1);
		choices.add(choice);

		temp = new HashMap<String,String>();
		temp.put("text1", getString(R.string.menu_settings));
		temp.put("text2", getString(R.string.menu_settings_details));
		list.add(temp);
		choice = new UserChoice(UserChoiceType.SETTINGS, -1);
		choices.add(choice);

		// only if it's possible we logged in do we add this menu option - you can't do anything without being logged in
		if(myDelegate.getEmail() != null &&  ((myDelegate.getUuid() != null) || (myDelegate.getMemberIdString() != null)) ){
			temp = new HashMap<String,String>();
			temp.put("text1", getString(R.string.menu_your_account));
			temp.put("text2", getString(R.string.menu_your_account_details));
			list.add(temp);
			choice = new UserChoice(UserChoiceType.YOUR_ACCOUNT, -1);
			choices.add(choice);
		}

		temp = new HashMap<String,String>();
		temp.put("text1", getString(R.string.menu_switch_user));
		temp.put("text2", getString(R.string.menu_switch_user_details));
		list.add(temp);
		choice = new UserChoice(UserChoiceType.SWITCH, -1);
		choices.add(choice);

		temp = new HashMap<String,String>();
		temp.put("text1", getString(R.string.menu_app));
		temp.put("text2", getString(R.string.menu_app_details));
		list.add(temp);
		choice = new UserChoice(UserChoiceType.THIS_APP, -1);
		choices.add(choice);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The trip menu is used only when the delegate reports the user in a trip and a current
		// trip id exists.
		if(myDelegate.isInTrip() &&  myDelegate.getCurrentTripId() != null){
			inflater.inflate(R.menu.main_menu, menu);
		}else{
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}
	
	@Override
	public void closePage(){
		finish();
	}

	// close the app
	@Override
	public void closeApp(){
		Intent data = new Intent();
		setResult(STConstants.CLOSE_APP, data);
		finish();
	}

	// go back to home page (starting with a clean slate)
	@Override
	public void backToStart(){
		// Each result code is set before finish so the starting activity receives it in
		// onActivityResult.
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	@Override
	public void backToStartOpenLogIn(){
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}	

}
