/*
 * Displays the car-location photo stored on external storage for the current user and trip, with
 * its saved description. onCreate runs getTheData, which locates the file and reads the
 * description, then getTheViews and setTheViews. setTheViews applies theme colours and, only when
 * a photo was found, loads it into the WebView as an img tag after the theme CSS, showing the
 * description views only for a non-empty description. Result codes from screens opened from here
 * are passed back to the caller by finishing with the same code.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/**
 * Shows the car location photo of the current trip and its description.
 */
public class STPictureViewer extends STScreen {

	private static final String TAG = STPictureViewer.class.getSimpleName();
	private TextView textViewLabel;
	private TextView textView;
	private WebView webView;
	/**
	 * Stays null when the directory is unreadable or the file is missing. setTheViews then leaves
	 * the WebView empty and the description views as the layout defines them.
	 */
	private File photo;
	private STDelegate myDelegate;
	private String description;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stpictureviewer);

		// Must run before setTheViews, which reads myDelegate, photo and description set here;
		// getTheViews must also precede it because setTheViews uses progressBar.
		getTheData();

		getTheViews();
		setTheViews();
	}

	
	private void getTheData() {
		
		myDelegate = STDelegate.getInstance(getApplicationContext());

		// now check for the file
		File storeDirFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.storeDirName));
		
		// An unreadable storage directory leaves photo null without logging anything.
		if (storeDirFile.canRead()) {
			
			// The file name is the prefix from STUtils.removeNonAlphaNumeric applied to email +
			// "_" + trip id, followed by "_car_location.jpg". A photo is found only if it was
			// stored under exactly this name.
			String prefix = STUtils.removeNonAlphaNumeric(myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId());
			File localPhoto = new File(storeDirFile, prefix + "_car_location.jpg");
			if (localPhoto.exists() && localPhoto.canRead()) {
				photo = localPhoto;
				// The description file is looked up with the unaltered email_tripId key, not the
				// stripped prefix used for the photo name.
				JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt",
						myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
				if (locationJSONObject != null) {
					// A missing "description" key yields "", which hides the description views.
					description = STUtils.getStringFromJSON(locationJSONObject, "description", "");
				} 
			} else {
				STUtils.error(TAG, "Photo does not exist.");
			}
		}
	}
	
	
	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		webView = (WebView) findViewById(R.id.stpictureviewer_WV);
		webView.invalidate();

		textViewLabel = (TextView) findViewById(R.id.stpictureviewer_TV_Description_Label);
		textView = (TextView) findViewById(R.id.stpictureviewer_TV_Description);
	}

	
	/**
	 * Puts the photo (if there is one) in the webview, shows the description if
	 * there is a description.
	 */
	private void setTheViews() {
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);		
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception ignore) {}
		} else {
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

        if (photo != null) {
			
			// Clearing the cache and disabling it makes the WebView reload the file, so a newer
			// photo saved at the same path is not shown stale.
			webView.clearCache(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
	    	StringBuffer html = new StringBuffer();
	    	// The theme CSS string comes first and the appended tail closes body and html, so the
	    	// markup relies on that string to open the document.
	    	if (currentTheme != null) {
	    		html.append(currentTheme.getCSS());
	    	} else {
				STTheme defaultTheme = myDelegate.getDefaultTheme();
				html.append(defaultTheme.getCSS());
	    	}
	    	html.append("<img src=\"file://" + photo.getAbsolutePath() + "\"></body></html>");
			webView.loadDataWithBaseURL("fake://not/needed", html.toString(), "text/html", "utf-8", "");
	
			if (description != null && !description.equals("")) {
				textView.setVisibility(View.VISIBLE);
				textViewLabel.setVisibility(View.VISIBLE);
				textView.setText(description);
			} else {
				textView.setVisibility(View.GONE);
				textViewLabel.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Three menus are possible: trip menus that differ by whether the delegate reports GPS
	 * location, or the no-trip menu when there is no active trip with an id.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)) {
			if (myDelegate.isLocationGPS()) {
			    inflater.inflate(R.menu.menu_picture_viewer_gps_on, menu);
			} else {
			    inflater.inflate(R.menu.menu_picture_viewer_gps_off, menu);
			}
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
	    return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// pass the result code of the finished activity on to our caller
		switch (resultCode) {
			case STConstants.CLOSE_APP:
				// close the app
				setResult(STConstants.CLOSE_APP, new Intent());
				finish();
				break;
			case STConstants.BACK_TO_START:
				// back to start
				setResult(STConstants.BACK_TO_START);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_MORE:
				setResult(STConstants.BACK_TO_START_OPEN_MORE);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_LOGIN:
				setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_TRIP_HOME:
				setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
				finish();
				break;
			case STConstants.BACK_TO_START_OPEN_ITINERARY:
				// Open Itinerary
				setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
				finish();
				break;
			case STConstants.BACK_OUT_OF_CAR_PARK:
				setResult(STConstants.BACK_OUT_OF_CAR_PARK);
				finish();
				break;
		}

		// Runs for every result code, including those that have just called finish().
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Calls the parent implementation directly, skipping the result-code propagation in this
	 * class's onActivityResult.
	 */
	protected void callSuperOnActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void backToStartOpenItinerary() {
		setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
		finish();

	}

}
