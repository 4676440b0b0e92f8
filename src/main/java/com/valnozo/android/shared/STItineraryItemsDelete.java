/*
 * Shows the current trip's itinerary items as one flat list grouped by formatted date, and lets
 * the user delete an item that is not a flight after confirming. onCreate and onRestart read the
 * itinerary JSON from the shared STDelegate into an ordered date-to-items map.
 * populateItineraryItems then turns that map into adapter rows and records each item in
 * itineraryItemsList at the same index. A row tap looks up that item, stores its id in selectedId
 * and shows a confirm dialog whose OK button starts an STItineraryGetter. The getter's result
 * arrives on deleteSelectedItemClickHandler, which reopens STItineraryHome or falls back to
 * itinerary data saved on file.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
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

public class STItineraryItemsDelete extends STScreen {
	private static final String TAG = STItineraryItemsDelete.class
			.getSimpleName();

	private STDelegate myDelegate;
	private JSONArray dates;
	private Map<String, JSONArray> itineraryItemsByDate;
	private STListView itineraryView;
	private LinearLayout wholeView;
	/**
	 * isdf parses the "date" field when no explicit format is given; osdf produces the date label
	 * shown in each row and used as the map key.
	 */
	SimpleDateFormat isdf = new SimpleDateFormat("MMMM dd,yyyy HH:mm:ss");
	SimpleDateFormat osdf = new SimpleDateFormat("MMM dd, yyyy");
	SimpleAdapter dataListAdapter;
	/**
	 * Indexed by adapter position and rebuilt on every populateItineraryItems call, so a tap
	 * position is only meaningful against the latest build.
	 */
	private JSONArray itineraryItemsList = new JSONArray();
	/**
	 * Carries the id from the row tap to okClickListener, which runs later; it is -1 before any
	 * tap and when the item's id can't be parsed.
	 */
	private long selectedId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stitinerarydelete);

		getTheData();
		getTheViews();
		setTheViews();
	}

	@Override
	public void onRestart() {
		// Views found in onCreate still exist on restart, so only the data is reread and the
		// adapter rebuilt, which picks up changes such as a finished delete.
		getTheData();
		setTheViews();
		super.onRestart();
	}

	private void getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());

		dates = myDelegate.getItineraryJSON();
		// With no data the map is left as it was (null on first load), and setTheActivities skips
		// building the list when the map is null or empty.
		if (dates == null || dates.length() <= 0) {
			STUtils.error(TAG, "No itinerary data");
		} else {
			// Insertion order keeps dates in the order of the source array; a later date object
			// that formats to the same label replaces the earlier one's items.
			itineraryItemsByDate = new LinkedHashMap<String, JSONArray>();
			for (int i = 0; i < dates.length(); i++) {
				try {
					JSONObject theDateObject = dates.getJSONObject(i);
					String date = STUtils.getStringFromJSON(theDateObject,
							"parseableDate", "");
					String dateFormat = STUtils.getStringFromJSON(
							theDateObject, "parseableDateFmt", "");
					String oldDate = STUtils.getStringFromJSON(theDateObject,
							"date", "");
					try {
						// An explicit parseableDateFmt wins; otherwise the "date" field is parsed
						// with isdf. Either result is reformatted with osdf, and any parse failure
						// keeps the raw "date" string as the key.
						if (date.length() > 0 && dateFormat.length() > 0) {
							SimpleDateFormat psdf = new SimpleDateFormat(
									dateFormat);
							date = osdf.format(psdf.parse(date));
						} else {
							date = osdf.format(isdf.parse(oldDate));
						}
					} catch (Exception e) {
						date = STUtils
								.getStringFromJSON(theDateObject, "date", "");
					}

					JSONArray itineraryItems = null;
					// A date with no itineraryItems array still gets a map entry with null items,
					// which populateItineraryItems skips.
					try {
						itineraryItems = theDateObject
								.getJSONArray("itineraryItems");
					} catch (Exception e) {
						itineraryItems = null;
						STUtils.error(TAG,
								"Error getting itineraryItems for " + i, e);
					}
					if (date != null) {
						itineraryItemsByDate.put(date, itineraryItems);
					}
				} catch (Exception e) {
					STUtils.error(TAG, "Error getting theDateObject " + i, e);
				}
			}
		}

	}

	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		itineraryView = (STListView) findViewById(R.id.stItineraryHome_LV_DataList);
		// Keeps the list at its layout height instead of growing it to the summed height of all
		// rows.
		itineraryView.setResizeToFullHeight(false);
		wholeView = (LinearLayout) findViewById(R.id.wholeView);
	}

	private void setTheViews() {
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			itineraryView.setTheme(currentTheme, true);
			wholeView.setBackgroundColor(currentTheme
					.getTableCellBackgroundColor());

			// Failures finding or coloring the top bar and header image are ignored so the list
			// below is still built.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
			} catch (Exception e) {
			}
		} else {
			itineraryView.setSelector(R.drawable.list_selector);
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

		if (itineraryItemsByDate != null && itineraryItemsByDate.size() > 0) {
			// Each row binds the image, text, detail and delete_image map values to the four
			// listed views of list_row_check, in that order.
			int resourceIdDataListRow = R.layout.list_row_check;
			try {
				List<HashMap<String, String>> itineraryItemsOnThisDateList = populateItineraryItems();
				dataListAdapter = new SimpleAdapter(this,
						itineraryItemsOnThisDateList, resourceIdDataListRow,
						new String[] { "image", "text", "detail",
								"delete_image" }, new int[] { R.id.iconView,
								R.id.titleText, R.id.detailText,
								R.id.lrc_IV_Delete });
				itineraryView.setAdapter(dataListAdapter);

				this.itineraryView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (position >= 0) {
									handleDeleteSelectedItem(position);
								}
							}
						});
			} catch (Exception e) {
				STUtils.error(TAG, "Error setting itineraryView", e);
			}
		}

	}

	private List<HashMap<String, String>> populateItineraryItems() {
		// rows and itineraryItemsList are built in parallel so list positions match
		itineraryItemsList = new JSONArray();
		List<HashMap<String, String>> itineraryItemsOnThisDateList = new ArrayList<HashMap<String, String>>();
		Iterator<String> mapItr = itineraryItemsByDate.keySet().iterator();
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

					try {
						JSONObject itineraryItem = itineraryItemsOnThisDate
								.getJSONObject(i);
						// Added before its fields are read so its index matches its row position.
						itineraryItemsList.put(itineraryItem);

						int hr;
						try {
							// Missing or non-numeric hr and min fall back to 0; for example hr "9"
							// with no min gives the date label, a space, pad(9), ":" and pad(0).
							hr = Integer.parseInt(itineraryItem.getString("hr"));
						} catch (Exception e) {
							hr = 0;
						}
						int min;
						try {
							min = Integer.parseInt(itineraryItem
									.getString("min"));
						} catch (Exception e) {
							min = 0;
						}
						timeString += theDate + " " + STUtils.pad(hr) + ":"
								+ STUtils.pad(min);
						// If value or type is missing, the JSONException leaves the strings as
						// built so far, and a row is still added below.
						detailString += itineraryItem.getString("value");
						iiType = itineraryItem.getString("type");

					} catch (JSONException e) {

					}

					HashMap<String, String> li = new HashMap<String, String>();
					String icontype = "other";
					try {
						// The icon is "icon_" plus the type without underscores, e.g. type
						// "car_rental" looks up icon_carrental; getIdentifier returns 0 when no
						// such drawable exists.
						icontype = iiType.replaceAll("_", "");
					} catch (Exception e) {
					}
					li.put("image", ""
							+ getResources().getIdentifier("icon_" + icontype,
									"drawable", getPackageName()));

					li.put("text", timeString);
					li.put("detail", detailString);
					// Flight rows show blank1 instead of the delete icon, matching the refusal to
					// delete flights in handleDeleteSelectedItem.
					if (iiType != null && iiType.equals("flight")) {
						li.put("delete_image", ""
								+ getResources().getIdentifier("blank1",
										"drawable", getPackageName()));
					} else {
						li.put("delete_image", ""
								+ getResources().getIdentifier("delete",
										"drawable", getPackageName()));
					}

					itineraryItemsOnThisDateList.add(li);
				}
			}
		}
		return itineraryItemsOnThisDateList;
	}

	private void handleDeleteSelectedItem(int position) {
		if (itineraryItemsList != null) {
			int length = itineraryItemsList.length(); 
			try { 
				if (length > 0) {
					// The tapped position indexes itineraryItemsList directly, relying on rows and
					// items having been appended together in populateItineraryItems.
					JSONObject itineraryItem = itineraryItemsList
							.getJSONObject(position);
	
					String iiType;
					try {
						iiType = itineraryItem.getString("type");
					} catch (Exception e) {
						// An item without a type is treated like a flight and refused.
						iiType = "flight";
					}
	
					if (iiType != null && !iiType.equals("flight")) {
						long id;
						try {
							id = Long.parseLong(itineraryItem.getString("id"));
						} catch (Exception e) {
							id = -1;
						}
	
						// Offline, no request is made and code 4 goes straight to the handler,
						// which loads the saved itinerary instead.
						if (myDelegate.isWorkOffline()) {
							deleteSelectedItemClickHandler.sendEmptyMessage(4);
						} else {
							selectedId = id;
	
							AlertDialog.Builder adb = new AlertDialog.Builder(this);
							adb.setTitle(getString(R.string.stdeletetrips_titlebar));
							adb.setMessage(getString(R.string.stdeleteitin_are_you_sure));
							adb.setPositiveButton(getString(R.string.button_OK),
									okClickListener);
							adb.setNegativeButton(getString(R.string.button_Cancel),
									null);
							adb.show();
						}
					} else {
						STUtils.displayValidationError(this,
								getString(R.string.validation_error_delete_flight));
					}
				}
			} catch (JSONException e) {
				STUtils.error(TAG, "Error getting item.", e);
			}
		}
	}

	/**
	 * Runs on OK in the confirm dialog: shows the progress bar and starts the getter with the
	 * current trip id and selectedId; the getter reports back on deleteSelectedItemClickHandler.
	 */
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			progressBar.setVisibility(View.VISIBLE);
			STItineraryGetter sig = new STItineraryGetter(
					STItineraryItemsDelete.this, deleteSelectedItemClickHandler,
					getApplicationContext(), myDelegate.getCurrentTripId(),
					selectedId, null, "aiidel");
			sig.start();
		}
	};

	private Handler deleteSelectedItemClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The progress bar is hidden for every result code, including the offline code sent
			// without a request.
			progressBar.setVisibility(View.INVISIBLE);

			// Codes 1 and 3 reopen the itinerary home with no alert and skip the saved-file
			// fallback.
			if (msg.what == 1 || msg.what == 3) {
				showSameActivity(STConstants.PASS_NO_MESSAGE);
			} else {
				JSONObject previousSavedObject = null;
				try {
					// The saved copy is keyed by email and trip id inside itineraryData.txt; any
					// read failure leaves it null.
					previousSavedObject = STUtils.getFromFile(
							"itineraryData.txt",
							myDelegate.getEmail() + "_"
									+ myDelegate.getCurrentTripId(),
							STItineraryItemsDelete.this);
				} catch (Exception e) {
				}

				boolean haveSaved = false;
				if (previousSavedObject != null
						&& STUtils.getArrayFromJSON(previousSavedObject,
								"dates") != null) {
					// Saved dates replace the delegate's itinerary so the reopened home screen
					// shows them.
					myDelegate.setItineraryJSON(STUtils.getArrayFromJSON(
							previousSavedObject, "dates"));
					haveSaved = true;
				}

				if (msg.what == 2) {
					if (haveSaved) {
						showSameActivity(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
					} else {
						STUtils.displayCantConnectMessage(STItineraryItemsDelete.this);
					}
				} else if (msg.what == 4) {
					if (haveSaved) {
						showSameActivity(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
					}
				} else {
					// Any code other than 1 to 4 shows the offline message without reopening
					// anything.
					STUtils.displayOfflineMessage(STItineraryItemsDelete.this);
				}
			}
		}
	};

	/**
	 * Starts STItineraryHome, not this class, passing the alert code and PASS_DISABLE_BACK, under
	 * request code 201.
	 */
	private void showSameActivity(int message) {
		try {
			Intent newIntent = new Intent(this, STItineraryHome.class);
			Bundle bundle = new Bundle();

			bundle.putInt("passedAlert", message);
			bundle.putInt("passedMessage", STConstants.PASS_DISABLE_BACK);

			newIntent.putExtras(bundle);
			startActivityForResult(newIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "Trouble loading STItineraryItemsDelete class", e);
			STUtils.displayDebugMessage(this,
					getString(R.string.alert_title_Error));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The main menu appears only when the user is in a trip and a trip id is set; otherwise
		// the no-trip menu is used.
		if (myDelegate.isInTrip()
				&& myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	@Override
	public void closePage() {
		finish();
	}

	@Override
	public void closeApp() {
		// These result codes tell the launching activity whether to close the app or return to the
		// start screen.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	@Override
	public void backToStartOpenLogIn() {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}
}
