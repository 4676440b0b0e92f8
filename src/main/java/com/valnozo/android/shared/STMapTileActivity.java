/*
 * Plots points of interest on a map, with one marker overlay per category. The category, location
 * mode and search destination come from the delegate's metadata, and the POI list comes from the
 * delegate as well. onCreate reads that data, builds the views and overlays, then zooms and
 * centres the map to fit all points and puts each point into the overlay for the current category.
 * Choosing a category from the menu starts a fetch; its handler re-reads the delegate's data and
 * redraws on success, or clears the markers on failure. The location overlay's compass is enabled
 * in onResume and disabled in onPause and onStop.
 */
package com.valnozo.android.shared;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class STMapTileActivity extends MapActivity
{

	private static final String TAG = STMapTileActivity.class.getSimpleName();

	private MapView mapView;

	private STItemizedOverlay yourOverlay;
	private STItemizedOverlay sightsOverlay;
	private STItemizedOverlay eatOverlay;
	private STItemizedOverlay sleepOverlay;
	private STItemizedOverlay entertainOverlay;
	private STItemizedOverlay shopOverlay;

	private Drawable you;
	private Drawable sights;
	private Drawable eat;
	private Drawable sleep;
	private Drawable entertain;
	private Drawable shop;
	private JSONObject metaDataObject;
	private boolean passedLatLong;
	private String searchDestination;
	private String selectedCategory;
	private MyLocationOverlay compass;

	private STDelegate myDelegate;

	private MapController mapController;

	private JSONArray poisArray;

	private ProgressBar progressBar;

	private List<Overlay> mapOverlays;

	private String latitude = "";
	private String longitude = "";

	/**
	 * Created with the activity, so it handles the fetcher's messages on the main thread. The
	 * spinner is hidden for every outcome. 1 means success, 2 and 4 show their own messages, and
	 * any other value just clears the markers.
	 */
	private Handler categoriesListButtonClickHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				// success
				getJSONData();
				setTheViews();
			} else {
				if (msg.what == 2) {
					STUtils.displayCantConnectSavedDataMessage(STMapTileActivity.this);
				} else if (msg.what == 4) {
					STUtils.displayOfflineMessage(STMapTileActivity.this);
				}
				clearMarkers();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		setContentView(R.layout.st_ar_maptile);
		// Data must be loaded and getTheViews must create the map and overlays before setTheViews
		// runs, because setTheViews draws poisArray onto them.
		getTheData();
		getTheViews();
		setTheViews();
	}

	private void getTheData()
	{
		myDelegate = STDelegate.getInstance(getApplicationContext());
		getJSONData();
	}

	/**
	 * Each metadata field is read in its own try, so a missing key resets only that field to its
	 * empty or false default. A null metadata object or a failing delegate call resets all three
	 * fields. The POI array is fetched separately, so a metadata problem does not stop the markers
	 * from loading.
	 */
	private void getJSONData() {
		// get the metaDataObject extras
		try {
			metaDataObject = myDelegate.getMetaDataObject();
			if (metaDataObject != null)
			{			
				try {
					selectedCategory = metaDataObject.getString("category");
				} catch (Exception e) {
					selectedCategory = "";
				}
				try {
					passedLatLong = metaDataObject.getBoolean("passedLatLong");
				} catch (Exception e) {
					passedLatLong = false;
				}
				try {
					searchDestination = metaDataObject.getString("searchDestination");
				} catch (Exception e) {
					searchDestination = "";
				}
			}
			else
			{
				selectedCategory = "";
				searchDestination = "";
				passedLatLong = false;			
				STUtils.error(TAG, "MetaDataObject is null", null);
			}
		} catch (Exception e) {
			metaDataObject = null;
			selectedCategory = "";
			searchDestination = "";
			passedLatLong = false;			
			STUtils.error(TAG, "Error getting metaDataObject", e);
		}
		try
		{
			poisArray = myDelegate.getPoisJSON();
		}
		catch (Exception err)
		{
			poisArray = null;
			STUtils.error(TAG, "Error getting poisArray", err);
		}
	}

	private void getTheViews() {

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		mapView = (MapView) findViewById(R.id.MV_st_ar_maptile);
		mapView.setVisibility(View.VISIBLE);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// each category has its own marker
		you = this.getResources().getDrawable(R.drawable.mapicon_yourposition);
		// Six overlays are built once here and reused: clearMarkers empties and detaches them and
		// setMarkers refills them, so the same objects survive every redraw.
		yourOverlay = new STItemizedOverlay(you, this);
		sights = this.getResources().getDrawable(R.drawable.mapicon_sights);
		sightsOverlay = new STItemizedOverlay(sights, this);
		eat = this.getResources().getDrawable(R.drawable.mapicon_eat);
		eatOverlay = new STItemizedOverlay(eat, this);
		sleep = this.getResources().getDrawable(R.drawable.mapicon_hotel);
		sleepOverlay = new STItemizedOverlay(sleep, this);
		entertain = this.getResources().getDrawable(R.drawable.mapicon_event);
		entertainOverlay = new STItemizedOverlay(entertain, this);
		shop = this.getResources().getDrawable(R.drawable.mapicon_shop);
		shopOverlay = new STItemizedOverlay(shop, this);

		// create the compass
		compass = new MyLocationOverlay(this, mapView);

		mapOverlays = mapView.getOverlays();
	}

	private void setTheViews()
	{
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null)
		{
			try
			{
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			}
			catch (Exception err)
			{

			}
		}
		else
		{
			((ImageView) findViewById(R.id.header_IV)).setVisibility(View.VISIBLE);
		}

		mapOverlays = mapView.getOverlays();

		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		// draw the markers on the map
		if (poisArray != null && poisArray.length() > 0)
		{
			setMarkers(poisArray);
		}
		else
		{
			// A null or empty POI array only clears the map, leaving the compass overlay, no
			// markers and the current view position.
			clearMarkers();
		}
	}

	@SuppressWarnings(
	{ "unchecked" })
	private void setMarkers(JSONArray poisArray)
	{
		// clear the map
		clearMarkers();

		double poiLatitude = 0;
		double poiLongitude = 0;
		int geoLatitude = 0;
		int geoLongitude = 0;

		int miniLatitude, maxiLatitude, miniLongitude, maxiLongitude;
		// Min bounds start high and max bounds start low, in microdegrees, so the loop below moves
		// them onto the extreme POI coordinates.
		miniLatitude = 810 * 100 * 1000;
		maxiLatitude = -810 * 100 * 1000;
		miniLongitude = 1810 * 100 * 1000;
		maxiLongitude = -1810 * 100 * 1000;

		List<POI> poisInRadius = GeoUtils.getPOIList(poisArray);

		// loop through the poi's and find the min and max
		if (poisInRadius != null && !poisInRadius.isEmpty())
		{
			for (POI poi : poisInRadius)
			{
				poiLatitude = poi.getPhysicalLocation().getLatitude();
				poiLongitude = poi.getPhysicalLocation().getLongitude();
				// Degrees become integer microdegrees by truncation, so a latitude of 10.5 becomes
				// 10500000.
				geoLatitude = (int) (poiLatitude * 1E6);
				geoLongitude = (int) (poiLongitude * 1E6);
				if (miniLatitude > geoLatitude) miniLatitude = geoLatitude;
				if (maxiLatitude < geoLatitude) maxiLatitude = geoLatitude;
				if (miniLongitude > geoLongitude) miniLongitude = geoLongitude;
				if (maxiLongitude < geoLongitude) maxiLongitude = geoLongitude;
			}
		}
		// The span is max minus min and the centre is the midpoint. POIs at latitudes 10.5 and
		// 10.7 give a span of 200000 and a centre of 10600000 microdegrees; longitudes work the
		// same way.
		mapController.zoomToSpan(maxiLatitude - miniLatitude, maxiLongitude - miniLongitude);
		mapController.animateTo(new GeoPoint((maxiLatitude + miniLatitude) / 2, (miniLongitude + maxiLongitude) / 2));

		// now load the markers
		if (poisInRadius != null && !poisInRadius.isEmpty())
		{
			STItemizedOverlay overLayToAdd = null;
			for (POI poi : poisInRadius)
			{
				poiLatitude = poi.getPhysicalLocation().getLatitude();
				poiLongitude = poi.getPhysicalLocation().getLongitude();

				geoLatitude = (int) (poiLatitude * 1E6);
				geoLongitude = (int) (poiLongitude * 1E6);
				GeoPoint point = new GeoPoint(geoLatitude, geoLongitude);
				STOverlayItem overlayitem = new STOverlayItem(point, poi.getName(), poi.getAddress(), poi.getUrl());

				// Every POI in this pass goes into the overlay for the single current category.
				// The contains check adds that overlay to the map once, however many POIs it
				// receives.
				overLayToAdd = getMyItemizedOverlay();

				overLayToAdd.addOverlay(overlayitem);
				if (!mapOverlays.contains(overLayToAdd))
				{
					mapOverlays.add(overLayToAdd);
				}
			}
		}
	}

	/**
	 * Empties each category overlay and detaches it from the map, requests a redraw, then appends
	 * the compass overlay so it is present after each clear.
	 */
	private void clearMarkers()
	{
		int overlaySize = 0;
		if (mapView != null)
		{
			if (mapView.getOverlays() != null)
			{

				if (yourOverlay != null)
				{
					// remove items from it
					overlaySize = yourOverlay.size();
					if (overlaySize > 0)
					{
						for (int i = 0; i < yourOverlay.size(); i++)
						{
							yourOverlay.removeItem(i);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(yourOverlay);
				}

				if (sightsOverlay != null)
				{
					// remove items from it
					overlaySize = sightsOverlay.size();
					if (overlaySize > 0)
					{
						// because we remove items we need a new size
						for (int i = sightsOverlay.size(); i > 0; i = sightsOverlay.size())
						{
							// Removing index 0 while the overlay still has items empties it,
							// whatever its starting size.
							sightsOverlay.removeItem(0);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(sightsOverlay);
				}
				if (eatOverlay != null)
				{
					// remove items from it
					overlaySize = eatOverlay.size();
					if (overlaySize > 0)
					{
						// because we remove items we need a new size
						for (int i = eatOverlay.size(); i > 0; i = eatOverlay.size())
						{
							eatOverlay.removeItem(0);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(eatOverlay);
				}
				if (sleepOverlay != null)
				{
					// remove items from it
					overlaySize = sleepOverlay.size();
					if (overlaySize > 0)
					{
						// because we remove items we need a new size
						for (int i = sleepOverlay.size(); i > 0; i = sleepOverlay.size())
						{
							sleepOverlay.removeItem(0);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(sleepOverlay);
				}
				if (entertainOverlay != null)
				{
					// remove items from it
					overlaySize = entertainOverlay.size();
					if (overlaySize > 0)
					{
						// because we remove items we need a new size
						for (int i = entertainOverlay.size(); i > 0; i = entertainOverlay.size())
						{
							entertainOverlay.removeItem(0);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(entertainOverlay);
				}
				// shop
				if (shopOverlay != null)
				{
					// remove items from it
					overlaySize = shopOverlay.size();
					if (overlaySize > 0)
					{
						// because we remove items we need a new size
						for (int i = shopOverlay.size(); i > 0; i = shopOverlay.size())
						{
							shopOverlay.removeItem(0);
						}
					}

					// now remove it from the list of overlays
					mapView.getOverlays().remove(shopOverlay);
				}
			}
			// postInvalidate requests a redraw and may be called from any thread.
			mapView.postInvalidate();
		}
		mapView.getOverlays().add(compass);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// turn off the compass
		compass.disableCompass();
	}

	/**
	 * Enabling here and disabling in both onPause and onStop keeps the compass running only while
	 * the screen is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// turn on the compass
		compass.enableCompass();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// turn off the compass
		compass.disableCompass();
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.menu_destination_category, menu);

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// This local shadows the field, so the field keeps its old category. The field is
		// refreshed only when the handler reports success and getJSONData re-reads the metadata.
		// An item that matches none of the ids sends an empty category.
		String selectedCategory = "";
		if (item.getItemId() == R.id.menu_eat)
		{
			selectedCategory = "eat";
		}
		else if (item.getItemId() == R.id.menu_see)
		{
			selectedCategory = "see"; 
		}
		else if (item.getItemId() == R.id.menu_sleep)
		{
			selectedCategory = "sleep";
		}
		else if (item.getItemId() == R.id.menu_entertain)
		{
			selectedCategory = "entertain";
		}
		else if (item.getItemId() == R.id.menu_shop)
		{
			selectedCategory = "shop";
		}

		// With passedLatLong set, the request carries the delegate's stored latitude and longitude
		// as strings and an empty destination. Otherwise the coordinates are empty and the saved
		// search destination is sent instead. Either way the getter is started with start() and
		// given categoriesListButtonClickHandler for its reply.
		if (passedLatLong)
		{
			// they used my location option so use the saved lat and long
			progressBar.setVisibility(View.VISIBLE);
			latitude = "" + myDelegate.getMyLatitude();
			longitude = "" + myDelegate.getMyLongitude();
			STDestGuideGetter sdgg = new STDestGuideGetter(this.categoriesListButtonClickHandler, getApplicationContext(), myDelegate.getCurrentTripId(), 1, selectedCategory, "", "", 1, latitude, longitude, "");
			sdgg.start();
		}
		else
		{
			// they passed in a destination address or airport code
			// let the server lookup the lat and long and do the work in 1 step
			progressBar.setVisibility(View.VISIBLE);
			STDestGuideGetter sdgg = new STDestGuideGetter(this.categoriesListButtonClickHandler, getApplicationContext(), myDelegate.getCurrentTripId(), 1, selectedCategory, "", "", 1, "", "", searchDestination);
			sdgg.start();
		}
		return true;
	}

	private STItemizedOverlay getMyItemizedOverlay()
	{
		// Matching ignores case; null, "see" and any unrecognised category fall back to the sights
		// overlay.
		STItemizedOverlay myItemizedOverlay = sightsOverlay;
		if (selectedCategory != null)
		{
			if (selectedCategory.equalsIgnoreCase("eat"))
			{
				myItemizedOverlay = eatOverlay;
			}
			else if (selectedCategory.equalsIgnoreCase("sleep"))
			{
				myItemizedOverlay = sleepOverlay;
			}
			else if (selectedCategory.equalsIgnoreCase("entertain"))
			{
				myItemizedOverlay = entertainOverlay;
			}
			else if (selectedCategory.equalsIgnoreCase("shop"))
			{
				myItemizedOverlay = shopOverlay;
			}
		}
		return myItemizedOverlay;
	}

}
