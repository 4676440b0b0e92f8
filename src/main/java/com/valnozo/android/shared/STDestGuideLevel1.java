/*
 * Reads the destination-guide state that earlier screens left in the shared STDestGuideLevel1
 * delegate (metadata, a POI array and a sub-category array) and shows it as two themed lists.
 * onCreate runs getTheData, getTheViews and setTheViews in that order, because view visibility,
 * titles and list rows all depend on the fields read first. Tapping a POI stores it in the
 * delegate and opens STDestGuideLevel3. Tapping a sub-category records its id and starts an
 * STDestGuideGetter with a handler that opens a fresh instance of this activity. Both click paths
 * stop early when the delegate reports offline work and show an offline message instead.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The STDestGuideLevel1 class provides a top level UI for Destination Guide.<br>
 *
 * @see     STDestGuideLevel3
 */
public class STDestGuideLevel1 extends STSensorsActivity {
	
	private static final String TAG = STDestGuideLevel1.class.getSimpleName();
	
	// views
	private TextView mainTitle;
	private TextView dataTitle;
	private STListView dataListView;

	private TextView categoriesTitle;
	private STListView categoriesListView;
	
	private ScrollView scrollView;
	private LinearLayout mainView;
	
	private LinearLayout googleLogoView;
	
	/**
	 * Shared singleton holding the metadata, POI and sub-category JSON, the theme, trip state and
	 * the current location.
	 */
	private STDelegate myDelegate;
	
	private JSONObject metaDataObject;
	
	/**
	 * Parsed from the metadata "level" string; 0 when missing or not a number. Any value above 0
	 * switches the categories heading to the sub-categories phrase.
	 */
	private int level;
	private String selectedCategory;
	private String selectedSubCategory;
	/**
	 * Stays null when the metadata object is null, because only the other selection fields get
	 * defaults there; setTheViews checks for null before using it.
	 */
	private String selectedSubCategoryDisp;
	
	private JSONArray poisArray;
	private JSONArray subCategoriesArray;
	private ArrayList<HashMap<String, String>> dataList;
	private ArrayList<HashMap<String, String>> categoriesList;
	
	/**
	 * Empty until setTheLocationParams copies a known device location into them; passed as strings
	 * to the getter.
	 */
	private String latitude = "";
	private String longitude = "";
	
	private String searchDestination;
	
