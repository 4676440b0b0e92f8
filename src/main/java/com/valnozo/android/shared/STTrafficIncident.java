/*
 * Shows one traffic incident as themed HTML in a WebView, chosen by the index stored in the
 * delegate, and offers a map button when the incident has coordinates. The page is built in one
 * buffer: theme CSS first, then a shortened, escaped title and the escaped detail text, then fixed
 * closing tags. Latitude and longitude are kept as whole microdegrees in fields that the map
 * button's listener reads later.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STTrafficIncident extends STScreen {
	
	private static final String TAG = "STTrafficIncident";
	
	private LinearLayout mainView;
	private STDelegate myDelegate;
	
	private WebView webView;
	private Button mapButton;
	
	/**
	 * Degrees times one million, rounded; these are meaningful only while the map button is
	 * visible.
	 */
	private int latitudeE6;
	private int longitudeE6;
	private String eventTitle;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
		myDelegate = STDelegate.getInstance(this.getApplicationContext());
		
		setContentView(R.layout.sttrafficincident);
		
		mainView = (LinearLayout)findViewById(R.id.mainView);
		
		webView = (WebView)findViewById(R.id.stTrafficIncidentWebView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		
		mapButton = (Button)findViewById(R.id.buttonMap);
		mapButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	
		    	Intent newIntent = new Intent(STTrafficIncident.this, STMap.class);
		    	// Uses the coordinate fields and title set while the incident loaded; the button
		    	// is hidden whenever the coordinates could not be read.
		    	newIntent.putExtras(STUtils.prepareBundleForMap(getString(R.string.title_Traffic_incident), eventTitle, "traffic", latitudeE6, longitudeE6, 14));	    	
		    	startActivityForResult(newIntent, 201);
		    }
		});
		
		// Collects the whole HTML page, starting with the theme CSS appended below.
		StringBuffer sb = new StringBuffer();
		
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if(currentTheme != null){
			webView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());
			mainView.setBackgroundColor(currentTheme.getTableCellBackgroundColor());
			
			sb.append(currentTheme.getCSS());		
			
			
			try{
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());					
			}catch(Exception e){					
			}
				

		}else{
			// With no current theme, the default theme supplies the CSS and the header image is
			// shown.
			STTheme defaultTheme = myDelegate.getDefaultTheme();
			sb.append(defaultTheme.getCSS());	
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(ImageView.VISIBLE);
		}
		
		
		

		try {
			JSONArray trafficData = myDelegate.getTrafficJSON();
			// A missing array becomes a JSONException so the outer catch handles it like a bad
			// index. The page then holds only the CSS and the closing tags.
			if (trafficData == null) throw new JSONException("no traffic data loaded");
			// getJSONObject throws JSONException when the stored index is out of range or the
			// entry is not an object.
			JSONObject trafficincidentData = trafficData.getJSONObject(myDelegate.getSelectedTrafficIncident());
			
			eventTitle = STUtils.getStringFromJSON(trafficincidentData, "comment", null);
			// shorten long titles to their first sentence or clause
			if(eventTitle != null){
				// The cut applies only when the first separator sits past index 20, so it never
				// leaves fewer than 21 characters. Example: a 70-character comment whose first ".
				// " is at index 45 is cut to 45 characters. With no ", " past index 20 it stays
				// 45, and the length rule below then cuts it to 39.
				if(eventTitle.length() > 50){
					if(eventTitle.indexOf(". ") > 20){
						eventTitle = eventTitle.substring(0, eventTitle.indexOf(". "));
					}
				}
				
				if(eventTitle.length() > 25){
					if(eventTitle.indexOf(", ") > 20){
						eventTitle = eventTitle.substring(0, eventTitle.indexOf(", "));
					}
				}
				
				
				if(eventTitle.length() > 40){
					
					// substring(0, 39) keeps 39 characters, so the final title is at most 39 long.
					eventTitle = eventTitle.substring(0, 39);
				}
			}
			
			
			
			String detail = STUtils.getStringFromJSON(trafficincidentData, "detail", null);
			
			if (eventTitle != null){
				sb.append("<div class=\"title\">");
				// htmlEncode escapes markup characters, so incident text cannot change the page's
				// structure.
				sb.append(TextUtils.htmlEncode(eventTitle));
				sb.append("</div>");
			}
			
			sb.append("<div class=\"inner\">");
			
			if (detail != null){
				sb.append("<div>");
				sb.append(TextUtils.htmlEncode(detail));
				sb.append("</div>");	
			}
			sb.append("</div>");
			
			//and try to set the map button
			
			try{
				
				// getDouble throws when a key is missing or not numeric, and the inner catch then
				// hides the map button. Example: 51.5074 times 1E6 rounds to 51507400.
				double exactLat = trafficincidentData.getDouble("latitude") * 1E6;
				double exactLng = trafficincidentData.getDouble("longitude") * 1E6;
	
				latitudeE6 = (int)Math.round(exactLat);
				longitudeE6 = (int)Math.round(exactLng);
				
				
				mapButton.setVisibility(Button.VISIBLE);
				
			}catch(Exception e){
				mapButton.setVisibility(Button.GONE);
			}

			
		} catch (JSONException e) {
			STUtils.error(TAG, "problem loading a traffic incident", e);
		}

		
		// These closing tags are appended even when loading failed.
		sb.append("</div></body></html>");
		
		// A null base URL loads the string directly as UTF-8 HTML, with no base for relative
		// links.
		webView.loadDataWithBaseURL(null, sb.toString(),"text/html","utf-8", null);
		
	}
			
	 /*
	 * do the options menu forking. Some things appear within a trip, others outside.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		MenuInflater inflater = getMenuInflater();
		
		// The trip menu needs both an active trip and a non-null trip id.
		if(myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)){
			inflater.inflate(R.menu.main_menu, menu);
		}else{
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		
		return true;
	}
    
	@Override
	public void closePage() {
		this.finish();
		
	}

	@Override
	public void closeApp() {
        setResult(STConstants.CLOSE_APP, new Intent()); 
        this.finish();
	}

	@Override
	public void backToStart() {
        setResult(STConstants.BACK_TO_START); 
        this.finish();
		
	}
    
    
    
	
	
}
