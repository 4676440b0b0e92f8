/*
 * Shows the community-questions data stored by the getter as an expandable list with up to three
 * groups (cities, airports and carriers) and opens the question screen for a tapped entry.
 * onCreate must run getTheData before setTheViews, since the adapter is built from the parent and
 * child lists, and getTheViews before it, since it needs the list and progress views. getTheData
 * fills itemMap and itemType under the same group index the list uses, so a click's group position
 * leads back to its JSON array and kind. The click handler passes the entry's id and kind to
 * STCommunityQuestionsView.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class STCommunityQuestionsGenericView extends STScreen {

	// The city, airport and carrier arrays per group, so we can later tell which we were trying to display.
	private Map<Integer, JSONArray> itemMap = new HashMap<Integer, JSONArray>();
	/**
	 * Holds "CITY", "AIRPORT" or "CARRIER" per group under the same keys as itemMap; those keys
	 * are list group positions rather than fixed per kind, so with no cities the airports take key
	 * 0.
	 */
	private Map<Integer, String> itemType = new HashMap<Integer, String>();
	
	private ExpandableListView elv;
	private ExpandableListAdapter mAdapter;
	/**
	 * parentNodes holds one map per group with its title under key1; childNodes holds, at the same
	 * index, that group's rows with the name under key2.
	 */
	private List<Map<String, String>> parentNodes;
	private List<List<Map<String, String>>> childNodes;

	private STDelegate myDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.stcommunityquestionsgeneric);

		myDelegate = STDelegate.getInstance(getApplicationContext());

		getTheData();

		getTheViews();

		setTheViews();
	}

	/**
	 * A group is added only when its array exists and is non-empty, in the fixed order cities,
	 * ports, airlines, and the groups counter gives each added group the next index. Example: no
	 * cities, 2 ports and 3 airlines give group 0 AIRPORT with 2 rows and group 1 CARRIER with 3.
	 * If the delegate has no stored JSON, both lists stay empty and the list shows nothing.
	 */
	public void getTheData () {

		parentNodes = new ArrayList<Map<String, String>>();
		childNodes = new ArrayList<List<Map<String, String>>>();

		int groups = 0;

		JSONObject jo = myDelegate.getCommunityQuestionsCurrentAndFuture();

		if (jo != null) {

			// First, do the cities.
			JSONArray citiesArray = STUtils.getArrayFromJSON(jo, "cities");
			if (citiesArray != null && citiesArray.length() > 0) {

				itemMap.put(new Integer(groups), citiesArray);
				itemType.put(new Integer(groups), "CITY");
				groups += 1;

				// Descriptor for the group.
				Map<String, String> pg = new HashMap<String, String>();
				pg.put("key1", getString(R.string.menu_about_city));
				parentNodes.add(pg);

				// Descriptors for the children underneath.
				List<Map<String, String>> child = new ArrayList<Map<String, String>>();

				// The child list is added before it is filled; rows appended in the loop still
				// appear because the same list object is held.
				childNodes.add(child);
				for (int i = 0; i < citiesArray.length(); i++) {
					JSONObject theObject = STUtils.getObjectAtIndexFromJSONArray(citiesArray, i);
					Map<String, String> childData = new HashMap<String, String>();
					// A missing city name shows as an empty row rather than failing.
					childData.put("key2", STUtils.getStringFromJSON(theObject, "city", ""));
					child.add(childData);
				}
			}

			// Now the airports.
			JSONArray airportsArray = STUtils.getArrayFromJSON(jo, "ports");
			if (airportsArray != null && airportsArray.length() > 0) {

				itemMap.put(new Integer(groups), airportsArray);
				itemType.put(new Integer(groups), "AIRPORT");
				groups += 1;

				// Descriptor for the group.
				Map<String, String> pg = new HashMap<String, String>();
				pg.put("key1", getString(R.string.menu_about_airport));
				parentNodes.add(pg);

				// Descriptors for the children underneath.
				List<Map<String, String>> child = new ArrayList<Map<String, String>>();

				childNodes.add(child);
				for (int i = 0; i < airportsArray.length(); i++) {
					JSONObject theObject = STUtils.getObjectAtIndexFromJSONArray(airportsArray, i);
					Map<String, String> childData = new HashMap<String, String>();
					childData.put("key2", STUtils.getStringFromJSON(theObject, "port_name", ""));
					child.add(childData);
				}
			}

			// Now the carriers.
			JSONArray carriersArray = STUtils.getArrayFromJSON(jo, "airlines");
			if (carriersArray != null && carriersArray.length() > 0) {

				itemMap.put(new Integer(groups), carriersArray);
				itemType.put(new Integer(groups), "CARRIER");
				groups += 1;

				// Descriptor for the group.
				Map<String, String> pg = new HashMap<String, String>();
				pg.put("key1", getString(R.string.menu_about_carrier));
				parentNodes.add(pg);

				// Descriptors for the children underneath.
				List<Map<String, String>> child = new ArrayList<Map<String, String>>();

				childNodes.add(child);
				for (int i = 0; i < carriersArray.length(); i++) {
					JSONObject theObject = STUtils.getObjectAtIndexFromJSONArray(carriersArray, i);
					Map<String, String> childData = new HashMap<String, String>();
					childData.put("key2", STUtils.getStringFromJSON(theObject, "airline", ""));
					child.add(childData);
				}
			}
		}
	}

	private void getTheViews() {

		progressBar = (ProgressBar) findViewById(R.id.stProgress);

		elv = (ExpandableListView) findViewById(R.id.stcq_ELV);
	}

	private void setTheViews() {

		// key1 and key2 are mapped to text1 in the parent and child row layouts, matching the keys
		// filled in getTheData.
		mAdapter = new SimpleExpandableListAdapter(
				this, 
				parentNodes, 
				R.layout.el_list_row_parent, 
				new String[] { "key1" }, 
				new int[] { android.R.id.text1 }, 
				childNodes, 
				R.layout.el_list_row_child, 
				new String[] { "key2" }, 
				new int[] { android.R.id.text1 }
				);

		elv.setAdapter(mAdapter);

		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition,int childPosition,long id) {

				handleChildClick(groupPosition, childPosition);

				// Returning true marks the click as handled.
				return true;
			}
		});

		// The progress bar stays hidden until a child is tapped.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void handleChildClick (int groupPosition, int childPosition) {

		if (itemMap == null || itemType == null) return;

		String type = itemType.get(new Integer(groupPosition));
		JSONArray theArray = itemMap.get(new Integer(groupPosition));

		// Returns without navigating when the tapped group has no stored kind or array.
		if (type == null || theArray == null || theArray.length() < childPosition) return;

		Bundle bundle = new Bundle();
		// The id field depends on the kind (city_id, port_id or carrier_id), and a missing one is
		// sent as -1.
		JSONObject theObject = STUtils.getObjectAtIndexFromJSONArray(theArray, childPosition);
		if (type.equals("CITY")) {
			long id = STUtils.getLongFromJSON(theObject, "city_id", -1L);
			bundle.putLong("reId", id);
			bundle.putString("cqt", "CITY");
		} else if (type.equals("AIRPORT")) {
			long id = STUtils.getLongFromJSON(theObject, "port_id", -1L);
			bundle.putLong("reId", id);
			bundle.putString("cqt", "AIRPORT");
		} else if (type.equals("CARRIER")) {
			long id = STUtils.getLongFromJSON(theObject, "carrier_id", -1L);
			bundle.putLong("reId", id);
			bundle.putString("cqt", "CARRIER");
		}

		// The progress bar is shown while the question screen opens; this class itself does not
		// hide it again.
		progressBar.setVisibility(View.VISIBLE);

		Intent cqi = new Intent (STCommunityQuestionsGenericView.this, STCommunityQuestionsView.class);
		cqi.putExtras(bundle);
		// The bundle carries reId and cqt; request code 201 identifies this launch when a result
		// returns.
		startActivityForResult(cqi, 201);
	}

	

	// ********************************************************************************************

	// Create the options menus
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The trip menu is used only when the user is in a trip and a current trip id exists;
		// otherwise the no-trip menu is shown.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}
	
	// Closes this screen.
	@Override
	public void closePage () {
		finish();
	}
	
	// Closes this screen with result 901 so the caller can close the app too.
	@Override
	public void closeApp () {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	
	// Closes this screen with result 902 so the caller can go back to the start.
	@Override
	public void backToStart () {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	// Closes this screen with result 910 so the caller can go back to the start and open the log-in.
	@Override
	public void backToStartOpenLogIn () {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}
}
