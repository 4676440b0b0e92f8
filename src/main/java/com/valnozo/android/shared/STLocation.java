/*
 * Map screen that shows the device's current fix and, when the launching intent carries
 * coordinates, a destination marker with the distance to it. onCreate registers for location
 * updates, reads the intent extras, finds the views and draws once. Each onLocationChanged stores
 * the fix in the shared STDelegate, strips every overlay from the map and calls setTheViews again
 * to redraw markers, texts, zoom and compass. The delegate holds the LocationManager, the fix and
 * the GPS flags across screens. Navigation result codes from child screens are passed back up by
 * setting the same result and finishing.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.text.NumberFormat;
import java.util.List;

public class STLocation extends MapActivity implements LocationListener {
	private static final String TAG = STLocation.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance of this screen and not reset when a new one
	 * starts; it counts handled non-null fixes and gates zooming in setTheViews.
	 */
	private static int count = 0;

	private MapController mapController;
	private MapView mapView;
	NumberFormat distanceFormat;
	private ProgressBar progressBar;
	private STTransparentPanel stTransparentPanel;
	private TextView distanceTextView;
	private TextView instructionsTV;
	private TextView statusTV;
	private ImageView statusIV;

	private List<Overlay> mapOverlays;
	private Drawable startDrawable;
	private Drawable overlayDrawable;
	private MyLocationOverlay compass;
	private STItemizedOverlay itemizedOverlay1;
	private STItemizedOverlay itemizedOverlay2;

	private STDelegate myDelegate;
	/**
	 * NaN means the intent carried no destination; setTheViews draws the destination marker and
	 * distance only when both values are real numbers.
	 */
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;

	private String overlayTitle;
	private String overlaySnippet;
	/**
	 * Not reset by requestLocationUpdates, so it keeps the last chosen name when neither provider
	 * is enabled on a later call.
	 */
	private String provider;
	/**
	 * Intent extra where "store" and "find" select titles, blurbs, panel visibility and menus; any
	 * other value, or none, falls to the generic branch of each choice.
	 */
	private String action;

	/**
	 * Starts true and is switched off inside setTheViews once count exceeds 1; after that, redraws
	 * keep the map's current centre and zoom.
	 */
	private boolean doZoom = true;

	private DialogInterface.OnClickListener handleShowLocationSettings = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the OK button opens the system location settings; Cancel is registered with no
			// listener and just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent locationSettings = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(locationSettings, 401);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		// Registers this screen as the listener before the layout is set, so the delegate's GPS
		// flag is already current when it is checked below.
		requestLocationUpdates();
		setContentView(R.layout.stlocation);
		distanceFormat = NumberFormat.getInstance();
		distanceFormat.setMaximumFractionDigits(2);
		getTheData();
		// The dialog depends only on the GPS flag, so it appears when GPS is off even if the
		// network provider is on.
		if (!myDelegate.isGpsEnabled())	displayGPSMessage();
		// getTheViews must run before setTheViews: it creates the map controller, the compass
		// overlay and both marker overlays that setTheViews fills.
		getTheViews();
		setTheViews(doZoom);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop and onPause both turn off the compass and drop updates; removeLocationUpdates
		// also clears the delegate's manager, so onResume looks the service up again.
		compass.disableCompass();
		removeLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on compass having been created in getTheViews during onCreate.
		compass.enableCompass();
		requestLocationUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		compass.disableCompass();
		removeLocationUpdates();
	}

	
	/**
	 * Checks the network provider first and GPS second, so GPS wins when both are on, and the
	 * delegate's GPS-enabled flag ends true only when GPS is enabled. Exceptions from each check
	 * and from the request are swallowed, and the method carries on with whatever state it has.
	 */
	private void requestLocationUpdates() {
		LocationManager locationManager;
		// Reuses a manager another screen left in the delegate, otherwise fetches the system
		// service and stores it there for the next caller.
		if (myDelegate.getLocationManager() == null) {
			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			myDelegate.setLocationManager(locationManager);
		} else {
			locationManager = myDelegate.getLocationManager();
		} 
		try {
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
		}
		try {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				myDelegate.setGpsEnabled(true);
			} else {
				myDelegate.setGpsEnabled(false);
			}
		} catch (Exception e) {
		}

		if (provider != null) {
			try {
				// Asks for updates at most every 30000 ms and only after a move of at least 10
				// metres.
				locationManager
			      .requestLocationUpdates(provider, 30000, 10, this);
			} catch (Exception e) {
			}
		}
	}

	private void removeLocationUpdates() {
		if (myDelegate.getLocationManager() != null) {
			myDelegate.getLocationManager().removeUpdates(this);
		}
		// Cleared even when it was already null, so the next requestLocationUpdates always fetches
		// the service afresh.
		myDelegate.setLocationManager(null);
	}

	@Override
	public void onLocationChanged(Location location) {
		// A non-null fix is written to the delegate, with any provider other than GPS counted as
		// network; a fix with no provider name skips the delegate but still redraws. A null fix
		// marks the location unknown with NaN coordinates and leaves the map as it is.
		if (location != null) {
			if (location.getProvider() != null) {
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					myDelegate.setLocationGPS(true);
					myDelegate.setLocationNetwork(false);
				} else {
					myDelegate.setLocationGPS(false);
					myDelegate.setLocationNetwork(true);
				}
				myDelegate.setLocationKnown(true);
				myDelegate.setMyLatitude(location.getLatitude());
				myDelegate.setMyLongitude(location.getLongitude());
			}
			
			if (mapView != null) {
				// Empties both marker overlays one item at a time from index 0, takes them off the
				// map, then clears the whole list, compass included; setTheViews re-adds what the
				// new state needs, so markers do not pile up across fixes.
				int size = 0;
				if (mapView.getOverlays() != null) {
					if (itemizedOverlay1 != null) {
						if (itemizedOverlay1.size() > 0) {
							size = itemizedOverlay1.size();
							if (size > 0) {
								while (size > 0) {
									itemizedOverlay1.removeItem(0);
									size = itemizedOverlay1.size();
								}
							}
						}
						mapView.getOverlays().remove(itemizedOverlay1);
					}
					if (itemizedOverlay2 != null) {
						if (itemizedOverlay2.size() > 0) {
							size = itemizedOverlay2.size();
							if (size > 0) {
								while (size > 0) {
									itemizedOverlay2.removeItem(0);
									size = itemizedOverlay2.size();
								}
							}
						}
						mapView.getOverlays().remove(itemizedOverlay2);
					}
					mapView.getOverlays().clear();
				}
				mapView.postInvalidate();
			}
			// doZoom is passed by value, so a call that turns it off still zooms this time. With
			// count starting at 0 and GPS fixes, the first and second fixes zoom, the third zooms
			// and sets doZoom false, and later fixes keep the map where it is.
			setTheViews(doZoom);
			// Incremented for network fixes too, but doZoom is only switched off inside the GPS
			// branch of setTheViews.
			count++;
		} else {
			myDelegate.setLocationGPS(false);
			myDelegate.setLocationNetwork(false);
			myDelegate.setLocationKnown(false);
			myDelegate.setMyLatitude(Double.NaN);
			myDelegate.setMyLongitude(Double.NaN);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Every status is ignored; provider changes are picked up only on the next
		// requestLocationUpdates.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		case LocationProvider.AVAILABLE:
			break;
		}
	}

	/**
	 * Without extras the coordinates stay NaN and the strings stay null; the flag extra picks the
	 * destination icon through getOverlayDrawable.
	 */
	private void getTheData() {
		myDelegate = STDelegate.getInstance(getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			latitude = bundle.getDouble("latitude", Double.NaN);
			longitude = bundle.getDouble("longitude", Double.NaN);
			overlayTitle = bundle.getString("maptitle");
			overlaySnippet = bundle.getString("snippet");
			String overlayFlag = bundle.getString("flag");
			overlayDrawable = getOverlayDrawable(overlayFlag);
			action = bundle.getString("action");
		}
	}

	/**
	 * Must run after setContentView. The first marker overlay uses the start icon for the user,
	 * the second the icon chosen from the flag, and the transparent panel starts hidden.
	 */
	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		instructionsTV = (TextView) findViewById(R.id.stlocation_IV_Instructions);
		statusTV = (TextView) findViewById(R.id.stlocation_TV_Title);
		statusIV = (ImageView) findViewById(R.id.stlocation_IV_Status);
		mapView = (MapView) findViewById(R.id.stlocation_MV);
		mapView.setVisibility(View.VISIBLE);
		mapView.setBuiltInZoomControls(true);
		compass = new MyLocationOverlay(this, mapView);
		compass.enableCompass();
		mapController = mapView.getController();
		startDrawable = this.getResources()
				.getDrawable(R.drawable.mapicon_start);
		itemizedOverlay1 = new STItemizedOverlay(startDrawable, this);
		itemizedOverlay2 = new STItemizedOverlay(overlayDrawable, this);
		stTransparentPanel = (STTransparentPanel) findViewById(R.id.stlocation_STTP);
		stTransparentPanel.setVisibility(View.GONE);
		distanceTextView = (TextView) findViewById(R.id.stlocation_TV_Distance);
	}

	/**
	 * Redraws from the delegate's current fix. Only a GPS fix places the user marker, the
	 * destination marker and the distance; a network fix or no fix shows the acquiring icon and
	 * texts chosen by the GPS-enabled flag and the action. It adds overlays without removing any,
	 * which is why onLocationChanged clears the map first.
	 */
	private void setTheViews(boolean doLocalZoom) {
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			instructionsTV.setTextColor(currentTheme.getScreenTextColor());
			instructionsTV.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			// A view missing from the layout gives null from findViewById, and the resulting
			// exception ends the rest of the theming without failing the redraw.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());		
			} catch (Exception e) {
				
			}
		} else {
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}

		mapOverlays = mapView.getOverlays();
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		if (action != null && action.equals("store")) {
			stTransparentPanel.setVisibility(View.GONE);
		}
		int geoLatitude;
		int geoLongitude;
		double distance;
		if (myDelegate.isLocationGPS()) {
			// Get the current location (from GPS Receiver)
			statusIV.setImageDrawable(getResources().getDrawable(
					R.drawable.stat_sys_gps_on));
			// Converts degrees to the integer microdegrees GeoPoint takes, so 51.5 becomes
			// 51500000; the cast truncates any digits past the sixth decimal toward zero.
			geoLatitude = (int) (myDelegate.getMyLatitude() * 1E6);
			geoLongitude = (int) (myDelegate.getMyLongitude() * 1E6);
			GeoPoint point = new GeoPoint(geoLatitude, geoLongitude);
			// Zoom to what we have
			if (doLocalZoom) {
				// Stop zooming once more than one fix has been handled
				if (count > 1)
					doZoom = false;
				// Centres on the user at zoom 15; a destination below may change the zoom but
				// keeps this centre.
				mapController.setCenter(point);
				mapController.setZoom(15);
			}
			STOverlayItem overlayitem = new STOverlayItem(point,
					getString(R.string.word_You),
					getString(R.string.stlocation_overlayitem_snippet_instructions));
			itemizedOverlay1.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlay1);

			if (action != null && action.equals("store")) {
				statusTV.setText(getString(R.string.title_Save_location));
				instructionsTV
						.setText(getString(R.string.stlocation_blurb_location_detected_gps));
			} else if (action != null && action.equals("find")) {
				statusTV.setText(getString(R.string.title_Location_found));
				instructionsTV
						.setText(getString(R.string.stlocation_blurb_location_detected_gps_find));
			} else {
				statusTV.setText("");
				instructionsTV.setText("");
			}
			
			// Missing coordinates stay NaN and skip this block.
			if (!Double.isNaN(latitude)
					&& !Double.isNaN(longitude)) {
				// Show where you want to go too
				geoLatitude = (int) (latitude * 1E6);
				geoLongitude = (int) (longitude * 1E6);
				// Display distance
				distance = GeoUtils.getDistanceBetweenInMiles(
						myDelegate.getMyLatitude(), myDelegate
								.getMyLongitude(), latitude, longitude);
				// Both branches set the same distance text; only non-store actions make the
				// transparent panel visible.
				if (action != null && action.equals("store")) {
					stTransparentPanel.setVisibility(View.GONE);
					distanceTextView.setText(distanceFormat.format(distance)+" "+getString(R.string.abbreviation_miles));
				} else {
					stTransparentPanel.setVisibility(View.VISIBLE);
					distanceTextView.setText(distanceFormat.format(distance)+" "+getString(R.string.abbreviation_miles));
				}
				// Zoom to what we have
				if (doLocalZoom) {
					// Closer destinations get a closer zoom: 0.3 gives 17, 3.2 or 8 give 12, and
					// 25 gives 10. A NaN distance fails every test and gets 10.
					if (distance <= .5) {
						mapController.setZoom(17);
					} else if (distance > .5 && distance <= 5) {
						mapController.setZoom(12);
					} else if (distance > 5 && distance <= 10) {
						mapController.setZoom(12);
					} else {
						mapController.setZoom(10);
					}
				}
				// Display Destination
				point = new GeoPoint(geoLatitude, geoLongitude);
				// Missing title or snippet extras become empty strings on the marker.
				String tmpTitle = "";
				if (overlayTitle != null) {
					tmpTitle = overlayTitle;
				}
				String tmpSnippet = "";
				if (overlaySnippet != null) {
					tmpSnippet = overlaySnippet;
				}
				overlayitem = new STOverlayItem(
						point, tmpTitle, tmpSnippet);
				itemizedOverlay2.addOverlay(overlayitem);
				mapOverlays.add(itemizedOverlay2);
			}
		} else {
			// Without a GPS fix the panel is hidden and no markers are added, so the map holds
			// only the compass.
			stTransparentPanel.setVisibility(View.GONE);
			statusIV.setImageDrawable(getResources().getDrawable(
					R.drawable.stat_sys_gps_acquiring));
			if (myDelegate.isGpsEnabled()) {
				statusTV.setText(getString(R.string.title_Locating));
				if (action != null && action.equals("store")) {
					instructionsTV
							.setText(getString(R.string.stlocation_blurb_location_not_detected_gps_on));
				} else if (action != null && action.equals("find")) {
					instructionsTV
							.setText(getString(R.string.stlocation_blurb_location_not_detected_gps_on_find));
				} else {
					instructionsTV.setText("");
				}
			} else {
				if (action != null && action.equals("store")) {
					statusTV.setText(getString(R.string.title_Save_location));
					instructionsTV
							.setText(getString(R.string.stlocation_blurb_location_not_detected_gps_off));
				} else if (action != null && action.equals("find")) {
					statusTV.setText(getString(R.string.title_Locating));
					instructionsTV
							.setText(getString(R.string.stlocation_blurb_location_not_detected_gps_off_find));
				} else {
					statusTV.setText("");
					instructionsTV.setText("");
				}
			}
		}
		// Runs on every path after the markers are added; because onLocationChanged clears the
		// list first, each redraw adds the compass once.
		mapView.getOverlays().add(compass);
	}

	private void displayGPSMessage() {
		// Failure to build or show the dialog is logged, not thrown, so onCreate continues.
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.gps_dialog_title_disabled));
			adb.setMessage(getString(R.string.gps_dialog_message3));
			adb.setPositiveButton(getString(R.string.button_OK),
					handleShowLocationSettings);
			adb.setNegativeButton(getString(R.string.button_Cancel), null);
			adb.show();
		} catch (Exception e) {
			STUtils.error(TAG, e.toString());
		}
	}

	/**
	 * A null or unrecognised flag keeps the start icon; "car" maps to the finish icon.
	 */
	private Drawable getOverlayDrawable(String overlayFlag) {
		Drawable drawable = this.getResources().getDrawable(
				R.drawable.mapicon_start);
		if (overlayFlag != null) {
			if (overlayFlag.equals("eat")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_eat);
			} else if (overlayFlag.equals("event")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_event);
			} else if (overlayFlag.equals("airport")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_airport);
			} else if (overlayFlag.equals("hotel")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_hotel);
			} else if (overlayFlag.equals("sights")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_sights);
			} else if (overlayFlag.equals("traffic")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_trafficincident);
			} else if (overlayFlag.equals("yourposition")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_yourposition);
			} else if (overlayFlag.equals("car")) {
				drawable = this.getResources().getDrawable(
						R.drawable.mapicon_finish);
			}
		}
		return drawable;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu depends on whether the delegate has a current trip, whether the fix came from
		// GPS, and the action; with no trip, the no-trip menu is shown whatever the other two are.
		if (myDelegate.getCurrentTripId() != null) { // active trip
			if (myDelegate.isLocationGPS()) { // we have a fix
				if (action != null && action.equals("store")) {
					inflater.inflate(R.menu.menu_store_with_gps, menu);
				} else if (action != null && action.equals("find")) {
					inflater.inflate(R.menu.menu_find_with_gps, menu);
				} else {
					inflater.inflate(R.menu.main_menu, menu);
				}
			} else {
				if (action != null && action.equals("store")) {
					inflater.inflate(R.menu.menu_store_without_gps, menu);
				} else if (action != null && action.equals("find")) {
					inflater.inflate(R.menu.menu_find_without_gps, menu);
				} else {
					inflater.inflate(R.menu.main_menu, menu);
				}
			}
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	/**
	 * Returns true for every item, including ids not listed here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuHome) {
			backToStart();
		} else if (item.getItemId() == R.id.menuExit) {
			closeApp();
		} else if (item.getItemId() == R.id.menuYourTrip) {
			backToStartOpenTripHome();
		} else if (item.getItemId() == R.id.menuPhoto) {
			STMenuController.cameraSelected(this);
		} else if (item.getItemId() == R.id.viewPhoto) {
			STMenuController.viewPhotoSelected(this);
		} else if (item.getItemId() == R.id.menuNav) {
			STMenuController.navigationSelected(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes from child screens are relayed: this screen sets the same code and finishes, so
		// the code travels back down the stack to whichever screen acts on it. Any other code
		// leaves this screen open, and the base handler runs in every case.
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
		case STConstants.BACK_OUT_OF_CAR_PARK:
            setResult(STConstants.BACK_OUT_OF_CAR_PARK);
            finish();
            break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Calls the base handler directly, skipping the relay switch.
     */
    protected void callSuperOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
		
	/**
	 * Finishes without setting a result, so the caller receives the default result.
	 */
	public void closePage() {
		this.finish();
	}

	/**
	 * Each of these methods sets one STConstants code and finishes, for the caller's
	 * onActivityResult to act on.
	 */
	public void closeApp() {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	public void backToStartOpenLogIn() {
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}

	public void backToStartOpenMore() {
		setResult(STConstants.BACK_TO_START_OPEN_MORE);
		finish();
	}

	public void backToStartOpenTripHome() {
		setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
		finish();
	}

	public void backToStartOpenItinerary() {
		setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
		finish();
	}
	
}
