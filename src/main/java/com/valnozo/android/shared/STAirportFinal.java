/*
 * Shows one terminal guide entry from the JSON the delegate holds as airportFinalJSON, which
 * STAirportGetter stores for level 4 replies. setTheViews first applies the current theme's
 * colours. It then either loads the entry's main image URL into the WebView, or builds an HTML
 * page from the theme's CSS and the entry's name, description, location, hours and telephone. It
 * runs on create and again on restart, so theme or data changes show when the user returns. The
 * rewind button hands BACK_TO_AIRPORT_START to the caller.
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
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class STAirportFinal extends STScreen {

	private static final String TAG = "STAirportFinal";
	private WebView webView ;
	private Button rewindButton;
	private TextView titleBar;
	
	private LinearLayout mainView;
	
	private STDelegate myDelegate;

    public void onCreate(Bundle savedInstanceState) {
	  
            super.onCreate(savedInstanceState);
            myDelegate = STDelegate.getInstance(getApplicationContext());
           
            setContentView(R.layout.stairportfinal);
            
            
    		webView = (WebView)findViewById(R.id.stAirportFinalWebView);
    		// Scrollbars are drawn over the content instead of taking layout width.
    		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    		
    		
    		titleBar =(TextView)findViewById(R.id.stTitleBar);
    		rewindButton = (Button)findViewById(R.id.stRewind);
    		progressBar = (ProgressBar)findViewById(R.id.stProgress);
    		progressBar.setIndeterminate(true);
    		progressBar.setVisibility(View.INVISIBLE);
    		
    		mainView = (LinearLayout)findViewById(R.id.mainView);
 
    		setTheViews();
    	
    		
    		rewindButton.setOnClickListener(new View.OnClickListener() {
    			
	            public void onClick(View v) {
	            	backToAirportStart();
	            	
	            }
            });
       
    }
    
    public void onRestart(){
    	setTheViews();
    	super.onRestart();
    }
    
    private void setTheViews(){
    	STTheme currentTheme = myDelegate.getCurrentTheme();
		
		if (currentTheme != null){
			
		
			// Any missing view or theme failure is ignored; colours set before the failure stay
			// applied.
			try{
				
				mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
				
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
    			stella.setVisibility(currentTheme.getStellaVisibility());
    			
    			LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
    			wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
    			
       				
			} catch(Exception e){
				
			}
			
		} else {
			// Without a theme, the header image is always shown.
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
			
			
		}
		
		
		StringBuffer sb = new StringBuffer();
		if (currentTheme != null){
			// The theme's CSS begins the page; the page is closed at the end with
			// "</body></html>".
			sb.append(currentTheme.getCSS());
		}
		JSONObject terminalJSON  = myDelegate.getAirportFinalJSON();
		// Everything shown comes from the terminalGuide object inside the stored reply.
		JSONObject finalJSON = STUtils.getObjectFromJSON(terminalJSON, "terminalGuide");
		try {
			if (finalJSON != null){
				// Logged with an indent of 4; a JSON error here only skips the log line.
				STUtils.debug(TAG, "finalJSON = " + finalJSON.toString(4));
			}
		} catch (JSONException e) { }
		String mainImage = null;
		// The title is set whether or not any data exists.
		titleBar.setText(getString(R.string.title_Airport_Guide));
		if (finalJSON != null){
			try{
				String airportName = STUtils.getStringFromJSON(finalJSON,"name","");
				JSONObject poi = STUtils.getObjectFromJSON(finalJSON,"poi");
				if (poi != null){
					String name = STUtils.getStringFromJSON(poi, "name", "");
					sb.append("<div class='title'>");
					// Text taken from the JSON is HTML-escaped, so characters such as "<" or "&"
					// in names show as text rather than markup.
					sb.append(TextUtils.htmlEncode(airportName));
					sb.append("<br/>");
					sb.append(TextUtils.htmlEncode(name));
					sb.append("</div>");
					sb.append("<div class='inner'>");
					mainImage = STUtils.getStringFromJSON(poi, "mainImage", null);
					if (mainImage != null){
						// The image URL is the WEB_DOMAIN string, then IMAGE_URL, then the JSON
						// value. Loading it replaces the HTML page, so the title and inner block
						// built so far are never shown.
						mainImage = getString(R.string.WEB_DOMAIN) + STConstants.IMAGE_URL + mainImage;
						webView.getSettings().setBuiltInZoomControls(true);
						webView.loadUrl(mainImage);
					} else {
						String desc = STUtils.getStringFromJSON(poi,"desc","");
						if (desc != null && desc.length() > 0){
							sb.append("<div class='section'>");	
							sb.append(TextUtils.htmlEncode(desc));
							sb.append("</div>");	
						}
						String location = STUtils.getStringFromJSON(poi,"location","");
						// afterSecurity is compared as text. Only exactly "true" adds the
						// after-security note, and the note appears only when a location is
						// present.
						String afterSecurity = STUtils.getStringFromJSON(poi,"afterSecurity","false");
						if (location != null && location.length() > 0){
							sb.append("<div class='section'><b>");	
							sb.append(getString(R.string.subtitle_Location));
							sb.append(":</b><br/>");
							sb.append(TextUtils.htmlEncode(location));
							if(afterSecurity.equals("true")){
								sb.append(" (");
								sb.append(getString(R.string.text_after_security));
								sb.append(")");
							}
							sb.append("</div>");	
						}
						String openHours = STUtils.getStringFromJSON(poi,"openHours","");
						if (openHours != null && openHours.length() > 0){
							sb.append("<div class='section'><b>");	
							sb.append(getString(R.string.subtitle_Opening_hours));
							sb.append(":</b><br/>");
							sb.append(TextUtils.htmlEncode(openHours));
							sb.append("</div>");	
						}
						String telephone = STUtils.getStringFromJSON(poi,"telephone","");
						if (telephone != null && telephone.length() > 0){
							sb.append("<div class='section'><b>");	
							sb.append(getString(R.string.subtitle_Telephone));
							sb.append(":</b><br/>");
							sb.append(TextUtils.htmlEncode(telephone));
							sb.append("</div>");	
						}
						
					}
					// Closes the inner div in both the image and the text branch.
					sb.append("</div>");	
				} else {
					sb.append("<div class='inner'>");
					sb.append(getString(R.string.stairportfinal_no_details));
					sb.append("</div>");
				}
			}catch(Exception e){
				// A failure partway keeps whatever sections were already appended, and that
				// partial page is still loaded below.
				STUtils.error(TAG,"problem getting details from airportFinalJSON",e);
			}
		} else {
			sb.append("<div class='inner'>");
			sb.append(getString(R.string.stairportfinal_no_details));
			sb.append("</div>");
		}

		
		
		
		sb.append("</body></html>");
		// The built HTML is loaded only when no image URL was loaded, so the two never overwrite
		// each other.
		if (mainImage == null)
			webView.loadDataWithBaseURL(null, sb.toString(),"text/html", "utf-8", null);
    }
    
	// Menu Handler //
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full menu needs both an active trip and a trip id; otherwise the no-trip menu is
        // used.
        if ((myDelegate.isInTrip()) && (myDelegate.getCurrentTripId() != null)) {
           inflater.inflate(R.menu.main_menu, menu);
        } else {
            inflater.inflate(R.menu.notrip_menu, menu);		
        }
        return true;
    }
	
	
	// closes just this page, reverting to parent
	public void closePage(){
		finish();
	}
	
	public void closeApp(){
		setResult(STConstants.CLOSE_APP,new Intent());
		finish();
	}
	
	public void backToStart(){
		setResult(STConstants.BACK_TO_START); 
		finish();
	}
	
	public void backToAirportStart(){
		setResult(STConstants.BACK_TO_AIRPORT_START); 
		finish();
	}

}
