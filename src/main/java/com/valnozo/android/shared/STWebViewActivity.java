/*
 * Shows a web page in an in-app WebView, styled with the app's current theme. onCreate runs three
 * steps in order: it reads the "url" extra and the shared STDelegate, looks up and configures the
 * views, then applies theme colours and loads the page. A WebChromeClient shows the inherited
 * progressBar while the page loads and hides it at 100.
 */
package com.valnozo.android.shared;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

public class STWebViewActivity extends STScreen {

	private STDelegate myDelegate;

	private WebView webView;
	private String url;
	private LinearLayout mainView;
	
	/**
	 * The layout must be set before the find calls in getTheViews. getTheData must run before
	 * setTheViews, which loads url and reads the theme through myDelegate.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_webview);
		
		getTheData();
		getTheViews();
		setTheViews();
	}

	private void getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			// When the intent has no extras, url stays null.
			url = bundle.getString("url");
		}
	}

	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		mainView = (LinearLayout) findViewById(R.id.mainView);
		
		webView = (WebView) findViewById(R.id.WV_main);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// JavaScript and plugins are turned on so that pages needing them can run.
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// The spinner shows only while progress is under 100.
				if (progress >= 100)
				{
					progressBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setTheViews() {
		// The bar starts hidden; only the first progress callback below 100 makes it visible.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		populateWebView();
	}

	private void populateWebView() {

		STTheme currentTheme = myDelegate.getCurrentTheme();
		StringBuffer buff = new StringBuffer();

		if (currentTheme != null) {


			webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
					
			buff.append(currentTheme.getCSS());

			//  Top Navigation Bar
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());

				// Header image visibility comes from the theme
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());

				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {
			}

		} else {

			// With no current theme, the header image is forced visible.
			STTheme defaultTheme =  myDelegate.getDefaultTheme();
			buff.append(defaultTheme.getCSS());

			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);

		}

		// The page loads only after the theming above is done.
		webView.loadUrl(url);
	}

}
