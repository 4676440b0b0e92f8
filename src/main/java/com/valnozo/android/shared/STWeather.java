/*
 * An activity that shows the weather JSON held by the shared STDelegate as one themed,
 * display-only list per location, stacked inside a scroll view. onCreate reads the "weather" array
 * and inflates one block per entry; populateList then sets each block's header to the city name
 * and turns each daily entry into a row map for a SimpleAdapter. If the array cannot be read, two
 * placeholder blocks reading "weather not available" are shown instead. Launch extras can ask for
 * a saved-data alert, and the closing methods hand result codes back to the activity that started
 * this one.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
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

public class STWeather extends STScreen{ 

	private static final String TAG = "STWeather";
	private STDelegate myDelegate;
	private JSONArray weatherArray;
	
	private ScrollView scrollView;
	private LinearLayout scrollInner;
	/**
	 * This default of 2 is used only when the weather array cannot be read, so the screen then
	 * shows two placeholder blocks.
	 */
	private int numLocations = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			myDelegate = STDelegate.getInstance(getApplicationContext());
			// Any exception here, such as a missing weather JSON or a missing "weather" key, is
			// logged and leaves weatherArray null.
			weatherArray = myDelegate.getWeatherJSON().getJSONArray("weather");
		}
		catch(Exception e) {
			STUtils.error(TAG,"Failed to get weather array from weatherJSON",e);
		}

		if (weatherArray != null){
			numLocations = weatherArray.length();
		}

		setContentView(R.layout.stweather);

		scrollView = (ScrollView)findViewById(R.id.stWeatherScrollView);
		scrollInner = (LinearLayout)findViewById(R.id.stWeatherScrollInner);
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		// Errors while applying the theme are swallowed, so a missing view just keeps its default
		// look; with no theme at all, the header image is made visible.
		STTheme currTheme = myDelegate.getCurrentTheme();
		if (currTheme != null) {
			
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currTheme.getNavBarColor()); //set top bar color

				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currTheme.getStellaVisibility()); 

				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currTheme.getScreenBackgroundColor()); 

			} catch(Exception e){}
		} else {

			// if no theme, show stella
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE); 
		}


		// This single row layout is used for every row of every location's list.
		int resID = R.layout.list_row_weather;

		View listviews[] = new View[numLocations];

		for (int i = 0; i < numLocations; i++){
			listviews[i] = getLayoutInflater().inflate(R.layout.stweather_listview, null);

			TextView tb = (TextView) listviews[i].findViewById(R.id.stWeatherHeader);
			if (currTheme != null) {
				tb.setBackgroundColor(currTheme.getHeadingBackgroundColor());
				tb.setTextColor(currTheme.getHeadingTextColor());
			}

			STListView listView = (STListView) listviews[i].findViewById(R.id.stWeatherListView);
			// Each list is disabled and not clickable, so its rows are for display only and do not
			// react to touches.
			listView.setSelector(R.color.white);
			listView.setClickable(false);
			listView.setEnabled(false);
			listView.setTheme(myDelegate.getCurrentTheme(), false);

			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			// populateList fills the rows and also sets this block's header text to the city name.
			populateList(i, list, tb);
			// The keys map to views in order: text1 to dayText, text2 to titleText, text3 to
			// detailText and image to iconView; the image value is a drawable resource id written
			// as a string, which SimpleAdapter loads into the ImageView.
			SimpleAdapter aa = new SimpleAdapter(this, list, resID, new String[] { "text1", "text2", "text3", "image"}, new int[] { R.id.dayText, R.id.titleText, R.id.detailText, R.id.iconView});

			listView.setAdapter(aa);
			scrollInner.addView(listviews[i]);
		}
		

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getInt returns 0 when the key is absent, so a missing passedAlert still passes the >
			// -1 check and is compared with both constants.
			int alert =b.getInt("passedAlert");

			if (alert > -1) {
				if (alert == STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
					STUtils.displayCantConnectSavedDataMessage(this);
				}

				else if (alert == STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE) {
					STUtils.error(TAG,"in onCreate about to show displayOfflineSavedDataMessage");
					STUtils.displayOfflineSavedDataMessage(this);
				}
			}		
		}
		
		// Both scroll resets are posted so that they run after the blocks added above have been
		// laid out, which leaves the screen showing the top.
		scrollInner.post(new Runnable() {
		    public void run() {
		    	scrollInner.scrollTo(0, 0);
		    }
		});
		
		scrollView.post(new Runnable() {
		    public void run() {
		    	scrollView.scrollTo(0, 0);
		    }
		});
		
	}
	
	
	/**
	 * Adds the rows for the location at index num to list and writes that location's city name
	 * into titleB.
	 */
	private void populateList(int num, ArrayList<HashMap<String, String>> list, TextView titleB){
		
		JSONObject weatherTop = null;
		
		try {
			if (weatherArray != null) {
				// An index past the end of the array, or an entry that is not an object, leaves
				// weatherTop null, and the placeholder row is used.
				weatherTop = weatherArray.getJSONObject(num);
			}
		} catch (JSONException e1) {
			//do nothing, bail
		}
		
		if (weatherTop != null){
			
			try {
				titleB.setText(weatherTop.getString("cityName"));
			} catch (JSONException e1) {
				//do nothing
			}

			JSONArray weatherDaily;
			try {
				// Without a weatherDaily array the loop adds no rows, but the header still shows
				// the city name.
				weatherDaily = weatherTop.getJSONArray("weatherDaily");
			} catch (JSONException e1) {
				weatherDaily = new JSONArray();
			}
			
			// A day that lacks "day", "displayDesc" or "desc" is skipped completely and an error
			// is logged.
			for (int i = 0; i < weatherDaily.length(); i++) {
				try {
					JSONObject dayObject = weatherDaily.getJSONObject(i);

					HashMap<String, String> temp1 = new HashMap<String, String>();

					temp1.put("text1", dayObject.getString("day"));
					
					temp1.put("text2", dayObject.getString("displayDesc"));
					
					StringBuffer detailsBuffer = new StringBuffer();
					try {
						
						int maxC = dayObject.getInt("maxC");
						detailsBuffer.append(getString(R.string.text_Max));
						detailsBuffer.append(" ");
						detailsBuffer.append(maxC);
						//degree char
						detailsBuffer.append("\u00B0C ");
						
						// This uses integer arithmetic, so a maxC of 21 gives 189 / 5 = 37, plus
						// 32 = 69; when maxC is missing, text3 is left empty.
						int maxF = ((maxC*9)/5 ) + 32;
						detailsBuffer.append(" (");
						detailsBuffer.append(maxF);
						detailsBuffer.append("\u00B0F)");						
					} catch (Exception e) {
						//do nothing, skip max
					} 
			
					//do not add min.
					temp1.put("text3", detailsBuffer.toString());

					// getIdentifier returns 0 when no drawable has the given name, so the image
					// value is then "0".
					temp1.put("image", ""  + getResources().getIdentifier(STUtils.getWeatherImageFor(dayObject.getString("desc")),
							"drawable", getPackageName()));

					list.add(temp1);
				} catch (JSONException e) {
					STUtils.error(TAG, "missing weather day", e);
				}
			}
		} else {
			// A single fixed English row stands in for the whole location.
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("text1", "sorry");
			temp1.put("text2", "weather not available");
			temp1.put("text3", "");
			
			temp1.put("image", ""  + getResources().getIdentifier("weather_other",
					"drawable", getPackageName()));

			list.add(temp1);
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// This uses the same rule as the viewer screen: main menu only when a trip is active and
		// its id is non-null.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else  {
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}
	
	public void closePage() {
		this.finish();
	}

	/**
	 * Hands CLOSE_APP back to the activity that started this one.
	 */
	public void closeApp() {
		Intent returnIntent = new Intent();
		setResult(STConstants.CLOSE_APP,returnIntent);

		this.finish();

	}

	//send user back to start screen
	public void backToStart() {
		// Hands BACK_TO_START back to the activity that started this one, with no data Intent
		// attached.
		setResult(STConstants.BACK_TO_START);
		this.finish();
	}


}