	/**
	 * True when the search was made from the current location. It picks the title text, whether
	 * location is sent to the getter, and whether the AR menu item shows.
	 */
	private boolean passedLatLong;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.stdestguidel1);
        
        getTheData();
        getTheViews();
        setTheViews();
        
    }
    
    /**
     * Copies everything needed from the delegate into fields, falling back to empty or false for
     * each value that is missing or fails to read. Each metadata key has its own try block, so one
     * bad key does not reset the others.
     */
    private void getTheData() {
    	
    	myDelegate = STDelegate.getInstance(getApplicationContext());
    	
    	// Looked up here rather than in getTheViews because the acknowledgement check below hides
    	// it; setVisibility(8) is View.GONE.
    	googleLogoView = (LinearLayout)findViewById(R.id.googleLogoView);
    	
    	// Pull the objects and values stored in the delegate.
    	try {
    		metaDataObject = myDelegate.getMetaDataObject();
    		if (metaDataObject != null) {
    		
    			try {
		    		// Hide the Google logo from the header unless the acknowledgement is 'google_places'.
		    		String acknowledgement = metaDataObject.getString("acknowledgement");
		    		if ((acknowledgement == null) || (! acknowledgement.equals("google_places"))) {
		    			googleLogoView.setVisibility(8);
		    		}
	    		} catch (Exception e) {
	    			googleLogoView.setVisibility(8);
	    		}
	    		
	    		try {
	    			level = Integer.parseInt(metaDataObject.getString("level"));
	    		} catch (Exception e) {
	    			level = 0;
	    		}
	    		   
	    		try {
	    			selectedCategory = metaDataObject.getString("category");
	    		} catch (Exception e) {
	    			selectedCategory = "";
	    		}
	    		   
	    		try {
	    			selectedSubCategory = metaDataObject.getString("subCategory");
	    		} catch (Exception e) {
	    			selectedSubCategory = "";
	    		}
	    		   
	    		try {
	    			selectedSubCategoryDisp = metaDataObject.getString("subCategoryDisp");
	    		} catch (Exception e) {
	    			selectedSubCategoryDisp = "";
	    		}
	    		 
	    		try {
	    			searchDestination = metaDataObject.getString("searchDestination");
	    		} catch (Exception e) {
	    			searchDestination = "";
	    		}
	    		
	    		try {
	    			passedLatLong = metaDataObject.getBoolean("passedLatLong");
	    		} catch (Exception e) {
	    			passedLatLong = false;
	    		}
	    		
    		} else {
    			
    			// Set defaults.
    			level = 0;
				selectedCategory = "";
				selectedSubCategory = "";
				searchDestination = "";
				passedLatLong = false;

				STUtils.error(TAG, "MetaDataObject is null", null);
    		}
    	    } catch (Exception e) {
    	    	
    	    	// Set defaults.
    	    	metaDataObject = null;
				level = 0;
				selectedCategory = "";
				selectedSubCategory = "";
				searchDestination = "";
				passedLatLong = false;
				
    	    	STUtils.error(TAG, "Error getting metaDataObject", e);
    	    }
    	
	    try {
	    	// Either array may end up null; populateDataList and populateCategoriesList turn null
	    	// or empty into a single placeholder row.
	    	poisArray = myDelegate.getPoisJSON(); // POIs to list; the selected one is passed on to level 3
	    } catch (Exception e) {
	    	poisArray = null;
	    	STUtils.error(TAG, "Error getting poisArray", e);
	    }
	    
	    try {
	    	subCategoriesArray = myDelegate.getSubCategoriesJSON(); // sub categories to display if present
	    } catch (Exception e) {
	    	subCategoriesArray = null;
	    	STUtils.error(TAG, "Error getting subCategoriesArray", e);  
	    }
	    	    
    }
    
    /**
     * Binds the layout views. It must run after getTheData, since the categories heading and list
     * are hidden (View.GONE) when there are no sub-categories and shown (View.VISIBLE) otherwise.
     */
    private void getTheViews() {
    	
    	progressBar = (ProgressBar) findViewById(R.id.stProgress);
		
		mainTitle = (TextView) findViewById(R.id.stTitleBar);
		
		dataTitle = (TextView)findViewById(R.id.stDestGuide_TV_DataTitle);
		dataListView = (STListView) findViewById(R.id.stDestGuide_LV_DataList);
		dataListView.setSelector(R.drawable.list_selector);
        
		categoriesTitle = (TextView) findViewById(R.id.stDestGuide_TV_CategoriesTitle);
		categoriesListView = (STListView)findViewById(R.id.stDestGuide_LV_CategoriesList);
		
		// Hide the categories sections if needed.
		if (subCategoriesArray == null || subCategoriesArray.length() < 1) {
			categoriesTitle.setVisibility(8);
			categoriesListView.setVisibility(8);
		} else {
			categoriesTitle.setVisibility(0);
			categoriesListView.setVisibility(0);
		}
		
		categoriesListView.setSelector(R.drawable.list_selector);
        
        mainView = (LinearLayout)findViewById(R.id.mainView);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        
    }
    
    /**
     * Applies the theme, sets the three headings, fills both lists with SimpleAdapters and wires
     * their click listeners. Each list is set up in its own try block, so a failure in one still
     * leaves the other working.
     */
    private void setTheViews() {
    	
    	// ProgressBars
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		// Set theme colors
		STTheme currentTheme = myDelegate.getCurrentTheme();
		
		// With no theme, only the header image is forced visible and every other view keeps its
		// layout colours.
		if (currentTheme != null) {
		
			dataListView.setTheme(currentTheme, true);
			categoriesListView.setTheme(currentTheme, true);
			
			dataTitle.setTextColor(currentTheme.getHeadingTextColor());
			dataTitle.setBackgroundColor(currentTheme.getHeadingBackgroundColor());
			
			categoriesTitle.setTextColor(currentTheme.getHeadingTextColor());
			categoriesTitle.setBackgroundColor(currentTheme.getHeadingBackgroundColor());
			
			mainView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());
			
			// Missing header views are ignored so that theming of the lists above still takes
			// effect.
			try {
	        	TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
	        	topBar.setBackgroundColor(currentTheme.getNavBarColor());
	        	ImageView stella = (ImageView)findViewById(R.id.header_IV);
	        	stella.setVisibility(currentTheme.getStellaVisibility());
	        	LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
	        	wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	        	
			} catch (Exception e) {
			}
			
		} else {
			
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(0);
			
		}
    	
    	// Title
    	if(passedLatLong) {
    		// For example, the guide title plus the current-location phrase when passedLatLong is
    		// true; otherwise the guide title followed by the searched destination, which may be
    		// empty.
    		mainTitle.setText(getString(R.string.stdestguide_titlebar) + " " + getString(R.string.button_Current_location));
    	} else {
    		mainTitle.setText(getString(R.string.stdestguide_titlebar) + " " + searchDestination);
    	}
        
        // Default heading, replaced by the sub-category display name when present, else by the
        // category in sentence case.
        dataTitle.setText(getString(R.string.stdestguide_titlebarT1));
        if ((selectedSubCategoryDisp != null) && (! selectedSubCategoryDisp.equals(""))) {
        	dataTitle.setText(selectedSubCategoryDisp);
        } else if ((selectedCategory != null) && (! selectedCategory.equals(""))) {
        	dataTitle.setText(STUtils.toSentenceCase(selectedCategory));
        }
        
        categoriesTitle.setText(getString(R.string.stdestguide_titlebarB1));
        if (level > 0) {
        	categoriesTitle.setText(getString(R.string.phrase_By_sub_categories));
        }
        
        // setup dataList
    	int resourceIdDataListRow = R.layout.list_row_destguide;
        try {
        	populateDataList();
            // The "image" value is a drawable resource id written as a string, which SimpleAdapter
            // parses and binds to the icon ImageView.
            SimpleAdapter dataListAdapter = new SimpleAdapter(this, dataList, resourceIdDataListRow, 
            		new String[] {"image", "text1", "text2"}, new int[] {R.id.iconView, R.id.titleText, R.id.detailText});
            dataListView.setAdapter(dataListAdapter);
            
            // Set up list item click.
            dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		if (position >= 0) {
            			handleDataListItemClick(position);
            		}
            	}
            }); 
        } catch (Exception e1) {
        	STUtils.error(TAG, "Error setting dataListView", e1);
        }
        
        // setup categoriesList
    	int resourceIdCategoriesListRow = R.layout.list_row_noicon_1line_menu;
        try {
        	populateCategoriesList();
            SimpleAdapter categoriesListAdapter = new SimpleAdapter(this, categoriesList, resourceIdCategoriesListRow, 
            		new String[] {"text"}, new int[] {R.id.titleText});
            categoriesListView.setAdapter(categoriesListAdapter);
            
            // Set up list item click.
            categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		if (position >= 0) {
            			handleCategoriesListItemClick(position);
            		}
            	}
            }); 
        } catch (Exception e1) {
        	STUtils.error(TAG, "Error setting categoriesListView", e1);
        }
        
        // Scroll to the top once the views have been laid out.
     	scrollView.post(new Runnable() {		
    		public void run() {
    			scrollView.scrollTo(0, 0);
    		}
    	});
        
    }
    
    // Use the current location only when lat/long was passed; otherwise clear it.
    private void setTheLocationParams() {
    	
    	// When passedLatLong is true but the location is not yet known, the previous values are
    	// kept (initially empty strings).
    	if (passedLatLong) {
    		if (myDelegate.isLocationKnown()) {
            	latitude = String.valueOf(myDelegate.getMyLatitude());
            	longitude = String.valueOf(myDelegate.getMyLongitude());
    		}
    	} else {
    		latitude = "";
    		longitude = "";
    	}
    	
    }
    
    /**
     * Runs on the thread that created the activity. Codes 1 and 3 open level 3 and code 2 shows
     * the cannot-connect/saved-data message. Code 4, which handleDataListItemClick sends when
     * working offline, shows the offline message. Every code hides the progress bar first.
     */
    private Handler dataListButtonClickHandler = new Handler() {
    	
		public void handleMessage(Message msg) {
			
			progressBar.setVisibility(View.INVISIBLE);
	    	
			if (msg.what == 1 || msg.what == 3) {
				// Go to level 3
				showLevel3();
				
			} else if (msg.what == 2) {

	        	STUtils.displayCantConnectSavedDataMessage(STDestGuideLevel1.this);
	    		
	    	} else if (msg.what == 4) {
	    		
	    		STUtils.displayOfflineMessage(STDestGuideLevel1.this);
	    		
	    	}

		}
	};
	
    /**
     * Builds one row map per POI with keys image, text1 (name) and text2 (address). A POI that
     * cannot be read as a JSON object is logged and skipped. Null, empty or failing input yields a
     * single "No results found" row with a blank icon.
     */
    private void populateDataList() {
        
        dataList = new ArrayList<HashMap<String, String>>();
    	
        try {
        	if ((poisArray != null) && (poisArray.length() > 0)) {
        		
        		// Add the rows.
	        	for(int i = 0; i < poisArray.length(); i++) {
	                
	                try {
	                
	                JSONObject poi = poisArray.getJSONObject(i);

	                HashMap<String, String> li = new HashMap<String, String>();
	                
	                String name = "";
	                try { name = poi.getString("name"); } catch (Exception e) { }
	                
	                // Blank icon used unless a rating maps to a star drawable.
	                String finalImageSrc = "" + getResources().getIdentifier("blank1", "drawable", getPackageName());
	                
	                String detail = "";
	                try { 
	                	String rating = poi.getString("rating"); 
                    	// For example, rating "4" looks up drawable "star4_60". getIdentifier
                    	// returns 0 when no such drawable exists, so any id below 1 falls back to
                    	// blank1. A missing rating throws and keeps the blank icon.
                    	int drawableStarInt = getResources().getIdentifier("star" + rating + "_60", "drawable", getPackageName());
                    	if (drawableStarInt < 1) {
                    		drawableStarInt = getResources().getIdentifier("blank1", "drawable", getPackageName());
                    	}
                    	finalImageSrc = "" + drawableStarInt;
	                	
	                } catch (Exception e) { 
	                }
	                try { 
	                	detail = poi.getString("address");
	                	// An address of exactly " ," is treated as no address and shown as an
	                	// empty detail line.
	                	if ((detail != null) && (detail.equals(" ,"))) {
	                		detail = "";
	                	}
	                } catch (Exception e) { }
	                
	                li.put("image" , finalImageSrc);
	                li.put("text1", name);
	                li.put("text2", detail);
	                dataList.add(li);
	                
	                } catch (JSONException e) {
	            		STUtils.error(TAG, "Error getting poi.", e);
	            	}
	                
	        	}
	            
        	} else {
		        	
        		HashMap<String, String> li = new HashMap<String, String>();
				li.put("image" , "" + getResources().getIdentifier("blank1", "drawable", getPackageName()));
				li.put("text1", getString(R.string.phrase_No_results_found));
				li.put("text2", "");
				dataList.add(li);
        	}
           	
        } catch (Exception e) {
        	
        	HashMap<String, String> li = new HashMap<String, String>();
			li.put("image" , "" + getResources().getIdentifier("blank1", "drawable", getPackageName()));
			li.put("text1", getString(R.string.phrase_No_results_found));
			li.put("text2", "");
			dataList.add(li);
        	
        	STUtils.error(TAG, "Error populating dataList", e);
        	
        }
        
    }
    
    /**
     * Ignores clicks when there are no POIs, so the placeholder row does nothing. Otherwise it
     * stores the POI at the clicked position in the delegate for level 3 to read, or posts code 4
     * when offline.
     */
    private void handleDataListItemClick(int position) {
    	
    	if ((poisArray != null) && (poisArray.length() > 0)) {
	        	
    		progressBar.setVisibility(View.VISIBLE);
    	
	        try {
	        	
	        	JSONObject poi = poisArray.getJSONObject(position);
	        	
	        	// Handle Offline Work
	        	if (myDelegate.isWorkOffline()) {
	        		
	        		dataListButtonClickHandler.sendEmptyMessage(4);
	        		
	        	} else {
	        		// Open STDestGuideLevel3 with a web view for the POI URL.
	        		progressBar.setVisibility(View.INVISIBLE);
		    		showLevel3();
		    		myDelegate.setPoiJSON(poi);
	        	}
	        	
	        } catch (JSONException e) {
	    		STUtils.error(TAG, "Error getting selectedPOI.", e);
	    	}
    	}
    	
    }
	
	private void showLevel3() {
		
		try {
			
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	Intent nextScreen = new Intent(STDestGuideLevel1.this, STDestGuideLevel3.class);
	        // Request code 201 is the same for level 3 and for the nested level 1 screen.
	        startActivityForResult(nextScreen, 201);
	        
		} catch (Exception e) {
			
			STUtils.error(TAG, "Trouble loading STDestGuideLevel3 class", e);
			STUtils.displayDebugMessage(STDestGuideLevel1.this, getString(R.string.alert_title_Error));
			
		}
		
	}
    
    /**
     * One single-line row per sub-category, showing its "category" value, or an empty string when
     * that key is missing. Rows are in array order so that handleCategoriesListItemClick can index
     * subCategoriesArray by row position. Null, empty or failing input gives a single "No
     * categories" row.
     */
    private void populateCategoriesList() {
        
        categoriesList = new ArrayList<HashMap<String, String>>();
    	
        try {
			
	        if ((subCategoriesArray != null) && (subCategoriesArray.length() > 0)) {
	                
	                for(int i = 0; i < subCategoriesArray.length(); i++) {
	                
		                try {
		                	
		                JSONObject category = subCategoriesArray.getJSONObject(i);
		
		                HashMap<String, String> li = new HashMap<String, String>();  
		                
		                String name = "";
		                try { name = category.getString("category"); } catch (Exception e) { }
		                
		                li.put("text", name);
			            
		                categoriesList.add(li);
		            	
		                } catch (JSONException e) {
		        		
		        			STUtils.error(TAG, "Error getting category", e);
		        			
		        		}
	                
	            }
	            
	            
	        } else {
        	    	
	        	HashMap<String, String> li = new HashMap<String, String>();
	            li.put("text", getString(R.string.phrase_No_categories));
	            categoriesList.add(li);
	        	   
	        }
           	
        } catch (Exception e) {
        	
        	HashMap<String, String> li = new HashMap<String, String>();
	        li.put("text", getString(R.string.phrase_No_categories));
	        categoriesList.add(li);
        	
        	STUtils.error(TAG, "Error populating categoriesList", e);
        	
        }
        
    }
    
    /**
     * Same code mapping as the data list handler, except that codes 1 and 3 open a new
     * STDestGuideLevel1 rather than level 3.
     */
    private Handler categoriesListButtonClickHandler = new Handler() {
    	
		public void handleMessage(Message msg) {
			
			progressBar.setVisibility(View.INVISIBLE);
	    	
			if (msg.what == 1 || msg.what == 3) {
				// Go to level 1 again
				showLevel1();
				
			} else if (msg.what == 2) {

	        	STUtils.displayCantConnectSavedDataMessage(STDestGuideLevel1.this);
	    		
			} else if (msg.what == 4) {
	    		
	    		STUtils.displayOfflineMessage(STDestGuideLevel1.this);
	    		
	    	}
	
		}
	};
	
    /**
     * Saves the sub-category "id" (empty when missing) into selectedSubCategory, refreshes the
     * location fields, and starts the getter for the current trip and category. The getter is
     * given categoriesListButtonClickHandler, whose codes decide what happens next. The progress
     * bar shown here is hidden by that handler.
     */
    private void handleCategoriesListItemClick(int position) {
    	
    	if ((subCategoriesArray != null) && (subCategoriesArray.length() > 0)) {
        		
    		progressBar.setVisibility(View.VISIBLE);
    	
	        try {
	        	
	        	JSONObject jsonObject = subCategoriesArray.getJSONObject(position);
	        	
	        	try { selectedSubCategory = jsonObject.getString("id"); } catch (Exception e) { selectedSubCategory = ""; }
	        	
	        	// Handle Offline Work
	        	if (myDelegate.isWorkOffline()) {
	        		
	        		categoriesListButtonClickHandler.sendEmptyMessage(4);
	        		
	        	} else {
	        		
	        		// Must run before the getter is built so that the latitude and longitude
	        		// passed to it match passedLatLong.
	        		setTheLocationParams();
		        	
		            STDestGuideGetter sdgg = new STDestGuideGetter(categoriesListButtonClickHandler, 
		        							getApplicationContext(), myDelegate.getCurrentTripId(), 2, selectedCategory, selectedSubCategory, "", 1, 
		        							latitude, longitude, null);
		            sdgg.start();
	        	}
	        	
	        } catch (JSONException e) {
	    		STUtils.error(TAG, "Error getting selectedCategory", e);
	    	}
    	}
    	
    }
    
	private void showLevel1() {
		
		try {
			
	        Intent nextScreen = new Intent(STDestGuideLevel1.this, STDestGuideLevel1.class);
	        startActivityForResult(nextScreen, 201);
	        
		} catch (Exception e) {
			
			STUtils.error(TAG, "Trouble loading STDestGuideLevel1 class", e);
			STUtils.displayDebugMessage(STDestGuideLevel1.this, getString(R.string.alert_title_Error));
			
		}
		
	}
	
	@Override // from Menu.
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		// Show the AR option only when lat/long was passed.
			
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null))  {
		
			inflater.inflate(R.menu.main_menu_destinationguide_current, menu);
			
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				if (passedLatLong) {
					if (menuItem.getItemId() == R.id.menuARview)  {
						menuItem.setVisible(true);
						menuItem.setEnabled(true);
					}
				} else {
					if (menuItem.getItemId() == R.id.menuARview)  {
						menuItem.setVisible(false);
						menuItem.setEnabled(false);
					}
				}
			}
			return true;
			
		} else { 
			
			inflater.inflate(R.menu.notrip_menu, menu);
			return true;
			
		}
		
	}
	
	@Override // From Menu.
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null))  {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				if (passedLatLong) {
					if (menuItem.getItemId() == R.id.menuARview)  {
						menuItem.setVisible(true);
						menuItem.setEnabled(true);
					}
				} else {
					if (menuItem.getItemId() == R.id.menuARview)  {
						menuItem.setVisible(false);
						menuItem.setEnabled(false);
					}
				}
			}
		}
		return true;
	}
	
	/*
	 * Lifecycle stuff
	 */
	
	@Override
	protected void onStart() {
        super.onStart();
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	protected void onPause() {
        super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
