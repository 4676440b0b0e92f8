/*
 * Shows the messages saved for the delegate's account email in a WebView styled with the default
 * theme's CSS, with a fallback text when there are none. The page is rebuilt on restart so newly
 * saved messages appear. The menu choice and the close methods follow the same trip check and
 * result codes as the other screens.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class STAlerts extends STScreen {

	private STDelegate myDelegate;

	private WebView webView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myDelegate = STDelegate.getInstance(getApplicationContext());

		setContentView(R.layout.stalerts);

		// init progress bar
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		webView = (WebView) findViewById(R.id.stWebView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		setItUp();
	}

	public void onRestart() {
		setItUp();
		super.onRestart();
	}

	private void setItUp() {

		// Messages are looked up by the current account email; a null or empty result shows the
		// fallback text.
		String s = STUtils.retrieveMessages(this, myDelegate.getEmail());
		if(s == null || s.length() == 0){
			s = "<div class=\"section\">No saved messages</a>"; 
 		}
		StringBuffer sb = new StringBuffer();

		STTheme theme = myDelegate.getDefaultTheme();
		// Theme CSS goes first, then the messages wrapped in an "inner" div.
		sb.append(theme.getCSS());

		sb.append("<div class='inner'>").append(s).append("</div></body></html>");

		// No base URL is given, so the page has no origin for relative links.
		webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// check if I'm in a Trip
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}

		return true;
	}

	public void closePage() {
		finish();
	}

	public void closeApp() {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	/**
	 * Asks the start screen to open login after this screen finishes.
	 */
	public void backToStartOpenLogIn() {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}

}
