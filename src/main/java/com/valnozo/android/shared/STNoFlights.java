/*
 * Shows the screen reached when a searched flight cannot be found, and lets the user report it or
 * restart adding a trip. onCreate takes the pending entry from the shared delegate's add-flights
 * list and builds one HTML page from theme CSS, an optional route-and-date paragraph and three
 * localized title and text pairs, then loads it into a WebView. The report button opens the
 * feedback screen with the same route text prefilled, unless the delegate is in offline mode. The
 * start-over button empties the list and finishes. Navigation result codes from screens started
 * here are passed upward by finishing with the same code.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class STNoFlights extends STScreen {
	private STDelegate myDelegate;
	private ArrayList<HashMap<String, String>> addFlightsList;
	/**
	 * The list entry this screen describes. It stays null when the delegate has no list, which
	 * drops both the flight paragraph and the prefilled report message.
	 */
	private HashMap<String, String>flightToAdd;
	private WebView webView;
	private LinearLayout mainView;
	private Button reportButton;
	private Button startOverButton;
/*
 *  (non-Javadoc)
 * @see android.app.Activity#onCreate(android.os.Bundle)
 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		addFlightsList = myDelegate.getAddFlightsList();
		if (addFlightsList != null) {
			// The delegate's current index must lie within the list. The entry is read later by
			// the keys fromPort, toPort and date.
			flightToAdd = addFlightsList.get(myDelegate.getCurrentAddFlight());
		}
		setContentView(R.layout.stnoflights);
		webView = (WebView) findViewById(R.id.stNoFlightsWebView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mainView = (LinearLayout) findViewById(R.id.mainView);
		// progressBar is declared in a superclass; here it is set indeterminate and hidden, and
		// nothing in this class makes it visible.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		STTheme currentTheme = myDelegate.getCurrentTheme();
		// The page is built in one buffer: theme CSS first, then an inner div holding the text,
		// then the closing tags at the end.
		StringBuffer sb = new StringBuffer();
		if (currentTheme != null) {
			sb.append(currentTheme.getCSS());
			mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			// All themed views are looked up inside one try, so if a lookup or cast fails, the
			// remaining colours are skipped silently rather than stopping the screen.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {}
		}
		else {
			// Without a current theme, the default theme supplies only the CSS and the header
			// image is forced visible; background colours stay as the layout sets them.
			STTheme defaultTheme = myDelegate.getDefaultTheme();
			sb.append(defaultTheme.getCSS());
			
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}
		
		sb.append("<div class='inner'>");
		
		if (flightToAdd != null) {
			StringBuffer flightBuffer = new StringBuffer();
			flightBuffer.append(getString(R.string.instruction_Flight_not_found_1));
			flightBuffer.append("<br/><br/>");
			flightBuffer.append(getString(R.string.label_From));
			flightBuffer.append(" ");
			flightBuffer.append(flightToAdd.get("fromPort"));
			flightBuffer.append(" ");
			flightBuffer.append(getString(R.string.text_to));
			flightBuffer.append(" ");
			flightBuffer.append(flightToAdd.get("toPort"));
			flightBuffer.append(" ");
			flightBuffer.append(getString(R.string.word_on));
			flightBuffer.append(" ");
			// Rewrites the stored day/month/year date in the abbreviated-month pattern. The report
			// text uses the same conversion.
			flightBuffer.append(STUtils.convertFromOneDateFormatToAnther("dd/MM/yyyy", "MMM dd, yyyy", flightToAdd.get("date")));
			flightBuffer.append(".");
			flightBuffer.append("<br/><br/>");
			flightBuffer.append(getString(R.string.stnoflights_instruction2));
			
			sb.append("<div class=\"section\">");
			sb.append(flightBuffer.toString());
			sb.append("</div>");
			
		}
		String title1 = getString(R.string.stnoflights_title_1);
		String title2 = getString(R.string.stnoflights_title_2);
		String title3 = getString(R.string.stnoflights_title_3);
		String excuse1 = getString(R.string.stnoflights_excuse_1);
		String excuse2 = getString(R.string.stnoflights_excuse_2);
		String explain3 = getString(R.string.stnoflights_excuse_3);
		
		sb.append("<br/><b>");
		sb.append(title1);
		sb.append("</b><br/>");
		sb.append(excuse1);
		sb.append("<br/><br/><b>");
		sb.append(title2);
		sb.append("</b><br/>");
		sb.append(excuse2);
		sb.append("<br/><br/><b>");
		sb.append(title3);
		sb.append("</b><br/>");
		sb.append(explain3);
		sb.append("</div>");
		sb.append("</div></body></html>");
		// A null base URL means no page address is used to resolve relative links in the markup.
		webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
		
        reportButton = (Button)findViewById(R.id.stNoFlightsButton);
        reportButton.setOnClickListener(new ButtonHandler());
        
        startOverButton = (Button) findViewById(R.id.stNoFlightsButton2);
        startOverButton.setOnClickListener(new Button2Handler());
	}

	private void handleButtonClick() {
		// In offline mode only a message is shown and no feedback screen starts.
		if (myDelegate.isWorkOffline()) {
			STUtils.displayOfflineMessage(this);
		}
		else {
			Intent passingIntent = new Intent(this, STFeedback.class);
	        Bundle bundleToSend = new Bundle();   
	        
	        // Without a pending entry the bundle goes out empty, so the feedback screen receives
	        // neither passedMessage nor msg1.
	        if (flightToAdd !=null) {
	        	StringBuffer flightBuffer = new StringBuffer();
	        	flightBuffer.append(getString(R.string.phrase_report_no_flight));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(getString(R.string.text_from));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(flightToAdd.get("fromPort"));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(getString(R.string.text_to));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(flightToAdd.get("toPort"));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(getString(R.string.word_on));
	        	flightBuffer.append(" ");
	        	flightBuffer.append(STUtils.convertFromOneDateFormatToAnther("dd/MM/yyyy", "MMM dd, yyyy", flightToAdd.get("date")));
	        	flightBuffer.append(".");
	        	bundleToSend.putInt("passedMessage", STConstants.PASS_FLIGHT_NOT_FOUND);
	        	bundleToSend.putString("msg1",flightBuffer.toString());
	        	
	        }
	             
	        passingIntent.putExtras(bundleToSend);	
	      
			// Request code 201 is not checked on return; onActivityResult acts on the result code
			// alone.
			startActivityForResult(passingIntent,201);
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The main menu needs both the in-trip flag and a trip id; if either is missing, the
		// no-trip menu is used.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		}
		else {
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
    	// An empty Intent is passed with CLOSE_APP, so the caller receives a non-null data
    	// argument.
    	setResult(STConstants.CLOSE_APP,new Intent());
    	finish();
    }
    
    @Override
    public void backToStart() {
    	setResult(STConstants.BACK_TO_START);
    	finish();
    }
    
    public void backToAddTripStart() {
    	// A new empty list replaces the pending entries, so the add-trip flow restarts with
    	// nothing queued; the old list object itself is not cleared.
    	myDelegate.setAddFlightsList(new ArrayList<HashMap<String, String>>());
    	setResult(STConstants.BACK_TO_ADDTRIP_START);
    	finish();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each of the three navigation codes closes this screen with that same code, passing the
		// request on to the activity that started it. Any other code leaves this screen open.
		switch (resultCode) {
    	
    	case STConstants.CLOSE_APP: {
    		setResult(STConstants.CLOSE_APP,new Intent());
    		finish();
    		break;
    	}
    	
    	case STConstants.BACK_TO_START: {
    		setResult(STConstants.BACK_TO_START);
    		finish();
    		break;
    	}
    	case STConstants.BACK_TO_ADDTRIP_START: {
    		setResult(STConstants.BACK_TO_ADDTRIP_START);
    		finish();
    		break;
    	}
    	
    	   default: {
    			break;
    		}
    	 }
 	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class ButtonHandler implements Button.OnClickListener {

    	public void onClick(View arg0) {
    		handleButtonClick();
    		
    	}
    }

	
	private class Button2Handler implements Button.OnClickListener {

    	public void onClick(View arg0) {
    		backToAddTripStart();
    		
    	}
    }
}
