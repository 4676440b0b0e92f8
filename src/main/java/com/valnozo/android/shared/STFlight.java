/*
 * Shows the details of one flight as an HTML page in a WebView, built from the flight JSON held by
 * the shared delegate and styled by the current or default theme. onCreate sets up the WebView,
 * progress bar and buttons, then setTheViews reads the flight fields, decides which sections to
 * show, and loads the assembled markup. Refreshing runs as a chain: refresh starts a trips fetch
 * whose result reaches homeHandler, which on success starts a flights fetch whose result reaches
 * flightsHandler, which stores the selected flight, marks the page refreshed and rebuilds it. The
 * alternate-flights button fetches or loads saved alternatives and opens the alternatives screen.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STFlight extends STScreen {
	
	/**
	 * Log tag passed to the STUtils.error and STUtils.debug calls below.
	 */
	private static final String TAG  = STFlight.class.getSimpleName();
	/**
	 * Shared app state from STDelegate.getInstance; every read of flight, theme, trip and user
	 * data here goes through it, and flightsHandler writes the refreshed flight back into it.
	 */
	private STDelegate myDelegate;
	
	private WebView webView;
	private LinearLayout mainView;
	private Button alternateFlightsButton;
	private Button refreshButton;
	/**
	 * Only setRefreshed changes it, and flightsHandler sets it true after a refresh; while true,
	 * setTheViews adds a "Refreshed:" line with the stored update time.
	 */
	private boolean refreshed;
	/**
	 * Set true once homeHandler has shown a connection or offline message, so flightsHandler does
	 * not show a second one; refresh clears it at the start of each refresh.
	 */
	private boolean sorryShown;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    myDelegate = STDelegate.getInstance(this.getApplicationContext());
	    setContentView(R.layout.stflight);
	    this.webView = (WebView)findViewById(R.id.stFlight_WV);
	    this.webView.getSettings().setBuiltInZoomControls(true);
	    this.webView.getSettings().setLoadWithOverviewMode(true);
	    this.webView.getSettings().setUseWideViewPort(false);
	    this.webView.getSettings().setPluginsEnabled(true);
	    this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setLoadsImagesAutomatically(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // Returning false from shouldOverrideUrlLoading lets this WebView load every clicked link
	    // itself, and the page start and finish callbacks drive the progress bar, so check-in and
	    // community question pages also show progress.
	    WebViewClient wvc = new WebViewClient() {
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		return false;
	    	}
	    	
	    	public void onPageStarted (WebView view, String url, Bitmap favicon){
	    		progressBar.setVisibility(ProgressBar.VISIBLE);
	    	}
	    	
	    	public void onPageFinished (WebView view, String url) {
	    		progressBar.setVisibility(ProgressBar.INVISIBLE);
	    	}
	    };
	    this.webView.setWebViewClient(wvc);
	    
	    mainView = (LinearLayout)findViewById(R.id.mainView);
	    
	    progressBar = (ProgressBar)findViewById(R.id.stProgress);
	    
	   	alternateFlightsButton = (Button) findViewById(R.id.stFlight_B_AlternateFlights);
	   	
	    refreshButton = (Button) findViewById(R.id.stRefresh);
	    refreshButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				refresh();
			}
		});
	    
	    // Must run after every view above is assigned, because setTheViews uses webView, mainView,
	    // progressBar and alternateFlightsButton.
	    setTheViews();
	}
	
	public void onRestart() {
		// Rebuilds the page from the delegate's current theme and flight JSON each time the
		// activity is restarted after being stopped.
		setTheViews();
		super.onRestart();
	}
	
	/**
	 * Builds the whole page in one StringBuffer, starting with the theme's CSS text, and loads it
	 * into the WebView; it also applies theme colours and shows or hides the alternate-flights
	 * button. Each section depends on whether its JSON field is present.
	 */
	private void setTheViews(){
		
	    STTheme currentTheme = myDelegate.getCurrentTheme();
	    StringBuffer sb = new StringBuffer();
	    // Any exception from the top bar, header image or outer layout lookups is swallowed, so a
	    // missing view there does not stop the page from being built.
	    if (currentTheme != null){   	
	    	webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	    	mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	    	sb.append(currentTheme.getCSS());
	    	try{
		    	TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
		    	topBar.setBackgroundColor(currentTheme.getNavBarColor());
		    	ImageView stella = (ImageView)findViewById(R.id.header_IV);
		    	stella.setVisibility(currentTheme.getStellaVisibility());
		    	LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
		    	wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
	    	} catch (Exception ex){
	    		
	    	}
	    } else {
	    	//use hardcoded style
	    	STTheme defaultTheme = myDelegate.getDefaultTheme();
	    	sb.append(defaultTheme.getCSS());
	    	ImageView stella = (ImageView)findViewById(R.id.header_IV);
	    	stella.setVisibility(ImageView.VISIBLE);
		}
	    
	    // Indeterminate because the fetches report no percentage; it stays hidden until a page
	    // load or fetch starts.
	    progressBar.setIndeterminate(true);
    	progressBar.setVisibility(ProgressBar.INVISIBLE);
    	
	    JSONObject flightJSON = myDelegate.getFlightJSON();
	    String from = null;
	    String to = null;
	    String serviceNo = null;
	    String estimatedDep = null;
	    String estimatedDepDate = null;
	    String depDate = null;
	    String depTerminalName = null;
	    String departureGate = null;
	    String scheduledDeparture = null;
	    String status = null;
	    String shortStatus = null;
	    String seat = null;
	    String bookingRef = null;
	    JSONArray flightInfoArray = null;
	    // The -1 defaults stay in the community question URLs as reId when the JSON lacks these
	    // ids.
	    long serviceInstanceId = -1;
	    long carrierId = -1;
	    String carrier = "";
	    
	    // With no flight JSON, every field keeps its default from above.
	    if (flightJSON != null){
		  	serviceNo = STUtils.getStringFromJSON(flightJSON, "serviceNo", null);
		  	estimatedDep = STUtils.getStringFromJSON(flightJSON, "estimatedDep", null);
		  	estimatedDepDate = STUtils.getStringFromJSON(flightJSON, "estimatedDepDateUni", null);
		  	from = STUtils.getStringFromJSON(flightJSON, "from", null);
		  	to = STUtils.getStringFromJSON(flightJSON, "to", null);
		  	depDate = STUtils.getStringFromJSON(flightJSON, "depDateUni", null);
		  	depTerminalName = STUtils.getStringFromJSON(flightJSON, "departureTerminalName", null);
		  	departureGate = STUtils.getStringFromJSON(flightJSON, "departureGate", null);
		  	scheduledDeparture = STUtils.getStringFromJSON(flightJSON, "scheduledDeparture", null);
		  	status = STUtils.getStringFromJSON(flightJSON, "status", null);
		  	shortStatus = STUtils.getStringFromJSON(flightJSON, "shortStatus", null);
		  	seat = STUtils.getStringFromJSON(flightJSON, "seat", null);
		  	bookingRef = STUtils.getStringFromJSON(flightJSON, "bookingRef", null);
		  	flightInfoArray = STUtils.getArrayFromJSON(flightJSON, "flightInfoArray");
		  	serviceInstanceId = STUtils.getLongFromJSON(flightJSON, "service_instance_id", -1);   
		  	carrierId = STUtils.getLongFromJSON(flightJSON, "carrier_id", -1);
		  	carrier = STUtils.getStringFromJSON(flightJSON, "carrier", "");
	    }
	    
	    // An empty or missing long status falls back to the short status, e.g. status "" with
	    // shortStatus "Delayed" displays "Delayed".
	    if ((status == null || status.length()== 0) && shortStatus != null){
	    	status = shortStatus;
	    }
	    //only this will allow to display the alternate flights button
	    boolean hideAltFlights = true;
	    // Case-insensitive match: shortStatus "Cancelled" or "DELAYED" shows the button; any other
	    // value, or null, hides it with GONE so it takes no layout space.
	    if (shortStatus != null){
	    	if (shortStatus.toLowerCase().equals("delayed") ||
	    		shortStatus.toLowerCase().equals("cancelled")
	    	){
	    		hideAltFlights = false;
	    	}
	    }
	    if (!hideAltFlights){
	    	alternateFlightsButton.setVisibility(Button.VISIBLE);
	    	alternateFlightsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					handleAlternateFlightsButtonClicked();
				}
			});
	    } else {
	    	alternateFlightsButton.setVisibility(Button.GONE);
	    }
	    
	    
	    // message and extendedStatus are shown further down only when they differ from status, so
	    // duplicated text is not repeated.
	    String statusColor = STUtils.getStringFromJSON(flightJSON, "statusColor", null);
	    String message = STUtils.getStringFromJSON(flightJSON, "message", null);
	    String extendedStatus = STUtils.getStringFromJSON(flightJSON, "extendedStatus", null);
	    
	    if (serviceNo != null){
	    	sb.append("<div class=\"title\">");
	    	sb.append(htmlText(serviceNo));
	    	sb.append("</div>");
	    }
	    
	    sb.append("<div class='inner'>");
	    // First section: the route line "from → to" (the arrow only when a destination exists) and
	    // the departure date.
	    sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    sb.append("<div style=\"font-weight:bold;font-size:14pt\">");
	    if (from != null){
	    	sb.append(htmlText(from));
	    }
	    if (to != null){
	    	sb.append(" &rarr;  ");
	    	sb.append(htmlText(to));
	    }
	    sb.append("</div>");
	    if (depDate != null){
	    	sb.append("<div>");
	    	sb.append(htmlText(depDate));
	    	sb.append("</div>");
	    }
	    sb.append("</div>");
	    
	    sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    // Headers and values are two rows of one table; the Terminal and Gate header cells use the
	    // same null checks as their value cells so the columns line up.
	    sb.append("<table>");
	    sb.append("<tr>");
	    sb.append("<td>");
	    sb.append(getString(R.string.subtitle_Departs));
	    sb.append("</td>");
	    if (depTerminalName != null){
	    	sb.append("<td>");
	    	sb.append(getString(R.string.subtitle_Terminal));
	    	sb.append("</td>");
	    }
	    if (departureGate != null){
	    	sb.append("<td>");
	    	sb.append(getString(R.string.subtitle_Gate));
	    	sb.append("</td>");
	    }
	    sb.append("</tr>");
	    sb.append("<tr>");
	    
    	// This first value cell is always opened, even with no scheduled time; each optional cell
    	// below closes the previous one with </td> before opening its own, and the final </td>
    	// closes whichever is last.
    	sb.append("<td style=\"vertical-align:top;padding-right:20pt;\">");
	    if (scheduledDeparture != null){
	    	sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    	sb.append(htmlText(scheduledDeparture));
	    	sb.append("</div>");
	    }
	    
	    if (depTerminalName != null){
	    	sb.append("</td><td style=\"vertical-align:top;padding-right:20pt;\">");
	    	sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    	sb.append(htmlText(depTerminalName));
	    	sb.append("</div>");
	    }
	    
	    if (departureGate != null){
	    	sb.append("</td><td style=\"vertical-align:top\">");
	    	sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    	sb.append(htmlText(departureGate));
	    	sb.append("</div>");
	    }
	    sb.append("</td></tr></table>");
	    
	    // Pure green and pure red from the JSON are swapped for darker shades, matched exactly and
	    // case-sensitively: "#00ff00" becomes "#077e08", while "#00FF00" is passed through escaped
	    // as given.
	    if (status != null){
	    	sb.append("<div");
	    	if (statusColor != null){
	    		sb.append(" style=\"color:");
	    		if (statusColor.equals("#00ff00")){
	    			sb.append("#077e08");
	    		} else if (statusColor.equals("#ff0000")){
	    			sb.append("#cc0000");
	    		} else {
	    			sb.append(htmlText(statusColor));
	    		}
	    		sb.append("\"");
	    	}
	    	sb.append(">");
	    	sb.append(htmlText(status));
	    	sb.append("</div>");
	    }
	    // Estimated departure appears only when it differs from the scheduled time, and its date
	    // only when it also differs from the scheduled date, so a delay past midnight shows the
	    // new date.
	    if (estimatedDep != null && !estimatedDep.equals(scheduledDeparture)){
	    	sb.append("<div>");
	    	sb.append(getString(R.string.subtitle_Estimated));
	    	sb.append(": ");
	    	sb.append(htmlText(estimatedDep));
	    	if (estimatedDepDate != null && !estimatedDepDate.equals(depDate)){
	    		sb.append(" ");
	    		sb.append(htmlText(estimatedDepDate)); 
	    	}
	    	sb.append("</div>");
	    }
	    if (message != null && !message.equals(status)){
	    	sb.append("<div>");
	    	sb.append(htmlText(message));
	    	sb.append("</div>");
	    }
	    sb.append("</div>");
	    
	    // Extended status gets its own section coloured with the same mapping as the status line;
	    // it is rendered again, uncoloured, after the additional info sections.
	    if (extendedStatus != null && !extendedStatus.equals(status)){
	    	sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    	sb.append("<div");
	    	if (statusColor != null){
	    		sb.append(" style=\"color:");
	    		if (statusColor.equals("#00ff00")){
	    			sb.append("#077e08");
	    		} else if (statusColor.equals("#ff0000")){
	    			sb.append("#cc0000");
	    		} else {
	    			sb.append(htmlText(statusColor));
	    		}
	    		sb.append("\"");
	    	}
	    	sb.append(">");
	    	sb.append(htmlText(extendedStatus));
	    	sb.append("</div>");
	    	sb.append("</div>");
	    }
	    
	    String checkInTitle = STUtils.getStringFromJSON(flightJSON,"checkInTitle",null);
	    String checkInURL = STUtils.getStringFromJSON(flightJSON,"checkInURL",null);
	    String carrierIcon = STUtils.getStringFromJSON(flightJSON, "carrierIcon", null);
	    
	    // Check-in section only when a URL is present; the link text falls back to the URL itself
	    // when no title is given.
	    if (checkInURL != null){
	    	DisplayMetrics metrics = new DisplayMetrics ();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	String sizeString = "";
	    	// Picks the icon file suffix by screen density: high gives "82", low gives "36",
	    	// medium and any other density give none, so icon "ab" on a high-density screen loads
	    	// "ab82.png".
	    	switch (metrics.densityDpi){
	    		case DisplayMetrics.DENSITY_HIGH:
	    			sizeString = "82";
	    			break;
	    		case DisplayMetrics.DENSITY_LOW:
	    			sizeString = "36";
	    			break;
	    		case DisplayMetrics.DENSITY_MEDIUM:
	    			sizeString = "";
	    			break;
	    	}
	    	sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 16pt;\" >");
	    	sb.append("<table cellpadding=\"0\" cellspacing=\"0\">");
		    sb.append("<tr>");
	    	if (carrierIcon != null){
		    	sb.append("<td style=\"padding-right:5pt\">");
		    		sb.append("<img src=\"http://www.travelapp.example/service-member/images/appinapp/");
		    		sb.append(htmlText(carrierIcon));
		    		sb.append(sizeString);
		    		sb.append(".png\"/>");
		    	sb.append("</td>");
	    	}
	    	sb.append("<td>");
		    	sb.append("<a href=\"");
		    	// The URL is HTML-escaped for use inside the href attribute.
		    	sb.append(htmlText(checkInURL));
		    	sb.append("\">");
		    	sb.append(htmlText(checkInTitle != null ? checkInTitle : checkInURL));
		    	sb.append("</a>");
	    	sb.append("</td>");
	    	sb.append("</tr></table></div>");
	    }

	    
	    // Arrival section is always added, mirroring the departure table with an Arrives column
	    // and an optional Terminal column.
	    sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    String scheduledArr = STUtils.getStringFromJSON(flightJSON, "scheduledArr", null);
	    String scheduledArrDate = STUtils.getStringFromJSON(flightJSON, "scheduledArrDateUni", null);
	    String estimatedArr = STUtils.getStringFromJSON(flightJSON, "estimatedArr", null);
	    String estimatedArrDate = STUtils.getStringFromJSON(flightJSON, "estimatedArrDateUni", null);
	    String arrivalTerminalName = STUtils.getStringFromJSON(flightJSON, "arrivalTerminalName", null);
	    sb.append("<table>");
	    sb.append("<tr>");
	    sb.append("<td>");
	    sb.append(getString(R.string.subtitle_Arrives));
	    sb.append("</td>");
	    if (arrivalTerminalName != null){
	    	sb.append("<td>");
	    	sb.append(getString(R.string.subtitle_Terminal));
	    	sb.append("</td>");
	    }
	    sb.append("</tr>");
	    sb.append("<tr>");
	    
    	sb.append("<td style=\"vertical-align:top;padding-right:20pt;\">");
	    if (scheduledArr != null){
	    	sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    	sb.append(htmlText(scheduledArr));
	    	sb.append("</div>");
	    }
	    
	    if (arrivalTerminalName != null){
	    	sb.append("</td><td style=\"vertical-align:top;padding-right:20pt;\">");
	    	sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    	sb.append(htmlText(arrivalTerminalName));
	    	sb.append("</div>");
	    }

	    sb.append("</td></tr></table>");
	    // Arrival date sits below the table, unlike the departure date, which is in the route
	    // section.
	    if (scheduledArrDate != null){
	    	sb.append("<div>");
	    	sb.append(htmlText(scheduledArrDate));
	    	sb.append("</div>");
	    }
	    // Same rule as departure: estimated time only if it differs from the scheduled one, its
	    // date only if that also differs.
	    if (estimatedArr != null && !estimatedArr.equals(scheduledArr)){
	    	sb.append("<div>");
	    	sb.append(getString(R.string.subtitle_Estimated));
	    	sb.append(": ");
	    	sb.append(htmlText(estimatedArr));
	    	if (estimatedArrDate != null && !estimatedArrDate.equals(scheduledArrDate)){
	    		sb.append(" ");
	    		sb.append(htmlText(estimatedArrDate));
	    	}
	    	sb.append("</div>");
	    }
	    sb.append("</div>");
	    
	    // Seat and booking reference share one section, rendered if at least one exists.
	    if (seat != null || bookingRef != null){
	    	sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    	if (seat != null){
	    		sb.append("<div>");
	    		sb.append(getString(R.string.subtitle_Seat));
	    		sb.append("</div>");
	    		sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    		sb.append(htmlText(seat));
	    		sb.append("</div>");
	    	}
	    	if (bookingRef != null){
	    		sb.append("<div>");
	    		sb.append(getString(R.string.subtitle_Booking_ref));
	    		sb.append("</div>");
	    		sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
	    		sb.append(htmlText(bookingRef));
	    		sb.append("</div>");
	    	}
	    	sb.append("</div>");
	    }
	    // Each additional info object becomes its own section, leaving out an empty title or
	    // content. A non-object entry throws before anything is appended for it, so it is logged
	    // and skipped without leaving an unclosed div.
	    if (flightInfoArray != null && flightInfoArray.length() > 0){
	    	for (int i = 0; i < flightInfoArray.length(); i++){
	    		try{
		    		JSONObject additional = flightInfoArray.getJSONObject(i);
		    		sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
		    		String title = STUtils.getStringFromJSON(additional, "title", "");
		    		String content =STUtils.getStringFromJSON(additional, "content", "");
		    		if (title.length() > 0){
		    			sb.append("<div>");
		    			sb.append(htmlText(title));
		    			sb.append("</div>");
		    		}
		    		if (content.length() > 0){
		    			sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
		    			sb.append(htmlText(content));
		    			sb.append("</div>");
		    		}
		    		sb.append("</div>");
	    		} catch (JSONException ex){
	    			STUtils.error(TAG, "Couldn't retrieve object from additionFlightInfoArray");
	    		}
	    	}
	    }
	    if (extendedStatus != null && !extendedStatus.equals(status)){
	    	sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
	    	sb.append("<div>");
	    	sb.append(htmlText(extendedStatus));
	    	sb.append("</div>");
	    	sb.append("</div>");
	    }
	    
	    
	    // Community question links are added only when the showCommunityQuestions string resource
	    // is exactly "true".
	    String showCQ = getString(R.string.showCommunityQuestions);
	    if (showCQ.equals("true")){
	    
		    // Common prefix for both question links: domain, page path, brand, subbrand and
		    // version from resources, then the optional parameters below.
		    StringBuffer urlBuffer = new StringBuffer();
		    urlBuffer.append(getString(R.string.WEB_DOMAIN));
		    urlBuffer.append("/mp/app/community_questions.jsp");
		    urlBuffer.append("?b=");
		    urlBuffer.append(getString(R.string.brand));
		    urlBuffer.append("&sb=");
		    urlBuffer.append(getString(R.string.subbrand));
		    urlBuffer.append("&v=");
		    urlBuffer.append(getString(R.string.version));
		    Locale locale = Locale.getDefault();
		    String lang = locale.getLanguage();
		    // Language is sent only for English or German; other locales leave out lang.
		    if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")){
		    	urlBuffer.append("&lang=");
		    	urlBuffer.append(lang);
		    }
		    
		    urlBuffer.append("&enme=");
		    // If encryption or encoding throws, the parameter name stays with an empty value and
		    // the error is logged; every encoded parameter below follows this pattern.
		    try {
		    	urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()),"utf-8"));
		    } catch (Exception ex){
		    	STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
		    }
		    urlBuffer.append("&m=");
		    try {
		    	urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(),"utf-8"));
		    } catch (Exception ex){
		    	STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
		    }
		    
		    // enuuid is added only when the delegate has a uuid.
		    if (myDelegate.getUuid() != null){
		    	urlBuffer.append("&enuuid=");
			    try {
			    	urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()),"utf-8"));
			    } catch (Exception ex){
			    	STUtils.error(TAG, "Error encoding enuuid: " + myDelegate.getUuid());
			    }
		    }
	    	
	    	// Mobile adds cx=PHONE_NETWORK and Wi-Fi adds cx=WIFI; the checks are independent, so
	    	// if STNetworkInfo reports both, cx appears twice.
	    	STNetworkInfo stn = new STNetworkInfo(this);
	    	if (stn != null && stn.isMobile()){
	    		urlBuffer.append("&cx=");
	 		       try {
	 		    	   urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
	 		       } catch (Exception ex) {
	 		    	  STUtils.error(TAG, "Error encoding PHONE_NETWORK");
	 		       }
	    	}
	    	if (stn != null && stn.isWifi()){
	    		urlBuffer.append("&cx=");
	 		       try {
	 		    	   urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
	 		       } catch (Exception ex) {
	 		    	  STUtils.error(TAG, "Error encoding WIFI");
	 		       }
	    	}
	    	if (stn != null && stn.getNetworkOperatorName() != null){
	    		urlBuffer.append("&nn=");
	    		try {
	    			urlBuffer.append(URLEncoder.encode(stn.getNetworkOperatorName(), "utf-8"));
	    		} catch (Exception ex){
	    			STUtils.error(TAG, "Error encoding Network Operator name: "+stn.getNetworkOperatorName());
	    		}
	    	}
	    	
	    	// The flight and carrier links differ only in these suffixes: cqt names the question
	    	// type and reId carries the service instance id or carrier id. rand is the current
	    	// time in milliseconds, so each page build yields new link URLs.
	    	StringBuffer flightURLBuffer = new StringBuffer();
	    	flightURLBuffer.append("&cqt=");
	    	try {
				flightURLBuffer.append(URLEncoder.encode("FLIGHT","utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding communityQuestionsType: FLIGHT");
			}
		    flightURLBuffer.append("&reId=");
		    flightURLBuffer.append(serviceInstanceId);
		    flightURLBuffer.append("&rand=");
		    flightURLBuffer.append(new Date().getTime());
		    
		    StringBuffer carrierURLBuffer = new StringBuffer();
		    carrierURLBuffer.append("&cqt=");
	    	try {
				carrierURLBuffer.append(URLEncoder.encode("CARRIER","utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding communityQuestionsType: CARRIER");
			}
	    	carrierURLBuffer.append("&reId=");
		    carrierURLBuffer.append(carrierId);
		    carrierURLBuffer.append("&rand=");
		    carrierURLBuffer.append(new Date().getTime());
		    
		    STUtils.debug(TAG, carrierURLBuffer.toString());
	    	
		    // htmlText turns a null serviceNo into the text "null" in this link label.
		    sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
		    sb.append("<div>");
		    sb.append("<a href=\"")
		    	.append(urlBuffer)
		    	.append(flightURLBuffer)
		    	.append("\">Questions about flight ")
		    	.append(htmlText(serviceNo))
		    	.append("</a>");
		    sb.append("</div>");
		    sb.append("</div>");
		    
		    sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
		    sb.append("<div>");
		    sb.append("<a href=\"")
		    	.append(urlBuffer)
		    	.append(carrierURLBuffer)
		    	.append("\">Questions about carrier ")
		    	.append(htmlText(carrier))
		    	.append("</a>");
		    sb.append("</div>");
		    sb.append("</div>");
	    }
	    
	    // Shows the delegate's stored update time for "flightsData.txt_" plus the current trip id,
	    // formatted as day/month/year and 24-hour time in the device locale; nothing is added when
	    // no time is stored.
	    if (refreshed){
	    	Date updatedDate = myDelegate.getUpdatedTime("flightsData.txt_" + myDelegate.getCurrentTripId());
	    	if (updatedDate != null){
	    		Locale current = getResources().getConfiguration().locale;
		    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm", current);
		    	sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
		    	sb.append("Refreshed: ");
		    	sb.append(sdf.format(updatedDate));
		    	sb.append("</div>");
	    	}
	    }
	    
	    // Closes the "inner" div opened before the route section.
	    sb.append("</div>");
	    sb.append("</body></html>");
	    // Loaded as a UTF-8 HTML string with no base URL and no history URL.
	    webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8",null);
	}
	
	/**
	 * Escapes HTML special characters for each JSON value put into the page; String.valueOf turns
	 * null into the text "null" instead of throwing.
	 */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	/**
	 * Offline, message 4 goes straight to the handler, so it takes the same path as a failed
	 * fetch: load saved alternatives and show the offline message. Online,
	 * STAlternateFlightsGetter is started with the current trip id and reports its outcome to the
	 * handler as a message code.
	 */
	private void  handleAlternateFlightsButtonClicked() {
		if (myDelegate.isWorkOffline()) {
			handleAlternateFlightsButtonkHandler.sendEmptyMessage(4);
		} else {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			STAlternateFlightsGetter safg = new STAlternateFlightsGetter(this,handleAlternateFlightsButtonkHandler, this.getApplicationContext(),myDelegate.getCurrentTripId(), false);
			safg.start();
		}
	}
	
	/**
	 * Created during activity construction, so it handles messages on the UI thread and may touch
	 * views. Codes 1 and 3 open the alternatives screen directly; any other code first tries the
	 * alternatives saved in "alternateFlights.txt" under this user's email and trip id, shows the
	 * saved-data or offline message for codes 2 and 4, and opens the screen only if saved data was
	 * read and stored in the delegate.
	 */
	private Handler handleAlternateFlightsButtonkHandler = new Handler() {
	    @Override public void handleMessage(Message msg) {
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);
	    	if (msg.what == 1 || msg.what == 3){
	    		showAlternateFlights();
			} else {
				// fall back to the alternate flights saved on a previous run
				JSONObject altFlightsObject = null; 
				try {	
					altFlightsObject = STUtils.getFromFile("alternateFlights.txt", myDelegate.getEmail() + "_"+ myDelegate.getCurrentTripId(), STFlight.this);
				} catch(Exception ex){
					
				}
				if (msg.what == 2){
					STUtils.displayCantConnectSavedDataMessage(STFlight.this);
				} else if (msg.what == 4){
					STUtils.displayOfflineMessage(STFlight.this);
				} 
				if (altFlightsObject != null){			
					try {	
						myDelegate.setAlternateFlightsObject(altFlightsObject);
						showAlternateFlights();
					} catch (Exception ex){}
				} 
			}
	    }
	};
	
	private void showAlternateFlights(){
		// Opens STAlternateFlights for a result with request code 201.
		startActivityForResult(new Intent(STFlight.this, STAlternateFlights.class), 201);
	}
	
	/**
	 * Receives the outcome of the trips fetch started by refresh. Code 1 shows the progress bar
	 * again and chains into a flights fetch for the same trip, flagged as a refresh; codes 2 and 3
	 * show the can't-connect message, 4 the offline message, and any code other than 1 sets
	 * sorryShown so flightsHandler stays quiet.
	 */
	private final Handler homeHandler = new Handler() {
	    @Override 
	    public void handleMessage(Message msg) {
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);
	        if (msg.what == 1){
	        	progressBar.setVisibility(ProgressBar.VISIBLE);
	        	STFlightsGetter flightsGetter = new STFlightsGetter(STFlight.this, flightsHandler, STFlight.this.getApplicationContext(), myDelegate.getCurrentTripId());
	        	flightsGetter.setARefresh(true);
	        	flightsGetter.start();
	        } else {
	    		if (msg.what == 2 || msg.what == 3){
	    			STUtils.displayCantConnectMessage(STFlight.this);
	    		} else if (msg.what == 4){
	    			STUtils.displayOfflineMessage(STFlight.this);
	    		}
	    		setSorryShown(true);
	    	}
	    }
	};
	
	/**
	 * Receives the outcome of the flights fetch. On code 1 it takes the trip's flights array from
	 * the delegate and stores the entry at the selected index as the current flight, e.g. index 2
	 * stores the third flight; a JSONException keeps the old flight JSON, but the page is still
	 * marked refreshed and rebuilt. Other codes show a message only if homeHandler has not.
	 */
	private final Handler flightsHandler = new Handler() {
	     @Override 
	    public void handleMessage(Message msg) {
	    	progressBar.setVisibility(ProgressBar.INVISIBLE);
	        if (msg.what == 1){
	        	try {
		        	JSONObject flightsJSON = myDelegate.getFlightsJSON();
		        	JSONArray flightsJSONArray = flightsJSON.getJSONObject("trip").getJSONArray("flights");
					if (flightsJSONArray != null && flightsJSONArray.length() > 0){
						int selectedFlight = myDelegate.getSelectedFlight();
						JSONObject selectedFlightJSON = flightsJSONArray.getJSONObject(selectedFlight);
						myDelegate.setFlightJSON(selectedFlightJSON);
					}
				} catch (JSONException e) {
				}
				setRefreshed(true);
				setTheViews();
	        } else {
	        	if (!isSorryShown()){
		    		if (msg.what == 2 || msg.what == 3){
		    			STUtils.displayCantConnectMessage(STFlight.this);
		    		} else if (msg.what == 4){
		    			STUtils.displayOfflineMessage(STFlight.this);
		    		}
	        	}
	    	}
	    }
	};
	
	/**
	 * Clears sorryShown first so messages from this refresh can appear, then starts the trips
	 * fetch for the current trip; the progress bar stays visible until a handler hides it.
	 */
	public void refresh(){
		sorryShown = false;
    	String selectedTrip = myDelegate.getCurrentTripId();
    	progressBar.setVisibility(ProgressBar.VISIBLE);
    	
    	STTripsGetter tripsGetter = new STTripsGetter(this,homeHandler, STFlight.this.getApplicationContext(), null, null, false, selectedTrip);
    	tripsGetter.start();
	}
	
	public boolean isRefreshed() {
		return refreshed;
	}

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

	public boolean isSorryShown() {
		return sorryShown;
	}

	public void setSorryShown(boolean sorryShown) {
		this.sorryShown = sorryShown;
	}
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      MenuInflater inflater = getMenuInflater();
	     // The trip menu is used only when the delegate reports being in a trip and has a trip id;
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
		finish();
	}

	@Override
	public void closeApp() {
		// Passes CLOSE_APP with an empty Intent to the activity that started this one, received
		// through its onActivityResult.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	@Override
	public void backToStart() {
		// Passes BACK_TO_START to the starting activity, with no data Intent.
		setResult(STConstants.BACK_TO_START);
		finish();
	}
}
