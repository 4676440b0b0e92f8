/*
 * Builds a destination-guide screen: a location spinner, a list of places with star-rating images
 * and addresses, a list of categories, and an optional questions entry. getTheData pulls metadata,
 * locations, places and categories from the shared STDelegate into fields, getTheViews binds the
 * layout's views, and setTheViews themes them and fills their adapters, so the three must run in
 * that order. Picking a location or a category starts an STDestGuideGetter that reports back
 * through one of three Handlers using message codes. Codes 1 or 3 reload the page or open a deeper
 * level, 2 shows a can't-connect message, and 4 shows an offline message.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STDestGuideHome extends STSensorsActivity {

	private static final String TAG = STDestGuideHome.class.getSimpleName();

	private STDelegate myDelegate;
	
	private ScrollView scrollView;
	private TextView mainTitle;
	private TextView dataTitle;
	private TextView categoriesTitle;	
	private LinearLayout topView;
	private LinearLayout mainView;
	private LinearLayout googleLogoView;
		
	/**
	 * Unique city names from the delegate, with the current-location label always appended last.
	 * It backs the spinner's ArrayAdapter.
	 */
	private ArrayList<String> locations;	
    /**
     * Spinner position of the location whose data is loaded. It is used to put the spinner back
     * after a failed change, and to skip selection callbacks that land on the same position.
     */
    private int lastSelected;
	private String selectedCategory;
	private String searchDestination;
	/**
	 * Read from the metadata. It picks the title text, the initial spinner position, whether the
	 * questions row shows and whether the AR menu item is enabled.
	 */
	private boolean passedLatLong;

	private JSONObject metaDataObject;

	private ArrayList<HashMap<String, String>> dataList;
	private STListView dataListView;
	private JSONArray poisArray;
	
	private ArrayList<HashMap<String, String>> categoriesList;
	private STListView categoriesListView;
	private JSONArray categoriesArray;
	
	private ArrayList<HashMap<String, String>> questionsList;
	private STListView questionsView;
	
	private Spinner locationSpinner;
	
	/**
	 * Filled by setTheLocationParams. Both are empty strings whenever the search goes by
	 * destination name instead of coordinates.
	 */
	private String latitude = "";
	private String longitude = "";
	/**
	 * Null when searching by coordinates; otherwise the spinner's selected text.
	 */
	private String searchDestinationToPass;
	
	/**
	 * All three handlers hide the progress bar for every code before acting. This one reloads the
	 * current page on success. The no-argument Handler binds to the looper of the thread creating
	 * the activity, so handleMessage runs there.
	 */
	private Handler locationToggleButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1 || msg.what == 3) {
				// successful call, so update the page
				showLevel0();
			} else if (msg.what == 2) {
				STUtils.displayCantConnectSavedDataMessage(STDestGuideHome.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STDestGuideHome.this);
			}
		}
	};

	/**
	 * Same message codes as above, but success opens the level 3 screen.
	 */
	private Handler dataListButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1 || msg.what == 3) {
				// successful call, so show level3
				showLevel3();
			} else if (msg.what == 2) {
				STUtils.displayCantConnectSavedDataMessage(STDestGuideHome.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STDestGuideHome.this);
			}
		}
	};

	/**
	 * Same message codes, but success opens the level 1 screen.
	 */
	private Handler categoriesListButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1 || msg.what == 3) {
				// successful call, so show level1
				showLevel1();
			} else if (msg.what == 2) {
				STUtils.displayCantConnectSavedDataMessage(STDestGuideHome.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STDestGuideHome.this);
			}
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getTheData, because getTheData already looks up
		// googleLogoView with findViewById.
		setContentView(R.layout.stdestguide);

        // set up the data on the page.
		getTheData();
		getTheViews();
		setTheViews(true);

	}
	
	private void getTheData()
	{
		myDelegate = STDelegate.getInstance(this.getApplicationContext());
		googleLogoView = (LinearLayout) findViewById(R.id.googleLogoView);

		// Starts out null and is set only by setTheLocationParams.
		searchDestinationToPass = null;

		try {
			metaDataObject = myDelegate.getMetaDataObject();
			if (metaDataObject != null) {	
				try {
					// The logo stays visible only when acknowledgement is exactly "google_places".
					// A missing key throws, and the catch also hides it.
					String acknowledgement = metaDataObject.getString("acknowledgement");
					if (acknowledgement == null || ! acknowledgement.equals("google_places")) {
						googleLogoView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					googleLogoView.setVisibility(View.GONE);
				}
				
				try {
					// Each key is read in its own try, so a missing key only defaults that one
					// field to "" or false.
					selectedCategory = metaDataObject.getString("category");
				} catch (Exception e) {
					selectedCategory = "";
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
				selectedCategory = "";
				searchDestination = "";
				passedLatLong = false;
				STUtils.error(TAG, "MetaDataObject is null", null);
			}
		} catch (Exception e) {
			metaDataObject = null;
			selectedCategory = "";
			searchDestination = "";
			passedLatLong = false;
			STUtils.error(TAG, "Error getting metaDataObject", e);
		}

		locations = new ArrayList<String> ();
		// Duplicate names are dropped, e.g. names A, B, A give [A, B]. An entry that has no name
		// throws JSONException and is skipped.
		if (myDelegate.getLocations() != null && myDelegate.getLocations().length() > 0) {
			for (int i=0; i<myDelegate.getLocations().length(); i++) {
				try {
					String aCity = myDelegate.getLocations().getJSONObject(i).getString("name");
					if (! locations.contains(aCity)) {
						locations.add(aCity);
						STUtils.debug(TAG, "Adding " + aCity);
					} else {
						STUtils.debug(TAG, "Not Adding " + aCity);
					}
				} catch (JSONException e) {
					STUtils.debug(TAG, "Error " + e.toString());
				}
			}
		} else {
			STUtils.debug(TAG, "myDelegate.getLocations was null");
			// Without any delegate locations the spinner gets a single entry, the
			// searchDestination read above, which may be "".
			locations.add(searchDestination);
		}
		if (! locations.contains(R.string.button_Current_location)) {
			// The label ends up last, and setTheViews relies on that by using locations.size()-1
			// as the current-location position.
			locations.add(getString(R.string.button_Current_location));
		}

		try {
			// A failure leaves the array null, and populateDataList and populateCategoriesList
			// then show one placeholder row.
			poisArray = myDelegate.getPoisJSON();
		} catch (Exception e) {
			poisArray = null;
			STUtils.error(TAG, "Error getting poisArray", e);
		}
		try {
			categoriesArray = myDelegate.getCategoriesJSON();
		} catch (Exception e) {
			categoriesArray = null;
			STUtils.error(TAG, "Error getting categoriesArray", e);
		}

	}
	
	private void getTheViews()
	{
		progressBar = (ProgressBar)this.findViewById(R.id.stProgress);
		mainTitle = (TextView) this.findViewById(R.id.stTitleBar);
		dataTitle = (TextView) this.findViewById(R.id.stDestGuide_TV_DataTitle);
		categoriesTitle = (TextView) this.findViewById(R.id.stDestGuide_TV_CategoriesTitle);
		dataListView = (STListView) this.findViewById(R.id.stDestGuide_LV_DataList);
		dataListView.setSelector(R.drawable.list_selector);
		categoriesListView = (STListView) this.findViewById(R.id.stDestGuide_LV_CategoriesList);
		categoriesListView.setSelector(R.drawable.list_selector);
		questionsView = (STListView) this.findViewById(R.id.stDestGuide_LV_Questions);
		questionsView.setSelector(R.drawable.list_selector);
		locationSpinner = (Spinner)findViewById(R.id.stDestGuideHomeSpinner);
		scrollView = (ScrollView) this.findViewById(R.id.stDestGuide_SV);
		topView = (LinearLayout) findViewById(R.id.topView);
		mainView = (LinearLayout) findViewById(R.id.mainView);
	}
	
	/**
	 * firstTime is true only from onCreate; showLevel0 passes false. The spinner adapter, its
	 * initial selection and its listener are therefore set once, and a reload keeps the user's
	 * choice without firing the listener again.
	 */
	private void setTheViews(boolean firstTime)
	{
    	progressBar.setIndeterminate(true);
    	progressBar.setVisibility(ProgressBar.INVISIBLE);

    	// handle the theme
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			dataListView.setTheme(currentTheme, true);
			categoriesListView.setTheme(currentTheme, true);
			questionsView.setTheme(currentTheme, true);

			// set text colors and background colors
			dataTitle.setTextColor(currentTheme.getHeadingTextColor());
			dataTitle.setBackgroundColor(currentTheme.getHeadingBackgroundColor());
			categoriesTitle.setTextColor(currentTheme.getHeadingTextColor());
			categoriesTitle.setBackgroundColor(currentTheme.getHeadingBackgroundColor());
			topView.setBackgroundColor(currentTheme.getHintBackgroundColor());
			mainView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());

			// set nav bar and stella visibility
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				// set screen background
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {};
		} else {
			// Without a theme the header image is forced visible.
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}    	

    	if (firstTime) {
        	// ArrayAdapter-populated spinner
        	ArrayAdapter<String> adapter = new ArrayAdapter <String> (this, android.R.layout.simple_spinner_item, locations);
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	locationSpinner.setAdapter(adapter);
    	}

		if (passedLatLong) {
	    	mainTitle.setText(getString(R.string.stdestguide_titlebar) + " " + getString(R.string.text_current_location));
	        if (firstTime) {
				// Position of the current-location label, e.g. 3 entries give 2. lastSelected is
				// set to the same value, so the selection callback this causes does not start a
				// fetch.
				lastSelected = locations.size()-1;
				locationSpinner.setSelection(locations.size()-1);
	        }
			questionsView.setVisibility(View.GONE);
		} else {
	    	mainTitle.setText(getString(R.string.stdestguide_titlebar) + " " + searchDestination);
	        if (firstTime) {
				// Position 0 is the first delegate city, or searchDestination when there were
				// none. It matches lastSelected for the same reason as above.
				lastSelected = 0;
				locationSpinner.setSelection(lastSelected);
	        }
	        
			// The questions row is shown only when this string resource reads exactly "true".
			String showCQ = getString(R.string.showCommunityQuestions);
			if (showCQ.equals("true")) {
				questionsView.setVisibility(View.VISIBLE);
			} else {
				questionsView.setVisibility(View.GONE);
			}
	        
		}
        if (firstTime) {
        	// The listener is attached after the initial selection and lastSelected are set, so
        	// the first callback compares equal and is ignored.
        	locationSpinner.setOnItemSelectedListener(spinnerListener);
        }

       	dataTitle.setText(getString(R.string.stdestguide_titlebarT1));
    	categoriesTitle.setText(getString(R.string.stdestguide_titlebarB1));
       	
		int resourceIdDataListRow = R.layout.list_row_destguide;
		try {
		   	populateDataList();
	        // The "image" value is a drawable resource id held as a string. SimpleAdapter parses
	        // it and loads that resource into the row's ImageView.
	        SimpleAdapter dataListAdapter = new SimpleAdapter(this, dataList, resourceIdDataListRow, new String[] { "image", "text1", "text2"}, new int[] { R.id.iconView, R.id.titleText, R.id.detailText });
	        dataListView.setAdapter(dataListAdapter);
	        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position >= 0) {
						handleDataListItemClick(position);
					}
				}
			});
		} catch (Exception e) {
			STUtils.error(TAG, "Error setting dataListView", e);
		}

		int resourceIdCategoriesListRow = R.layout.list_row_noicon_1line_menu;
		try {
			populateCategoriesList();
	        SimpleAdapter categoriesListAdapter = new SimpleAdapter(this, categoriesList, resourceIdCategoriesListRow, new String[] { "text" }, new int[] { R.id.titleText });
			ViewGroup.LayoutParams params = STUtils.getLayoutParams(categoriesListView, categoriesListAdapter, 5);
			categoriesListView.setLayoutParams(params);
			
	        categoriesListView.setAdapter(categoriesListAdapter);
	        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position >= 0) {
						handleCategoriesListItemClick(position);
					}
				}
			});
		} catch (Exception e) {
			STUtils.error(TAG, "Error setting categoriesListView", e);
		}
		
		int resourceIdQuestionsListRow = R.layout.list_row_noicon_1line_menu;
		try {
			populateQuestionsView();
	        SimpleAdapter questionsAdapter = new SimpleAdapter(this, questionsList, resourceIdQuestionsListRow, new String[] { "text" }, new int[] { R.id.titleText });
			ViewGroup.LayoutParams params = STUtils.getLayoutParams(questionsView, questionsAdapter, 5);
			questionsView.setLayoutParams(params);
			
	        questionsView.setAdapter(questionsAdapter);
	        questionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position >= 0) {
						handleQuestionsClick(position);
					}
				}
			});
		} catch (Exception e) {
			STUtils.error(TAG, "Error setting categoriesListView", e);
		}

		// Posting defers the scroll until the queued layout of the resized lists has run, so the
		// page opens at the top.
		scrollView.post(new Runnable() { 
		    public void run() { 
		    	scrollView.scrollTo(0, 0);
		    } 
		});
	}

	/**
	 * Returns false only when the current-location label is selected and the delegate has no known
	 * position. In every other case true is returned: coordinates for the current location,
	 * otherwise empty coordinates plus the spinner text as the destination. On false the fields
	 * are still overwritten, but callers then start no fetch.
	 */
	private boolean setTheLocationParams()
	{
		boolean useLatLong = false;
		boolean returnValue = true;
		
		String sd = locationSpinner.getSelectedItem().toString();
		if (sd.equals(getString(R.string.button_Current_location))) {
			if (myDelegate.isLocationKnown()) {
				latitude = String.valueOf(myDelegate.getMyLatitude());
				longitude = String.valueOf(myDelegate.getMyLongitude());
				useLatLong = true;
				returnValue = true;
				searchDestinationToPass = null;
			} else {
				returnValue = false;
			}
		} 
		if (! useLatLong) {
			latitude = "";
			longitude = "";
			searchDestinationToPass = sd;
		}
		return returnValue;
	}
  
	/**
	 * When true, the next location change is swallowed once and the flag is cleared.
	 */
	boolean ignoreNextSelection = false;
    MyOnItemSelectedListener spinnerListener = new MyOnItemSelectedListener();
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent,
				View v, int pos, long row) {
        	// setSelection calls made by this class also fire onItemSelected. Comparing with
        	// lastSelected turns reverts to the loaded position into no-ops.
        	if (pos != lastSelected) {
        		handleLocationToggleButtonClick();
        	}
        }
    
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
    
	private void handleLocationToggleButtonClick()
	{
		// On the swallowed path the progress bar is not shown at all.
		if (! ignoreNextSelection) {
			progressBar.setVisibility(ProgressBar.VISIBLE);	
			try {
				if (myDelegate.isWorkOffline()) {
					locationToggleButtonClickHandler.sendEmptyMessage(4);
				} else {
					boolean isOK = true;
					String sd = locationSpinner.getSelectedItem().toString();
					// Choosing the current location with GPS unavailable shows the GPS message and
					// puts the spinner back. That revert lands on lastSelected, so it triggers no
					// fetch.
					if (sd.equals(getString(R.string.button_Current_location)) && myDelegate.isNoGPS()) {
						isOK = false;
						STUtils.displayGPSMessage(this);
						progressBar.setVisibility(ProgressBar.INVISIBLE);	
						locationSpinner.setSelection(lastSelected);
					}
					if (isOK) {
						
						if (setTheLocationParams()) {
							// Results go to locationToggleButtonClickHandler, which reloads this
							// page on success. The categories click passes 1 and a category id
							// where this call passes 0 and "".
							STDestGuideGetter sdgg = 
									new STDestGuideGetter(locationToggleButtonClickHandler, getApplicationContext(),
									myDelegate.getCurrentTripId(), 0, "", "", "", 1, 
									latitude, longitude, searchDestinationToPass);
							sdgg.start();
							// lastSelected moves as soon as the thread starts, not when it
							// succeeds. A code 2 or 4 result therefore leaves the spinner on the
							// new entry.
							lastSelected = locationSpinner.getSelectedItemPosition();
						} else {
							STUtils.displayErrorMessage(this, this.getString(R.string.gps_dialog_message2));
							progressBar.setVisibility(ProgressBar.INVISIBLE);	
							locationSpinner.setSelection(lastSelected);
						}
					}
				}
			} catch (Exception e) {
				STUtils.error(TAG, "Problem after click ", e);
			}
		} else {
			ignoreNextSelection = false;
		}
	}

	/**
	 * Rereads everything from the delegate and reapplies the views without the first-time spinner
	 * setup.
	 */
	private void showLevel0()
	{
		// reload the data and refresh the page
	    try {
			getTheData();
			setTheViews(false);
	    } catch (Exception e) {
	    	STUtils.error(TAG, "Trouble loading STDestGuideHome class", e);
	    	STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));       	
	    }
	}

	/**
	 * Builds one row per place. The rating picks a drawable named "star" + rating + "_60", e.g.
	 * rating 4 gives star4_60. getIdentifier returns 0 for an unknown name, which falls back to
	 * blank1. An address of exactly " ," is shown as empty. A null or empty array yields a single
	 * "No results found" row.
	 */
	private void populateDataList()
	{
		HashMap<String, String> li;
		dataList = new ArrayList<HashMap<String, String>>();
		try {
			if (poisArray != null && poisArray.length() > 0) {
				for (int i=0; i<poisArray.length(); i++) {
					try {
						JSONObject poi = poisArray.getJSONObject(i);
						li = new HashMap<String, String>();
						String name = "";
						try {
							name = poi.getString("name");
						} catch (Exception e) {
							name = "";
						}
						String s = "" + getResources().getIdentifier("blank1", "drawable", getPackageName());
						String ratingImage;
						try {
							String rating = poi.getString("rating");
							int ratingResId = getResources().getIdentifier("star" + rating + "_60", "drawable", getPackageName());
							if (ratingResId < 1) {
								ratingResId = getResources().getIdentifier("blank1", "drawable", getPackageName());
							}
							ratingImage = "" + ratingResId;
						} catch (Exception e) {
							ratingImage = "" + getResources().getIdentifier("blank1", "drawable", getPackageName());
						}
						String address;
						try {
							address = poi.getString("address");
							if (address != null && address.equals(" ,")) {
								address = "";
							}
						} catch (Exception e) {
							address = "";
						}
			        	li.put("image", ratingImage);
			        	li.put("text1", name);
			        	li.put("text2", address);
			        	dataList.add(li);
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting poi.", e);
					}
				} // for loop
			} else {
				li = new HashMap<String, String>();
				li.put("image", "" + getResources().getIdentifier("blank1", "drawable", getPackageName()));
				li.put("text1", getString(R.string.phrase_No_results_found));
        		li.put("text2", "");
	        	dataList.add(li);
			}
		} catch (Exception e) {
			li = new HashMap<String, String>();
			li.put("image", "" + getResources().getIdentifier("blank1", "drawable", getPackageName()));
			li.put("text1", getString(R.string.phrase_No_results_found));
    		li.put("text2", "");
        	dataList.add(li);
			STUtils.error(TAG, "Error populating dataList", e);
		} // try creating the list
	}

	/**
	 * The position indexes poisArray directly. The placeholder row is ignored because this guard
	 * fails when the array is null or empty.
	 */
	private void handleDataListItemClick(int position)
	{
		if (poisArray != null && poisArray.length() > 0) {
			progressBar.setVisibility(ProgressBar.VISIBLE);	
			try {
				JSONObject poi = poisArray.getJSONObject(position);
				// Offline is routed through the handler, so the progress bar is hidden and the
				// offline message shown on the handler's thread.
				if (myDelegate.isWorkOffline()) {
					dataListButtonClickHandler.sendEmptyMessage(4);
				} else {
					progressBar.setVisibility(ProgressBar.INVISIBLE);	
					showLevel3();
					myDelegate.setPoiJSON(poi);
				}
			} catch (JSONException e) {
				STUtils.error(TAG, "Error getting selectedPOI.", e);
			}
		}
	}

	private void showLevel3()
	{
		// go down into level 3
	    try {
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);	
			startActivityForResult(new Intent(this, STDestGuideLevel3.class), 201);
	    } catch (Exception e) {
	    	STUtils.error(TAG, "Trouble loading STDestGuideLevel3 class", e);
	    	STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));       	
	    }
	}

	/**
	 * Always exactly one fixed row; its click is handled by handleQuestionsClick regardless of
	 * position.
	 */
	private void populateQuestionsView()
	{
		HashMap<String, String> li;
		
		questionsList = new ArrayList<HashMap<String, String>>();
		li = new HashMap<String, String>();
        li.put("text", "Questions?");
        questionsList.add(li);
	}

	private void handleCategoriesListItemClick(int position)
	{
		// This guard makes a click on the "No categories" placeholder do nothing.
		if (categoriesArray != null && categoriesArray.length() > 0) {
			progressBar.setVisibility(ProgressBar.VISIBLE);	
			JSONObject jsonObject;
			try {
				jsonObject = categoriesArray.getJSONObject(position);
				try {
					// A category without an id is sent with an empty id rather than skipped.
					selectedCategory = jsonObject.getString("id");
				} catch (Exception e) {
					selectedCategory = "";
				}
				if (myDelegate.isWorkOffline()) {
					categoriesListButtonClickHandler.sendEmptyMessage(4);
				} else {
					// The result goes to categoriesListButtonClickHandler, which opens level 1 on
					// success. If the current location is unknown, the error dialog is shown and
					// nothing is fetched.
					if (setTheLocationParams()) {
						STDestGuideGetter sdgg = 
								new STDestGuideGetter(categoriesListButtonClickHandler, getApplicationContext(),
								myDelegate.getCurrentTripId(), 1, selectedCategory, "", "", 1, 
								latitude, longitude, searchDestinationToPass);
						sdgg.start();
					} else {
						STUtils.displayErrorMessage(this, this.getString(R.string.gps_dialog_message2));
						progressBar.setVisibility(ProgressBar.INVISIBLE);
					}
				} // go get the category list
			} catch (JSONException e) {
				STUtils.error(TAG, "Error getting selectedCategory", e);
			}
		}
	}

	/**
	 * One row per category using its "category" text, with "" when that key is missing. A null or
	 * empty array yields a single "No categories" row.
	 */
	private void populateCategoriesList()
	{
		HashMap<String, String> li;
		
		categoriesList = new ArrayList<HashMap<String, String>>();
		try {
			if (categoriesArray != null && categoriesArray.length() > 0) {
				for (int i=0; i<categoriesArray.length(); i++) {
					try {
						JSONObject category = categoriesArray.getJSONObject(i);
						li = new HashMap<String, String>();
						String name = "";
						try {
							name = category.getString("category");
						} catch (Exception e) {
							name = "";
						}
			        	li.put("text", name);
			        	categoriesList.add(li);
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting category", e);
					}
				} // for loop
			} else {
				li = new HashMap<String, String>();
				li.put("text", getString(R.string.phrase_No_categories));
				categoriesList.add(li);
			}
		} catch (Exception e) {
			li = new HashMap<String, String>();
			li.put("text", getString(R.string.phrase_No_categories));
        	categoriesList.add(li);
			STUtils.error(TAG, "Error populating categoriesList", e);
		} // try creating the list
	}


	/**
	 * The city id comes from the first delegate location entry; the spinner position is only
	 * logged. Null locations or a missing id throw, and the exception is logged with no screen
	 * opened.
	 */
	private void handleQuestionsClick(int position)
	{
		try {
			int selected = locationSpinner.getSelectedItemPosition();
			JSONObject cityOBject = myDelegate.getLocations().getJSONObject(0);
			long cityId = cityOBject.getLong("id");
			STUtils.debug(TAG, "Selected " + selected + " " + cityOBject.getString("name"));

			Intent cqi = new Intent(this, STCommunityQuestionsView.class);
			Bundle bundle = new Bundle();
			bundle.putLong("reId", cityId);
			bundle.putString("cqt", "CITY");
			cqi.putExtras(bundle);
			// Uses the same request code, 201, as the level 1 and level 3 launches.
			startActivityForResult(cqi, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "Error", e);
		}
	}


	private void showLevel1()
	{
		// go down into level 1
	    try {
			startActivityForResult(new Intent(this, STDestGuideLevel1.class), 201);
	    } catch (Exception e) {
	    	STUtils.error(TAG, "Trouble loading STDestGuideLevel1 class", e);
	    	STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));       	
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // Both the in-trip test and a non-null trip id are needed for the trip menu. Otherwise the
	    // no-trip menu is inflated with no item changes.
	    if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
	        inflater.inflate(R.menu.main_menu_destinationguide_current, menu);
	        for (int i=0; i<menu.size(); i++) {
	        	MenuItem menuItem = menu.getItem(i);
	        	if (passedLatLong) {
		        	if (menuItem.getItemId() == R.id.menuARview) {
		        		menuItem.setVisible(true);
		        		menuItem.setEnabled(true);
		        	}
				} else {
		        	if (menuItem.getItemId() == R.id.menuARview) {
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

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Runs before each display of the menu. The AR item therefore follows passedLatLong, which
		// a reload through getTheData can change after onCreateOptionsMenu ran.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
	        for (int i=0; i<menu.size(); i++) {
	        	MenuItem menuItem = menu.getItem(i);
	        	if (passedLatLong) {
		        	if (menuItem.getItemId() == R.id.menuARview) {
		        		menuItem.setVisible(true);
		        		menuItem.setEnabled(true);
		        	}
				} else {
		        	if (menuItem.getItemId() == R.id.menuARview) {
		        		menuItem.setVisible(false);
		        		menuItem.setEnabled(false);
		        	}
				}
	        }
	        return true;
		} else {
	        return true;
		}
	}

	/**
	 * These lifecycle overrides only call the superclass. No state is saved here; onCreate reloads
	 * everything from the delegate.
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
