/*
 * An activity screen that shows a web page inside a WebView, loading the address passed in the
 * launch Intent's "url" extra with JavaScript, zoom and wide-viewport scaling turned on. A Chrome
 * client shows the progress bar while the page loads, then hides it and sets the title once
 * progress reaches 100. The options menu depends on the delegate's trip state, and coming back to
 * the screen after it was stopped closes it.
 */
package com.valnozo.android.shared;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class STUrlViewer extends STScreen {

	/**
	 * This is set from the "url" extra in onCreate when extras exist; otherwise it keeps any
	 * earlier value, possibly null, and that value goes to loadUrl.
	 */
	private String theURL;
	private ProgressBar progressBar;
	private TextView titleBar;
	private WebView webView;
	private STDelegate myDelegate;


	public String getTheURL() {
		return theURL;
	}

	public void setTheURL(String theURL) {
		this.theURL = theURL;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	    // Returning to this screen after it was stopped calls closePage right away, instead of
	    // showing the page again.
	    closePage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myDelegate = STDelegate.getInstance(getApplicationContext());

		Bundle b = getIntent().getExtras();
		if (b != null) {
			theURL = b.getString("url");
		}

		setContentView(R.layout.sturlviewer);

		titleBar = (TextView)findViewById(R.id.stTitleBar);

		webView = (WebView) findViewById(R.id.stWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		webView.setWebChromeClient(new WebChromeClient() {
			// Progress 0 to 99 keeps the bar visible; at 100 the bar is hidden and the title is
			// set, again on each callback that reports 100.
			public void onProgressChanged(WebView view, int progress)   {
				if(progress<100) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					titleBar.setText(R.string.title_Events_guide);
				}
			}});
		progressBar.setProgress(0);

		DisplayMetrics metrics = new DisplayMetrics();       
		getWindowManager().getDefaultDisplay().getMetrics(metrics);  
		webView.loadUrl(theURL);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The main menu needs both an active trip and a non-null trip id; if either is missing,
		// the no-trip menu is used.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop(){
		super.onStop();

	}
}
