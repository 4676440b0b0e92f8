/*
 * Shows the current trip's itinerary as a list grouped by date, built from the "dates" array held
 * by the STDelegate singleton, with a final row for adding an item. getTheData turns the dates
 * into an insertion-ordered map from a display label to that date's items. populateItineraryItems
 * flattens that map into adapter rows and fills itineraryItemsList in the same order, so a row's
 * position indexes its item. A tap on an item starts STItineraryGetter's local lookup, and its
 * handler opens the detail screen or falls back to saved data. onCreate must run getTheData and
 * getTheViews before setTheViews, which needs both myDelegate and the found views.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STItineraryHome extends STScreen {

	private static final String TAG = STItineraryHome.class.getSimpleName();
	private boolean disableBack;
	private LinearLayout wholeView;
	private STDelegate myDelegate;

	private STListViewWithSections itineraryView;
	private Map<String, JSONArray> itineraryItemsByDate;
	private JSONArray dates;
	private JSONArray itineraryItemsList = new JSONArray();
	private Button plusButton;
	private Button deleteButton;

	/**
	 * isdf parses the older "date" field; osdf produces the label that serves as both the map key
	 * and the section header.
	 */
	SimpleDateFormat isdf = new SimpleDateFormat("MMMM dd,yyyy HH:mm:ss");
	SimpleDateFormat osdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stitineraryhome);

		getTheData();

		getTheViews();

		setTheViews();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so an absent alert still passes this
			// check and is then matched against the two constants.
			int alert = extras.getInt("passedAlert");
			if (alert > -1) {
				if (alert == STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
					STUtils.displayCantConnectSavedDataMessage(this);

				} else if (alert == STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE) {
					STUtils.displayOfflineSavedDataMessage(this);
				}
			}
			int message = extras.getInt("passedMessage");
			if (message == STConstants.PASS_DISABLE_BACK) {
				disableBack = true;
			}
		}

	}

	/**
	 * Reloads whatever itinerary the delegate now holds and rebinds the list, reusing the views
	 * found in onCreate.
	 */
	public void onRestart() {
		getTheData();
		setTheViews();
		super.onRestart();

	}

	private void getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());
		dates = myDelegate.getItineraryJSON();
		if (dates != null && dates.length() > 0) {
			// Insertion order keeps dates in the order the server sent them.
			itineraryItemsByDate = new LinkedHashMap<String, JSONArray>();
			for (int i = 0; i < dates.length(); i++) {
				/*
				 * Get the date
				 */
				String theDate = null;
				try {
					JSONObject theDateObject = dates.getJSONObject(i);
					String parseableDate = STUtils.getStringFromJSON(
							theDateObject, "parseableDate", "");
					String parseableDateFmt = STUtils.getStringFromJSON(
							theDateObject, "parseableDateFmt", "");
					String oldDate = STUtils.getStringFromJSON(
							theDateObject, "date", "");
					try {
						// The entry's own parseableDate and format are preferred; otherwise the
						// older "date" field is parsed with isdf, and if parsing fails the raw
						// "date" string becomes the label. Two entries that give the same label
						// share one key, and the later entry's items replace the earlier ones.
						if (parseableDate.length() > 0
								&& parseableDateFmt.length() > 0) {
							SimpleDateFormat psdf = new SimpleDateFormat(
									parseableDateFmt);
							theDate = osdf.format(psdf
									.parse(parseableDate));
						} else {
							theDate = osdf.format(isdf.parse(oldDate));
						}
					} catch (Exception e) {
						try {
							theDate = STUtils.getStringFromJSON(
									theDateObject, "date", "");
						} catch (Exception e2) {
							theDate = null;
							STUtils.error(TAG,
									"Error getting date for " + i, e2);
						}
					}

					if (theDate != null) {
						/*
						 * Get the itineraryItems for this date
						 */
						JSONArray itineraryItems = null;
						try {
							itineraryItems = theDateObject
									.getJSONArray("itineraryItems");
						} catch (Exception e2) {
							// A date without an itineraryItems array is still stored, with null
							// items, and so produces no rows.
							itineraryItems = null;
							STUtils.error(TAG, "Error getting itineraryItems for "
									+ i, e2);
						}

						/*
						 * Put the itineraryItems for this date into an array
						 * associated with a hash for the date
						 */
						itineraryItemsByDate.put(theDate, itineraryItems);
					}

				} catch (Exception e) {
					STUtils.error(TAG, "Error getting theDateObject " + i,
							e);
				}
			}
		} else {
			// The map is emptied here so the list shows only the add row.
			itineraryItemsByDate = new LinkedHashMap<String, JSONArray>();
			STUtils.error(TAG, "No itinerary data");
		}
	}

	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);

		itineraryView = (STListViewWithSections) findViewById(R.id.stItineraryHome_LV_DataList);
		itineraryView.setResizeToFullHeight(false);

		wholeView = (LinearLayout) findViewById(R.id.wholeView);

		plusButton = (Button) findViewById(R.id.stPlus);
		deleteButton = (Button) findViewById(R.id.stDelete);
	}

	private void setTheViews() {

		/*
		 * Progress Bar
		 */
		progressBar.setIndeterminate(true);
		// Hidden until an item tap starts a lookup.
		progressBar.setVisibility(View.INVISIBLE);

		/*
		 * Themes
		 */
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			itineraryView.setTheme(currentTheme, true);

			wholeView.setBackgroundColor(currentTheme.getTableCellHighlightBackgroundColor());
			// Failures while theming the optional header views are ignored, so the list still
			// shows.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {
				//do nothing
			}

		} else {
			itineraryView.setSelector(R.drawable.list_selector);
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

		/*
		 * Itinerary List
		 */
		if (itineraryItemsByDate != null) {
			/*
			 * Set up list
			 */
			int resourceIdDataListRow = R.layout.list_row_itinerary;
			try {

				/*
				 * Set up the adapter
				 */
				List<HashMap<String, String>> itineraryItemsOnThisDateList = populateItineraryItems();
				// Each row's "date" value fills the section header; it is non-empty only on a
				// date's first row.
				SimpleAdapter dataListAdapter = new SimpleAdapter(this,
						itineraryItemsOnThisDateList, resourceIdDataListRow,
						new String[] { "image", "text", "detail", "date" },
						new int[] { R.id.iconView, R.id.standoutText,
								R.id.detailText, R.id.sectionHeader });
				itineraryView.setAdapter(dataListAdapter);

				/*
				 * Set click listener
				 */
				itineraryView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// execute when an item is clicked
								if (position >= 0) {
									handleDataListItemClick(position);
								}
							}
						});

			} catch (Exception e) {
				STUtils.error(TAG, "Error setting itineraryView", e);
			}
		}

		/*
		 * Add button
		 */
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				STMenuController.addItineraryItemSelected(STItineraryHome.this,
						STItineraryHome.this);
			}
		});

		/*
		 * Delete button
		 */
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				STMenuController.deleteItineraryItemSelected(
						STItineraryHome.this, STItineraryHome.this);
			}
		});

	}

	private List<HashMap<String, String>> populateItineraryItems() {
		List<HashMap<String, String>> itineraryItemsOnThisDateList = new ArrayList<HashMap<String, String>>();
		// rebuilt on every call so list positions match the rows
		itineraryItemsList = new JSONArray();
		// Walks the dates in insertion order, so rows follow the server's date order.
		Iterator<String> mapItr = itineraryItemsByDate.keySet().iterator();
		String lastDate = "";
		while (mapItr.hasNext()) {
			String theDate = mapItr.next();
			JSONArray itineraryItemsOnThisDate = itineraryItemsByDate
					.get(theDate);
			if (itineraryItemsOnThisDate != null
					&& itineraryItemsOnThisDate.length() > 0) {
				for (int i = 0; i < itineraryItemsOnThisDate.length(); i++) {
					String timeString = "";
					String detailString = "";
					String iiType = "";
					String dateString = "";
					try {
						JSONObject itineraryItem = itineraryItemsOnThisDate
								.getJSONObject(i);
						// Added before its fields are read so its index matches its row position.
						itineraryItemsList.put(itineraryItem);
						int hr = 0;
						try {
							hr = Integer.parseInt(itineraryItem
									.getString("hr"));
						} catch (Exception e) {
							// do nothing
						}
						int min = 0;
						try {
							min = Integer.parseInt(itineraryItem
									.getString("min"));
						} catch (Exception e) {
							// do nothing
						}

						// lastDate carries over between dates, so only the first item under each
						// date gets the header text.
						if (!theDate.equals(lastDate)) {
							dateString += theDate;
						}
						lastDate = theDate;

						// Missing or non-numeric hr and min default to 0; a result of " 00:00" is
						// shown as a single space instead of a time.
						timeString += " " + STUtils.pad(hr) + ":"
								+ STUtils.pad(min);
						if (timeString.equals(" 00:00")) {
							timeString = " ";
						}
						detailString += itineraryItem.getString("value");
						// replace HTML entities
						detailString = STUtils.replaceHTMLEntities(detailString, 4000);

						// determine icon to display

						iiType = itineraryItem.getString("type");

					} catch (JSONException e) {
						// do nothing
					}

					HashMap<String, String> li = new HashMap<String, String>();

					String icontype = "other";

					try {
						STUtils.debug(TAG, iiType);
						// The icon name is the type with underscores removed; for example,
						// "car_rental" looks up "icon_carrental", and getIdentifier returns 0 when
						// no drawable has that name.
						icontype = iiType.replaceAll("_", "");
						STUtils.debug(TAG, "icontype = " + icontype);
					} catch (Exception e) {
						// do nothing
					}

					li.put("image", ""
							+ getResources().getIdentifier("icon_" + icontype,
									"drawable", getPackageName()));
					li.put("text", timeString);
					li.put("detail", detailString);
					li.put("date", dateString);
					itineraryItemsOnThisDateList.add(li);

				}
			}

		}

		// The add row is always appended last, after every item row.
		HashMap<String, String> li = new HashMap<String, String>();
		li.put("image", ""
				+ getResources().getIdentifier("icon_other", "drawable",
						getPackageName()));
		li.put("text", getString(R.string.button_Add_item));
		li.put("detail", getString(R.string.detail_addItem));
		li.put("date", getString(R.string.link_more));
		itineraryItemsOnThisDateList.add(li);

		return itineraryItemsOnThisDateList;
	}

	private void handleDataListItemClick(int position) {

		// The add row follows the items, so with no items it is the first row.
		if (itineraryItemsList != null) {
			if (position >= itineraryItemsList.length()) {
				// Add Item
				STMenuController.addItineraryItemSelected(STItineraryHome.this,
						STItineraryHome.this);
			} else {
				// 0 is View.VISIBLE.
				progressBar.setVisibility(0);
				try {
					JSONObject jsonObject = itineraryItemsList
							.getJSONObject(position);
					long id = -1;
					try {
						// An unreadable id is sent as -1.
						id = Long.parseLong(jsonObject.getString("id"));
					} catch (Exception e) {
						// do nothing
					}
					/*
					 * Work offline
					 */
					if (myDelegate.isWorkOffline()) {
						// Code 4 is sent without starting the getter thread.
						showDetailSelectedItemClickHandler.sendEmptyMessage(4);
						return;

					}

					// The getter's "aiidet" action searches the delegate's cached itinerary for
					// this id.
					STItineraryGetter sig = new STItineraryGetter(STItineraryHome.this,
							showDetailSelectedItemClickHandler,
							getApplicationContext(),
							myDelegate.getCurrentTripId(), id, null, "aiidet");
					sig.start();
				} catch (JSONException e) {
					STUtils.error(TAG, "Error getting selectedPOI.",
							e);
				}
			}
		}

	}

	/**
	 * Created on the UI thread, so it can update views when the getter thread sends its code; 4 is
	 * View.INVISIBLE.
	 */
	private Handler showDetailSelectedItemClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(4);

			// Code 3 (no match) also opens the detail screen, with the delegate's item JSON set to
			// null.
			if (msg.what == 1 || msg.what == 3) {
				showDetailActivity();

			} else {
				JSONObject previousSavedObject = null;
				try {
					previousSavedObject = STUtils
							.getFromFile(
									"itineraryData.txt",
									myDelegate.getEmail() + "_"
											+ myDelegate.getCurrentTripId(),
									STItineraryHome.this);
				} catch (Exception e) {
					// do nothing
				}
				// If a saved file exists, its dates replace the delegate's itinerary and no
				// message is shown; the messages for codes 2 and 4 appear only when nothing is
				// saved.
				if (previousSavedObject != null) {
					try {
						JSONArray datesArray = previousSavedObject
								.getJSONArray("dates");
						myDelegate.setItineraryJSON(datesArray);
					} catch (JSONException e) {
						// do nothing
					}

				} else if (msg.what == 2) {
					STUtils.displayCantConnectSavedDataMessage(STItineraryHome.this);
				} else if (msg.what == 4) {
					STUtils.displayOfflineMessage(STItineraryHome.this);
				}
			}
		}
	};

	private void showDetailActivity() {
		try {
			Intent myIntent = new Intent(STItineraryHome.this,
					STItineraryItemDetail.class);
			// Started with request code 201.
			startActivityForResult(myIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "Trouble loading STItineraryItemDetail class", e);
			STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
		}
	}

	/*
	 * Methods for Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The trip menu is shown only when the delegate is in a trip and has a current trip id.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	public void closePage() {
		finish();

	}

	public void closeApp() {
		// Each of these finishes with a result code that tells the calling screen what to do next.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();

	}

	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();

	}

	public void backToStartOpenLogIn() {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();

	}

	/*
	 * Back button pressed.
	 */
	@Override
	public void onBackPressed() {
		// Set when onCreate received PASS_DISABLE_BACK; Back then goes to the trip home instead of
		// the previous screen.
		if (disableBack) {
			backToStartOpenTripHome();
		} else {
			super.onBackPressed();
		}

	}
}
