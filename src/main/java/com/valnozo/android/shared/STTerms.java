/*
 * Builds a terms-and-conditions page in memory as one HTML string, starting with the default
 * theme's CSS and inserting the app name from resources, then shows it in a web view. The options
 * menu depends on whether the delegate reports a current trip. The close callbacks end the
 * activity with result codes; a launching screen reads these in onActivityResult, and the splash
 * screen passes CLOSE_APP further up the same way.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * <p>Provides a view with summary services terms and conditions</p>
 * 
 */
public class STTerms extends STScreen {
	
	/* Web view showing the terms */
	private WebView webView;
	
	/* Delegate object */
	private STDelegate myDelegate;
	     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* Get a delegate */
        myDelegate = STDelegate.getInstance(getApplicationContext());
        
        setContentView(R.layout.stterms);
        
        /* Store the web page */
        webView = (WebView) findViewById(R.id.stTermsWebView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // The progress bar is hidden from the start, because the page text is built locally rather
        // than fetched.
        progressBar = (ProgressBar)findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
        
        // The page is built in a fixed order: the theme CSS first, then the title and the body
        // text, and last the closing body and html tags at the end.
        StringBuffer sb = new StringBuffer();
        
        String appName = getString(R.string.appName);
        
        STTheme defaultTheme = myDelegate.getDefaultTheme();
        
        sb.append(defaultTheme.getCSS());

        // The class names 'title' and 'inner' are styled only if the theme's CSS string has
        // selectors with the same names.
        sb.append("<div class='title'>");
        sb.append(appName);
        sb.append(" Service</div>");
        sb.append("<div class='inner'>");
        
        sb.append("<p>When you use this service you accept these terms and conditions.</p>");
        sb.append("<p>The ");
        sb.append(appName);
        sb.append(" service (the Service) is provided as an additional source of travel and flight information. It is not intended to be authoritative and should only be used as a guide in conjunction with other sources of information. The Service is based on fast-moving real-time information supplied by third parties and its delivery is subject to the availability and operation of mobile networks, and as such no warranty or guarantee can be offered regarding its accuracy, completeness or timely delivery.</p>");
        sb.append("<p>The Service is provided by Sample Software Ltd (Sample Software) a company registered in England and Wales (company registration number 01234567) whose registered office is at 1 Example Street, Exampletown, UK,  AB1 2CD.</p>");
        sb.append("<p>Sample Software will endeavour to provide the service in an uninterrupted and timely manner and will take reasonable steps to correct any errors, omissions or delays. </p>");
        sb.append("<p>Sample Software will provide the service from the time you subscribe until you cancel your subscription.</p>");
        sb.append("<p>You agree that you will:  co-operate with Sample Software, provide accurate information, only provide details of your own mobile phone number and email address, ensure your telephone is capable of receiving the Services </p>");
        sb.append("<p>You agree that Sample Software");
        sb.append(" and its trusted Partners may send you information regarding the Service, improvements to the Service and other services Sample Software believes may be of interest to you. </p>");
        sb.append("<p>Sample Software is not liable for charges levied on you by your mobile network operator for the delivery of the Service content to your mobile phone.</p>");
        sb.append("<p>Sample Software's liability in connection with the Service, however arising, is excluded to the fullest extent permissible at law (but there is no limit to its liability for death, personal injury or fraudulent misrepresentation) and is in all cases limited to the price paid (if any) for the service.</p>");
        sb.append("<p>Sample Software warrants that it complies with the UK Data Protection Act. Your data will not be passed on for use by third parties.</p>");
        sb.append("<p>Sample Software shall have no liability to you if events beyond its control prevent it from performing its obligations.</p>");
        sb.append("<p>These terms are subject to English law and the parties agree to submit to the jurisdiction of the English courts.</p>");
        sb.append("<p>Sample Software may assign or otherwise transfer its obligations at any time.</p>");
        sb.append("<p>If any part of these terms are found to be invalid or unenforceable the other provisions shall remain in force.</p>");
        sb.append("</div>");
        sb.append("</body></html>");
        
        // A null base URL is used and the encoding is given as utf-8. Unlike loadData,
        // loadDataWithBaseURL does not need characters such as '%' or '#' in the markup to be
        // percent-encoded.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8",null);
    }
    
	/**
	 * Creates the menu items
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		MenuInflater inflater = getMenuInflater();
		
		// Both conditions must hold for the in-trip menu. For example, if isInTrip is true but the
		// trip id is null, the no-trip menu is used.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			/* In trip mode */
			inflater.inflate(R.menu.main_menu, menu1);
		} else {	
			/* Out trip mode */
			inflater.inflate(R.menu.notrip_menu, menu1);
		}

		return true;
	}
    
    
	/**
	 * finish is called without setResult, so the caller receives the default cancelled result and
	 * no STConstants code.
	 */
	@Override
	public void closePage() {
	   /* Close this window */
		finish();
	}
	

	@Override
	public void closeApp() {
	   	// The splash screen answers CLOSE_APP by setting the same result and finishing, so the
	   	// close request passes back up through each screen.
	   	setResult(STConstants.CLOSE_APP, new Intent());
		   	finish();
	}
	   
	@Override
	public void backToStart() {
		// There is no result intent, only the code for the caller to act on.
		setResult(STConstants.BACK_TO_START);
		finish();
	}
	
	@Override
	public void backToStartOpenLogIn() {
		// The splash screen answers this code by starting the sign-in screen.
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}
	
	
}
