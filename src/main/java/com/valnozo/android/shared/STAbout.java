/*
 * Shows a static about page in a WebView: setItUp builds an HTML string from the default theme's
 * CSS and string resources and loads it, on create and again on restart. The options menu depends
 * on trip state, and the navigation overrides finish with result codes for the calling activity.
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
 * Displays the about page and text.
 *
 */
public class STAbout extends STScreen {

	private STDelegate myDelegate;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The delegate is needed by setItUp and onCreateOptionsMenu, so it is set before setItUp
		// runs.
		myDelegate = STDelegate.getInstance(getApplicationContext());
		
		setContentView(R.layout.stabout);
		
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
    	// progressBar is inherited from STScreen; it stays hidden on this page.
    	progressBar.setIndeterminate(true);
    	progressBar.setVisibility(ProgressBar.INVISIBLE);


    	webView = (WebView)findViewById(R.id.stWebView);
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		setItUp();
		
	}
	
	@Override
	public void onRestart(){
		// Rebuilding on restart picks up the current default theme before the activity becomes
		// visible again.
		setItUp();		
		super.onRestart();
	}
	
	private void setItUp(){
		
		StringBuffer sb = new StringBuffer();
		
		STTheme defaultTheme = myDelegate.getDefaultTheme();
		
		sb.append(defaultTheme.getCSS());		
		sb.append("<div class='inner'>");		
		sb.append("<div style=\"margin-bottom:10px\"><b>");
		sb.append(getString(R.string.appName));
		sb.append("</b><br/>Version ");
		sb.append(getString(R.string.version));
		sb.append("</div>");
		
		sb.append("<div style=\"margin-bottom:10px\">");
		sb.append(getString(R.string.text_About_mantic));
		sb.append("</div>");
		
		sb.append("<div style=\"margin-bottom:10px\">");
		sb.append(getString(R.string.text_About_email_start));
		sb.append(" <a href=\"mailto:help@support.example\">help@support.example</a>");
		sb.append(" ");
		sb.append(getString(R.string.text_About_email_end));
		sb.append("</div>");
		
		sb.append("</div></body></html>");
		
    	webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
		
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu1) {
    	MenuInflater inflater = getMenuInflater();
    	// The trip menu is used only when a trip is active and has an id; otherwise the no-trip
    	// menu is shown.
    	if(myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null){
    		inflater.inflate(R.menu.main_menu, menu1);
    	}else{
    		inflater.inflate(R.menu.notrip_menu, menu1);
    	}
        return true;
    }


	@Override
	public void closePage(){
		finish();
	}
	
	@Override
	public void closeApp(){
		// CLOSE_APP is sent with an empty Intent; the other results carry none.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	@Override
	public void backToStart(){
		setResult(STConstants.BACK_TO_START);
		finish();
	}
	
	/**
	 * Call back home and request to open the Login screen.
	 */
	@Override
	public void backToStartOpenLogIn(){
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}

	
	
}
