/*
 * Shows the web page of the POI that STDestGuideLevel1 stored in the shared delegate, in a WebView
 * themed from the current or default theme. onCreate reads the POI URL first, then configures the
 * WebView, whose progress callback drives the progress bar. It then loads the page. The navigation
 * overrides finish the activity, and three of them first set a result code for the screen that
 * started it.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The STDestGuideLevel3 class shows the web page of a selected Destination Guide POI.<br>
 *
 * @see     STDestGuideLevel1
 */
public class STDestGuideLevel3 extends STScreen {

	private static final String TAG = STDestGuideLevel3.class.getSimpleName();
	
	// views
	private TextView mainTitle;
	private LinearLayout mainView;
	
	private WebView webView;
	
	private STDelegate myDelegate;
	private JSONObject poi;
	
	private String url;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.stdestguidepoi);
        
    	getTheData();
		getTheViews();
		setTheViews();
        
    }
    
    /**
     * When poi is null, the inner getString call throws and url becomes empty. url stays null only
     * if getPoiJSON itself throws.
     */
    private void getTheData() {
    	myDelegate = STDelegate.getInstance(getApplicationContext());
    	
    	// Pull the selected POI stored in the delegate.
    	try {
    		poi = myDelegate.getPoiJSON();
    		try { url = poi.getString("url"); } catch (Exception e) { url = ""; }
	    } catch (Exception e) {
	    	poi = null;
	    	STUtils.error(TAG, "Error getting poi", e);  
	    }
	    	    
    }
    
    private void getTheViews() {
    	progressBar = (ProgressBar) findViewById(R.id.stProgress);
    	mainTitle = (TextView) findViewById(R.id.stTitleBar);
    	
    	webView = (WebView) findViewById(R.id.stDestGuidePOI_WebView);
    	webView.getSettings().setBuiltInZoomControls(true);
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setPluginsEnabled(true);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setLoadsImagesAutomatically(true);
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// newProgress runs from 0 to 100; the bar is shown while the page loads and hidden once it
		// reaches 100.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
    	
    	mainView = (LinearLayout)findViewById(R.id.mainView);
    }
    
    private void setTheViews() {
    	
    	// ProgressBars
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
         
        // Title
        mainTitle.setText(R.string.stdestguide_titlebar);
        
	    populateWebView();
        
    }
    
    /**
     * Colours the WebView, main view and header from the current theme, or uses the default theme
     * when none is set, and then loads the POI URL.
     */
    private void populateWebView() {    	 
    	
    	// Set theme colors
		STTheme currentTheme = myDelegate.getCurrentTheme();
		StringBuffer sb = new StringBuffer();
		if (currentTheme != null) {
			
			webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			
			sb.append(currentTheme.getCSS());
			
			try {
	        	TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
	        	topBar.setBackgroundColor(currentTheme.getNavBarColor());
	        	ImageView stella = (ImageView)findViewById(R.id.header_IV);
	        	stella.setVisibility(currentTheme.getStellaVisibility());
	        	LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
	        	wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {
			}
			
		} else {
			
			STTheme defaultTheme = myDelegate.getDefaultTheme();
    		sb.append(defaultTheme.getCSS());
			
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(0);
			
		}
	
		webView.loadUrl(url);
        
    }
    
    @Override // from Menu.
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null))  {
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
		// The result code lets the screen that started this one with startActivityForResult react
		// after finish.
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
