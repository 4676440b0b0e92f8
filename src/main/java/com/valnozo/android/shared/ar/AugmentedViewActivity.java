/*
 * Shows the camera preview with a bottom zoom seek bar, a horizontal progress bar and an
 * ARControlsView stacked on top, and keeps the markers in ARData in step with the user's location.
 * Each location fix rebuilds the markers from ARData's POI query. A menu choice starts an
 * STDestGuideGetter whose handler message rebuilds them from JSON held by myDelegate. Touches on
 * the controls view are hit-tested against the markers, and a released touch opens a dialog that
 * can launch a web view. The views and wake lock sit in static fields shared with the static zoom
 * helper, and the wake lock is held only between onResume and onPause.
 */
package com.valnozo.android.shared.ar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.valnozo.android.shared.GeoUtils;
import com.valnozo.android.shared.POI;
import com.valnozo.android.shared.R;
import com.valnozo.android.shared.STDestGuideGetter;
import com.valnozo.android.shared.STSensorsActivity;
import com.valnozo.android.shared.STUtils;
import com.valnozo.android.shared.STWebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AugmentedViewActivity extends STSensorsActivity implements View.OnTouchListener {	
	/**
	 * Set by markerTouched and read later by launchWebView when the dialog's View button is
	 * pressed, so it always refers to the last marker shown in a dialog.
	 */
	private static Marker touchedMarker;
	
	/**
	 * Static so the static updateDataOnZoom and the zoom listener can reach them; onDestroy resets
	 * them.
	 */
	private static ARCameraSurface camScreen=null;
	private static SeekBar myZoomBar=null;
	private static FrameLayout frameLayout = null;
	private static ARControlsView arcontrolsView = null;
	private static PowerManager.WakeLock wakeLock = null;
	private ProgressBar progressBarLocal = null;	
		
	public void onCreate(Bundle savedInstanceState) {
				
		// clear the old markers
		if(ARData.getMarkers() != null && !ARData.getMarkers().isEmpty()){
			ARData.clearMarkers();
		}
		
		super.onCreate(savedInstanceState);

		// Create our Preview view and set it as the content of our activity.
		camScreen = new ARCameraSurface(this);
		
		// The camera surface is the base layer; each later addContentView stacks above it in call
		// order, so arcontrolsView, added last, is the topmost view.
		setContentView(camScreen);
		
		frameLayout = new FrameLayout(this);
		frameLayout.setMinimumWidth(3000);

		
		myZoomBar = new SeekBar(this);
		// Zoom runs from 0 to 5000 and starts at the maximum; updateDataOnZoom hands the raw value
		// to ARData.
		myZoomBar.setMax(5000);
		myZoomBar.setProgress(5000);
		myZoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);

		frameLayout.addView(myZoomBar);
		frameLayout.setPadding(10, 0, 10, 10);
		
		FrameLayout.LayoutParams frameLayoutParams = 
								new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
																	LayoutParams.WRAP_CONTENT,
									 								Gravity.BOTTOM);
		
		addContentView(frameLayout, frameLayoutParams);

		progressBarLocal = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBarLocal.setBackgroundColor(getResources().getColor(R.color.white));
		ViewGroup.LayoutParams progressBarLayoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addContentView(progressBarLocal, progressBarLayoutParams);
		
		arcontrolsView = new ARControlsView(this);
		// onTouch receives the controls view's touches and hit-tests them against the markers.
		arcontrolsView.setOnTouchListener(this);
		ViewGroup.LayoutParams augLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addContentView(arcontrolsView, augLayout);
						
		// Stays visible until getData or setData hides it after building markers.
		progressBarLocal.setIndeterminate(true);
		progressBarLocal.setVisibility(View.VISIBLE);
		
		// Pushes the starting zoom of 5000 into ARData before any markers exist.
		updateDataOnZoom();
		
		// FULL_WAKE_LOCK keeps the screen on; it is only created here, and onResume acquires it.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.FULL_WAKE_LOCK), "DoNotDimScreen");
	
	}
	
	private static void updateDataOnZoom(){
		
		// Reads the bar itself rather than a listener argument, so onCreate can call it too.
		ARData.setZoomProgress(myZoomBar.getProgress());
	}
	
	
	/**
	 * Live drags and the final release both push the zoom and redraw; the camera surface is
	 * invalidated directly while the controls view uses postInvalidate.
	 */
	private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener = 
														new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			updateDataOnZoom();
			camScreen.invalidate();
			arcontrolsView.postInvalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			updateDataOnZoom();
			camScreen.invalidate();
			arcontrolsView.postInvalidate();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Statics are cleared only when they still belong to this instance, so a newer instance's
		// views are not wiped.
		if (camScreen != null && camScreen.getContext() == this) {
			camScreen = null;
			myZoomBar = null;
			frameLayout = null;
			arcontrolsView = null;
			wakeLock = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Balanced by the release in onPause.
		wakeLock.acquire();
	};

	@Override
	public void onPause() {
		super.onPause();
		wakeLock.release();
	};
	
	
	@Override
	public void onSensorChanged(SensorEvent evt) {
		super.onSensorChanged(evt);
		
		// Only orientation-related sensors trigger a redraw of the controls view.
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER
				|| evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			arcontrolsView.postInvalidate();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		if (location != null) {
			
			// Each fix rebuilds every marker synchronously through getData.
			getData(location.getLatitude(), location.getLongitude(),
					location.getAltitude());
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent me) {
		//make the markers clickable
	    boolean markerTouched = false;		
	    
	    // The first marker that reports a hit wins and the loop stops. Returning true for any
	    // action on a marker, including ACTION_DOWN, keeps the gesture's later events coming so
	    // the dialog can open on ACTION_UP.
	    for (Marker marker : ARData.getMarkers()) {
	    	markerTouched = marker.handleClick(me.getX(), me.getY());
	        if (markerTouched) {

	        	if (me.getAction() == MotionEvent.ACTION_UP){ 	        		
	        		this.markerTouched(marker);
	        	}
	            
	            break;
	        }
	    }
	    return markerTouched;
	}
	
	protected void markerTouched(Marker marker) {
		
		touchedMarker = marker;
		
		// create alert dialog
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		// get distance to marker
		Location myLocation = ARData.getLocation();
		String dist = "";
		
		// Without a known location the title is only the POI name, because dist stays empty.
		if(myLocation != null){
			
			double myLatitude = myLocation.getLatitude();
			double myLongitude = myLocation.getLongitude();
						
			double poiLatitude = marker.getPoi().getPhysicalLocation().getLatitude();
			double poiLongitude = marker.getPoi().getPhysicalLocation().getLongitude();
			
			double distance = GeoUtils.getDistanceBetweenInMiles(myLatitude, myLongitude, poiLatitude, poiLongitude);
			
			dist = GeoUtils.getDistanceFormat().format(distance) + " " + this.getString(R.string.abbreviation_miles);
			
			
		}
		
		
		adb.setTitle(marker.getPoi().getName() + " " + dist);
		
		adb.setMessage(marker.getPoi().getAddress());
		
		// A View button appears only for a non-empty URL; otherwise the dialog has a single OK
		// button.
		if(marker.getPoi().getUrl() != null && !marker.getPoi().getUrl().equals("")){
		
			adb.setPositiveButton("View", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					launchWebView();
				}
			});
			
			adb.setNegativeButton("Cancel", null);
		}else{
			
			adb.setPositiveButton("OK", null);
		}
		
		// show dialog
		adb.show();
	}
	
	private void launchWebView(){	
		
		Bundle bundle = new Bundle();
		
		// STWebViewActivity receives the page under the "url" key.
		bundle.putString("url", touchedMarker.getPoi().getUrl());

		// Make new intent
		Intent webIntent = new Intent(this, STWebViewActivity.class);
		webIntent.putExtras(bundle);

		startActivity(webIntent);
	}

	/**
	 * Replaces every marker with one IconMarker per queried POI. A failed query is swallowed,
	 * and the previous markers are restored. It always returns true.
	 */
	private boolean getData(double lat, double lon, double alt) {
		// Snapshot taken before clearing so the catch block can put the old markers back.
		List<Marker> previousMarkers = new ArrayList<Marker>();
		if(ARData.getMarkers() != null){
			previousMarkers.addAll(ARData.getMarkers());
		}
			
		
		progressBarLocal.setVisibility(View.VISIBLE);
		
		if(ARData.getMarkers() != null && !ARData.getMarkers().isEmpty()){
			// Cleared before the query, so a successful query returning no POIs leaves no markers
			// at all.
			ARData.clearMarkers();
		}
				
		List<Marker> markers = new ArrayList<Marker>();
				
				List<POI> pois = null;

				try {
					pois = ARData.queryAndGetPOIS(this.getApplicationContext());
		
					// add them to the markers list
					if(pois != null && !pois.isEmpty()){
					
						for (POI poi : pois) {
							// Every POI gets a red marker with the icon for the metadata category;
							// getIcon decodes a fresh bitmap for each POI.
							Marker marker = new IconMarker(poi, Color.RED, this.getIcon());
							markers.add(marker);
						}
					}
					
				} catch (Exception e) {
					// Any exception from the query or marker creation restores the snapshot; an
					// empty snapshot adds nothing.
					markers = previousMarkers;

				}
		
		// add markers
		if(markers != null && !markers.isEmpty()){
			ARData.addMarkers(markers);
		}
		
		
		progressBarLocal.setVisibility(View.INVISIBLE);
		
		return true;
	}
	
	/**
	 * Same clear, build and restore flow as getData, but the POIs come from a JSON array parsed by
	 * GeoUtils.getPOIList. It always returns true.
	 */
	private boolean setData(JSONArray poisArray) {
		List<Marker> previousMarkers = new ArrayList<Marker>();
		if(ARData.getMarkers() != null){
			previousMarkers.addAll(ARData.getMarkers());
		}
		
		progressBarLocal.setVisibility(View.VISIBLE);
		
		if(ARData.getMarkers() != null && !ARData.getMarkers().isEmpty()){
			ARData.clearMarkers();
		}
		
		List<Marker> markers = new ArrayList<Marker>();
				
		List<POI> pois = null;

		try {
			pois = GeoUtils.getPOIList(poisArray);

			// add them to the markers list
			if(pois != null && !pois.isEmpty()){
			
				for (POI poi : pois) {
					Marker marker = new IconMarker(poi, Color.RED, this.getIcon());
					markers.add(marker);
				}
			}
		} catch (Exception e) {
			markers = previousMarkers;
		}
		
		// add markers
		if(markers != null && !markers.isEmpty()){
			ARData.addMarkers(markers);
		}
		
		progressBarLocal.setVisibility(View.INVISIBLE);
		
		return true;
	}

	/**
	 * Receives STDestGuideGetter results. Every message hides the progress bar. Code 1 reloads
	 * markers from myDelegate's JSON, 2 shows the saved-data connection message, 4 shows the
	 * offline message, and any other code does nothing more.
	 */
	private Handler categoriesListButtonClickHandler = new Handler() {
		  public void handleMessage(Message msg) {
			  progressBarLocal.setVisibility(View.INVISIBLE);
			  if (msg.what == 1) {
				
				try {						
					// An empty or null array leaves the current markers untouched; any exception
					// here is ignored.
					JSONArray poisArray = myDelegate.getPoisJSON();
					
					if (poisArray != null && poisArray.length() > 0) {
						
						setData(poisArray);
					}				
				} catch (Exception ex) {}				
				
				
			

			} else if (msg.what == 2) {
				STUtils.displayCantConnectSavedDataMessage(AugmentedViewActivity.this);
			
				
			}else if (msg.what == 4) {
				
				
				STUtils.displayOfflineMessage(AugmentedViewActivity.this);

			}
		  }
	};
	
	/** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_destination_category, menu);
        return true;
    }
 
    /** Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// An unrecognised item leaves the category empty, and the request is still sent.
    	String selectedCategory = "";
    	
    	if(item.getItemId() == R.id.menu_eat){
    		
    		selectedCategory = "eat";
    		
    	}else if(item.getItemId() == R.id.menu_see){
    		
    		selectedCategory = "see";
    		
    	}else if(item.getItemId() == R.id.menu_sleep){
    		
    		selectedCategory = "sleep";
    		
    	}else if(item.getItemId() == R.id.menu_entertain){
    		
    		selectedCategory = "entertain";
    		
    	}else if(item.getItemId() == R.id.menu_shop){
    		
    		selectedCategory = "shop";
   	 	}
    	
    	Location location = ARData.getLocation();
    	
    	// With no known location no request is made and the progress bar is not shown.
    	if(location != null){
    		
    		progressBarLocal.setVisibility(View.VISIBLE);
    		
    		// make network call to get the nearby locations list         
    		STDestGuideGetter sdgg = 
         			new STDestGuideGetter(categoriesListButtonClickHandler, 
         								  this.getApplicationContext(), 
         								  myDelegate.getCurrentTripId(), 
         								  1, 
         								  selectedCategory, 
         								  "", 
         								  "", 
         								  1, 
         								  ""+ location.getLatitude(), 
         								  ""+ location.getLongitude(), 
         								  "");

    		// Results return through categoriesListButtonClickHandler, not through this method.
    		sdgg.start();
    	}	
 
        return true;
    }
    
    private Bitmap getIcon(){
    	
    	// The sights icon is the default and stays when there is no metadata or its category
    	// matches none of the checks.
    	Bitmap returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_sights);
    	JSONObject metaDataObject = myDelegate.getMetaDataObject();
    	
    	if(metaDataObject != null){
    		
    		String category = "";
    		
    		try{	
    			// A missing category leaves the string empty, which matches nothing, so the
    			// default icon is kept.
    			category = metaDataObject.getString("category");
    			
    		}catch(Exception ex){}
    		
    		if(category.equalsIgnoreCase("eat")){
        		
    			returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_eat);
   	 
    		}else if(category.equalsIgnoreCase("see")){
        		
    			returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_touring);
        		
        	}else if(category.equalsIgnoreCase("sleep")){
        		
        		returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_hotel);
        		
        	}else if(category.equalsIgnoreCase("entertain")){
        		
        		returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_event);
        		
        	}if(category.equalsIgnoreCase("shop")){
        		
        		returnVal = BitmapFactory.decodeResource(getResources(),R.drawable.mapicon_shop);
       	 	}
    	
    	}
    	
    	return returnVal;
    }
	
	
}
