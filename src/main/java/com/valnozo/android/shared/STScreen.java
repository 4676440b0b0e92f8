/*
 * A base Activity for the app's screens: it holds a shared progress bar, passes navigation result
 * codes up the activity stack and routes options menu choices to STMenuController. When a child
 * screen finishes with one of the listed STConstants codes, onActivityResult sets the same code
 * and finishes this screen as well. The stack therefore unwinds one screen at a time until it
 * reaches a screen that handles the code differently.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class STScreen extends Activity {
	
	/**
	 * STPromo assigns this in its onCreate; until a subclass assigns it, it is null.
	 */
	public ProgressBar progressBar;

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}	
	
	/**
	 * Result codes outside the listed ones are not passed on, and super is called for every code
	 * after the relay.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass navigation result codes on to the calling screen
		switch (resultCode) {
		
		case STConstants.CLOSE_APP:
			setResult(STConstants.CLOSE_APP, new Intent());
			finish();
			break;
		case STConstants.BACK_TO_START:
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
			setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
			finish();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lets a subclass that overrides onActivityResult reach Activity's version without the relay
	 * above.
	 */
	protected void callSuperOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void closePage() {
		finish();
	}	
	
	/**
	 * closeApp attaches an empty Intent, while the other helpers set only the code.
	 */
	public void closeApp() {
		this.setResult(STConstants.CLOSE_APP, new Intent());
		this.finish();
	}	
	
	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		this.finish();
	}
	
	/**
	 * Each helper sets the code that the parent's onActivityResult then passes further up.
	 */
	public void backToStartOpenLogIn() {
		this.setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		this.finish();
	}
	
	public void backToStartOpenMore() {
		this.setResult(STConstants.BACK_TO_START_OPEN_MORE);
		this.finish();
	}
	
	public void backToStartOpenTripHome() {
		this.setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
		this.finish();
	}
	
	public void backToStartOpenItinerary() {
		this.setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
		this.finish();
	}
		
	/**
	 * Returns true for every item, including ids not listed here, so each selection is reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuHome) {
			STMenuController.homeSelected(this, this);
		} else if (item.getItemId() == R.id.menuYourTrip) {		
			STMenuController.yourTripSelected(this, this);
		} else if (item.getItemId() == R.id.menuItinerary) {		
			STMenuController.itinerarySelected(this, this);
		} else if (item.getItemId() == R.id.menuMore) {
			STMenuController.moreSelected(this, this);
		} else if (item.getItemId() == R.id.menuPhoto) {
			STMenuController.cameraSelected(this);
		} else if (item.getItemId() == R.id.viewPhoto) {
			STMenuController.viewPhotoSelected(this);
		} else if (item.getItemId() == R.id.menuNav) {
			STMenuController.navigationSelected(this);
		} else if (item.getItemId() == R.id.menuLocate) {
			STMenuController.getDirectionsSelected(this);
		} else if (item.getItemId() == R.id.menuExit) {
			STMenuController.exitSelected(this, this);
		} else if (item.getItemId() == R.id.menuViewMap) {
			STMenuController.arMapViewSelected(this);
		} else if (item.getItemId() == R.id.menuARview) {
			STMenuController.arViewFinderSelected(this);
		}
		return true;
	}		
}
