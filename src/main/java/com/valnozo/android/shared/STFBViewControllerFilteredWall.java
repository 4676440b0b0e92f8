/*
 * Shows a list of wall posts read through STFBWallDataController, one row per post with its
 * message and comment count, and lets the user open a post, ask a question or refresh. onCreate
 * wires the views and listeners, then calls setItUp, which applies the theme, rebuilds the row
 * maps and installs a new SimpleAdapter. Refresh shows the progress bar and starts an STFBGetter,
 * whose messages come back through facebookHandler. Codes 1 or 3 recreate the data controller and
 * run setItUp again, 2 and 4 show connection or offline messages, and 7 opens the connect screen.
 * onRestart also rebuilds, so returning from a child screen shows whatever wall data the delegate
 * then holds.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class STFBViewControllerFilteredWall extends STScreen {

	private static final String TAG = STFBViewControllerFilteredWall.class.getSimpleName();
	
	private STDelegate myDelegate = null;
	private STFBWallDataController dataController;
	private STListView myListView;
	private SimpleAdapter adapter;
	private ProgressBar progressBar;
	private Button askButton;
	private Button refreshButton;
	private TextView introLabel2;
	/**
	 * Row maps for the adapter, keyed "text1" (message) and "text2" (comment count text), replaced
	 * on every rebuild.
	 */
	private ArrayList<HashMap<String,String>> list;
	/**
	 * Row layout id, which must be set before setItUp builds the adapter with it.
	 */
	private int resID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The delegate has to exist before the data controller, because every controller lookup
		// reads the wall JSON from it.
		myDelegate = STDelegate.getInstance(getApplicationContext());
		dataController = new STFBWallDataController(myDelegate);
		
		setContentView(R.layout.stfbviewcontrollerfilteredwall);

		myListView = (STListView)findViewById(R.id.stFBFilteredWallListView);
		myListView.setSelector(R.drawable.list_selector);
		//sets a progressbar while your data is being fetched
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		// Stays hidden until refresh starts a fetch.
		progressBar.setVisibility(View.INVISIBLE); 

		askButton = (Button)findViewById(R.id.stFBFilteredWallButton);
		askButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askQuestion();
			}
		});	
		
		refreshButton = (Button)findViewById(R.id.stRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});	
		
		//react when user clicks on listview item.
    	myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position >= 0){
					handleButtonClick(position);
				}
			}
		});
    	
    	// Assigned before setItUp so the adapter below gets the two-line layout.
    	resID = R.layout.list_row_noicon_2lines_wrap1;
    	
    	setItUp();
	}
	
	public void onRestart(){
		// Rebuilds from a fresh controller before handing on to the base class restart.
		dataController = new STFBWallDataController(myDelegate);
		setItUp();
		super.onRestart();
	}

	/**
	 * Created as a field on the thread that builds the activity, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler facebookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			// Hidden for every code, including ones that none of the branches below handle.
			progressBar.setVisibility(View.INVISIBLE);
			if(msg.what == 1 || msg.what == 3){
				// If rebuilding throws, the error is swallowed and the previous list stays on
				// screen.
				try{
				goToFacebookWall();
				}catch(Exception e){
				}
			}else if(msg.what == 2){
				STUtils.displayCantConnectMessage(STFBViewControllerFilteredWall.this);
			}else if(msg.what == 4){
				STUtils.displayOfflineMessage(STFBViewControllerFilteredWall.this);
			}else if(msg.what == 7){
				goToFacebookConnect();
			}
		}
	};
	
	private void setItUp(){
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null){
			myListView.setTheme(currentTheme, true);
			// If any of these views is missing or a cast fails, the remaining theme settings are
			// skipped.
			try{
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
				View separator = findViewById(R.id.stSeparator);
				separator.setBackgroundColor(currentTheme.getTableCellSeparatorColor());
			} catch (Exception e){
				//do nothing
			}
		} else {
			// Without a theme, the header image is shown and the separator takes the default
			// resource color.
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
			View separator = findViewById(R.id.stSeparator);
			separator.setBackgroundColor(getResources().getColor(R.color.tableCellSeparatorColor));
		}

		// Must run before the adapter is built, because it replaces the list the adapter wraps.
		populateList();
		
		STUtils.debug(TAG, "list length = " + list.size());
    	adapter = new SimpleAdapter(STFBViewControllerFilteredWall.this, list,
    			resID,
                new String[] { "text1", "text2"  }, 
                new int[] { R.id.lrmi2lwrapfirst_titleText, R.id.lrmi2lwrapfirst_detailText }
    			);

    	myListView.setAdapter(adapter);	
    	
    	introLabel2 = (TextView)findViewById(R.id.stFBFilteredWallIntroLabel2);
    	// With no posts the second intro line is blanked; with one or more it invites picking a
    	// question.
    	if(dataController.countOfList() < 1){
    		introLabel2.setText("");
    	}else{
    		introLabel2.setText("or select a question below:");
    	}
	}
	
	private void populateList(){
		
    	// A new list each time, so the previous adapter keeps its own data until it is replaced.
    	list = new ArrayList<HashMap<String,String>>();

    	for(int i = 0;i < dataController.countOfList();i++){
    		STFBModel model = dataController.objectInListAtIndex(i);
    		HashMap<String,String> row = new HashMap<String,String>();
    		// A post whose model cannot be built still gets a row with only the comment count, so
    		// row positions keep matching wall indices.
    		if(model != null)
    			row.put("text1",model.fbMessage);
    		// For example, a count of 3 gives "3 comments", and any lookup failure gives "0
    		// comments".
    		row.put("text2",dataController.commentCountForWallAtindex(i) + " comments");
    		list.add(row);
    	}
		
	}
	
	private void handleButtonClick(int position){
		
		// The index is stored even when the model turns out null and no screen opens.
		myDelegate.setFacebookWallIdx(position);
		STFBModel model = dataController.objectInListAtIndex(position);
		if(model == null)
			return;
		// The thread screen learns which post to show from this id on the delegate. The same
		// request code is used for every child screen.
		myDelegate.setActiveFBWallId(model.messageId);
		Intent newIntent = new Intent(this, STFBThreadViewController.class);
		startActivityForResult(newIntent, 201);
	}
	
	private void askQuestion(){
		Intent newIntent = new Intent(this, STFBAskQuestionViewController.class);
		startActivityForResult(newIntent, 201);		
	}
	
	private void refresh(){
		// Shown here and hidden by facebookHandler when a result code arrives.
		progressBar.setVisibility(View.VISIBLE); 
		STFBGetter fbg = new STFBGetter(this,facebookHandler);
		fbg.start();
		//sets a progressbar while the data is fetched
	}
	
	private void goToFacebookConnect(){
		
		Intent newIntent = new Intent(this, STFBConnectViewController.class);
		startActivityForResult(newIntent, 201);		
	}
	
	private void goToFacebookWall(){
		// A new controller with the same delegate, then a full rebuild of rows and adapter.
		dataController = new STFBWallDataController(myDelegate);
		setItUp();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The full menu appears only when the delegate has a current trip id.
		if(myDelegate.getCurrentTripId() != null)
			inflater.inflate(R.menu.main_menu, menu);
		else
			inflater.inflate(R.menu.notrip_menu, menu);
		return true;
	}

	@Override
	public void closePage() {
		finish();
	}

	@Override
	public void closeApp() {
		// The result code tells the calling screen to close the app too.
		setResult(STConstants.CLOSE_APP,new Intent());
		finish();
	}

	@Override
	public void backToStart() {
		// The result code tells the calling screen to return to the start.
		setResult(STConstants.BACK_TO_START);
		finish();
	}
	
	
 
}
