/*
 * Shows one itinerary item as an HTML page inside a WebView. On creation it reads the item's JSON
 * from the shared STDelegate and extracts the title, a formatted date and the sub-item array into
 * fields. It then builds a single HTML string from the theme CSS, the title, the date, an optional
 * time and one row per sub-item, and loads that string into the WebView. Latitude and longitude
 * sub-items are not displayed; they only decide whether the map button is visible. The navigation
 * callbacks finish the screen, some with a result code for the caller.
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

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STItineraryItemDetail extends STScreen {
	
	private static final String TAG = STItineraryItemDetail.class.getSimpleName();

	private STDelegate myDelegate;

	private JSONObject itineraryItem;
	private String title;
	private String date;
	private JSONArray itinerarySubItems;
	private WebView webView;
	private LinearLayout mainView;
	private Button mapButton;
	
	/**
	 * Both coordinates start at 1, and setTheViews treats 1 as "not set": the map button is shown
	 * only when at least one of them has moved away from 1.
	 */
	float latitude = 1;
	float longitude = 1;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.stitinerarydetail);
        // getTheData must run before setTheViews, which reads itineraryItem, title, date and
        // itinerarySubItems. getTheViews depends on the layout set on the line above.
        getTheData();
        getTheViews();
        setTheViews();
   }
    
    @Override
    public void onRestart() {
   	 super.onRestart();
   	 // Coming back to this screen after it was stopped closes it instead of showing it again.
   	 this.finish();
   }
        
    
	/**
	 * Returns false when the delegate holds no item, and then every field stays null. Each field
	 * that fails to parse falls back on its own: the title becomes "", and day, month or year
	 * becomes 0.
	 */
	private boolean getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());
		itineraryItem = myDelegate.getItineraryItemJSON();
		if (itineraryItem != null) {
			try {
				title = itineraryItem.getString("value");
			} catch (JSONException e) {
				title = "";
			}
			int day = 0;
			int month = 0;
			int year = 0; 

			try {
				day = Integer.parseInt(itineraryItem.getString("day"));
			} catch (Exception e) {
			}

			try {
				month = Integer.parseInt(itineraryItem.getString("month"));
			} catch (Exception e) {
			}

			try {
				year = Integer.parseInt(itineraryItem.getString("year"));
			} catch (Exception e) {
			}
			// Any exception from the formatter, or a null result, leaves date as "". The date row,
			// which is always emitted, therefore never shows "null".
			date = "";
			try {
				date = STUtils.getFormattedString(
				        new SimpleDateFormat("MMM dd, yyyy",
				                Locale.getDefault()), year, month, day, 0, 0);
			} catch (Exception e) {
				date = "";
			}
			if (date == null) {
				date = "";
			}

			// If the array is missing, itinerarySubItems stays null; setTheViews checks for that
			// before looping.
			try {
				itinerarySubItems = itineraryItem.getJSONArray("itinerarySubItems");
			} catch (JSONException e) {
			}
			return true;
		} else {
			return false;
		}
	}

	private void getTheViews() {
		// progressBar is not declared in this class, so it is inherited from STScreen.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		mainView = (LinearLayout) findViewById(R.id.mainView);
		webView = (WebView)findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
	}
	 private void setTheViews() {

		 // The spinner is set up as indeterminate but kept hidden, because this screen loads
		 // nothing asynchronously.
		 progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

	        mapButton = (Button) findViewById(R.id.stMap);
	        mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMap();
				
			}
	        });
	        STTheme currentTheme = myDelegate.getCurrentTheme();
	        // The whole page is accumulated in sb, starting with the theme CSS; the closing tags
	        // are appended just before loading.
	        StringBuffer sb = new StringBuffer();
	        if (currentTheme != null) {
	            mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	            webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	            sb.append(currentTheme.getCSS());
	            // The header lookups are wrapped so that any failure quietly skips the remaining
	            // header styling, while the CSS already appended is kept.
	            try {
	                TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
	                topBar.setBackgroundColor(currentTheme.getNavBarColor());
	                ImageView stella = (ImageView) findViewById(R.id.header_IV);
	                stella.setVisibility(currentTheme.getStellaVisibility());
	                LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
	                wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());

	            } catch (Exception e) {
	            }
	        } else {
	        	// With no current theme, only the default theme's CSS is used and the header image
	        	// is forced visible; the background colours stay as the layout defines them.
	        	STTheme defaultTheme = myDelegate.getDefaultTheme();
	        	sb.append(defaultTheme.getCSS());
	            ImageView stella = (ImageView) findViewById(R.id.header_IV);
	            stella.setVisibility(View.VISIBLE);
	        }
	        // The title is HTML-escaped, so any markup in the data is shown as literal text.
	        if (title != null && title.length() > 0) {
	            sb.append("<div class=\"title\">");
	            sb.append(TextUtils.htmlEncode(title));
	            sb.append("</div>");
	        }
	        sb.append("<div class=\"inner\">");
	        
	        StringBuffer timeString = new StringBuffer();
            sb.append("<div style=\"margin-bottom: 10pt\"><b>");
            sb.append(getString(R.string.label_Date));
            sb.append(":</b> ");
            sb.append(date);
            sb.append("</div>");
	        
	        // A missing hr or min defaults to -1. The time row is omitted only when the joined
	        // text equals exactly "00:00".
	        int hour = STUtils.getIntFromJSON(itineraryItem, "hr",-1);
	        timeString.append(STUtils.pad(hour));
	        int min = STUtils.getIntFromJSON(itineraryItem, "min",-1);
	        timeString.append(":").append(STUtils.pad(min));
	        if (!timeString.toString().equals("00:00")){
	            sb.append("<div style=\"margin-bottom: 10pt;\"><b>").append(getString(R.string.subtitle_Time)).append(":</b> ");
	            sb.append(timeString);
	            sb.append("</div>");
	        }
	        if (this.itinerarySubItems != null && this.itinerarySubItems.length() > 0) {
		        for (int i = 0; i < this.itinerarySubItems.length(); i++) {
		        	try {
		            JSONObject subItem = this.itinerarySubItems.getJSONObject(i);
		            String type = STUtils.getStringFromJSON(subItem, "subType", "");
		            String value = STUtils.getStringFromJSON(subItem, "value", "");
		            if ((value != null) && value.length() > 0){
		            	// Coordinates are parsed with Float into the fields and never rendered as
		            	// rows.
		            	if (type.equals("Latitude")) {
		            		String latString = value;
		            		latitude = (new Float(latString)).floatValue();
		            	} else if (type.equals("Longitude")) {
		            		String longString = value;
		            		longitude = (new Float(longString)).floatValue();
		            	} else if (type.equals("id")) {
		            		;
		            	} else {
		            		// A telephone entry becomes a tel: link, with the value escaped in
		            		// both the href and the link text.
		            		if (type.equals("Telephone no.")) {
			                    sb.append("<div style=\"margin-bottom: 10pt\"><b>");
			                    sb.append(TextUtils.htmlEncode(type));
			                    sb.append(":</b>");
			                    sb.append("<a href=\"tel:").append(TextUtils.htmlEncode(value)).append("\">").append(TextUtils.htmlEncode(value));
				                sb.append("</a></div>");					            			
		            		} else {
			                    sb.append("<div style=\"margin-bottom: 10pt\"><b>");
			                    sb.append(TextUtils.htmlEncode(type));
			                    sb.append(":</b> ");
			                    sb.append(TextUtils.htmlEncode(value));
			                    sb.append("</div>");					            			
		           		}
		            	}
		            }
		            // This is re-evaluated after every sub-item. Because the coordinates only ever
		            // change away from 1, the button's final state reflects every coordinate seen
		            // in the list.
		            if (latitude != 1 || longitude != 1) {
		            	mapButton.setVisibility(View.VISIBLE);
		            }else {
		            	mapButton.setVisibility(View.INVISIBLE);
		            }
				} catch (JSONException e) {
					// A malformed entry is logged and the loop moves on to the next sub-item.
					STUtils.error(TAG, "failed to load itinerary sub item", e);
				}
		        }
	        }
	        sb.append("</div></body></html>");
	        // The page has a null base URL, so it is loaded as standalone UTF-8 HTML.
	        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);

	    }
	    
	    
	   

	private void showMap() {
		;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full menu is used only when the delegate reports an active trip and has a trip id;
        // otherwise the no-trip menu is inflated.
        if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null){			
			inflater.inflate(R.menu.main_menu, menu);
		} else {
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
	    Intent intent = new Intent();
	    // The CLOSE_APP result tells the launching screen to keep closing.
	    setResult(STConstants.CLOSE_APP, intent);
	    this.finish();	
	}

	@Override
	public void backToStart() {
		// The BACK_TO_START result asks the caller to return to the start screen.
		setResult(STConstants.BACK_TO_START);
	    this.finish();		
	}

	@Override
	public void backToStartOpenLogIn() {
		// The same as backToStart, but with a result code that also asks for the login to be
		// opened.
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
	    this.finish();	
		
	}

}
