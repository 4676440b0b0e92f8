/*
 * Shows one location on a map with a single marker. The marker's position, zoom, title, snippet
 * and icon come from the launching intent's extras, with fixed defaults when they are missing. Two
 * buttons switch between the plain map and satellite view. The menu items and navigation helpers
 * that leave the screen set a navigation result code and finish. When a child screen returns one
 * of those codes, onActivityResult sets the same code and finishes too, so a request to go back to
 * the start or close the app passes down the activity stack one screen at a time.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class STMap extends MapActivity {
    private MapView mapView;
    private int zoom;
    private int latitudeE6;
    private int longitudeE6;
    private String overlayTitle;
    private String overlaySnippet;
    private String overlayFlag;
    private MapController mapController;
    private Button mapButton;
    private Button satButton;
    private STDelegate myDelegate;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        // The delegate is fetched first because both the theme applied at the end of onCreate and
        // the options menu read from it.
        myDelegate = STDelegate.getInstance(getApplicationContext());       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stmap);        
               
        progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		mapButton = (Button)findViewById(R.id.buttonMap);	
		// Map mode turns off the satellite and traffic layers and swaps the two button
		// backgrounds, so only this button shows its highlighted drawable.
		mapButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {   
            	mapView.setTraffic(false);     
            	mapView.setSatellite(false);               	            	
            	mapButton.setBackgroundResource(R.drawable.map_on);
            	satButton.setBackgroundResource(R.drawable.satellite);				
                                
            }
        });            
            
        satButton = (Button)findViewById(R.id.buttonSat);                   
        // Satellite mode mirrors the map button: traffic stays off and the highlighted background
        // moves to this button.
        satButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {   
            	mapView.setSatellite(true);
            	mapView.setTraffic(false);
            	satButton.setBackgroundResource(R.drawable.satellite_on);  
            	mapButton.setBackgroundResource(R.drawable.map);
            }
        });
        
        //Default values, overridden by the intent extras if present
        zoom=15;
        // Coordinates are integer microdegrees, the unit GeoPoint takes, so a value in degrees is
        // multiplied by one million.
        latitudeE6=51143144;
        longitudeE6=450752;             
        
        Bundle extras = getIntent().getExtras(); 
        
	  	  if (extras != null)
		  {	  	    
	  	    overlayTitle = extras.getString("maptitle");
	  	    overlaySnippet = extras.getString("snippet");
	  	    overlayFlag = extras.getString("flag");
	  	    // Each int extra falls back to the same value as the default above when its key is
	  	    // absent, so a partial set of extras still gives a complete position and zoom.
	  	    zoom = extras.getInt("zoom",15);
	  	    latitudeE6 = extras.getInt("latitudeE6",51143144);
	  	    longitudeE6 = extras.getInt("longitudeE6",450752);               
		}
        
        // Missing strings become empty so that the equals checks on overlayFlag below and the
        // overlay item never receive null.
        if (overlayTitle == null)
	    {
	        overlayTitle="";
	    }
        
        if (overlaySnippet == null)
        {
        	overlaySnippet="";
        }
        
        if (overlayFlag == null)
	    {
	        overlayFlag="";
	    }
        
		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = null;
		// The flag picks the marker icon; an empty or unrecognised flag, including one that was
		// never passed, gets the start icon.
		if (overlayFlag.equals("eat")){
			drawable = getResources().getDrawable(R.drawable.mapicon_eat);
		} else if (overlayFlag.equals("event")){
			drawable = getResources().getDrawable(R.drawable.mapicon_event);
		} else if (overlayFlag.equals("airport")){
			drawable = getResources().getDrawable(R.drawable.mapicon_airport);
		} else if (overlayFlag.equals("hotel")){
			drawable = getResources().getDrawable(R.drawable.mapicon_hotel);
		} else if (overlayFlag.equals("sights")){
			drawable = getResources().getDrawable(R.drawable.mapicon_sights);
		} else if (overlayFlag.equals("traffic")){
			drawable = getResources().getDrawable(R.drawable.mapicon_trafficincident);
		} else if (overlayFlag.equals("yourposition")){
			drawable = getResources().getDrawable(R.drawable.mapicon_yourposition);
		} else {
			drawable = getResources().getDrawable(R.drawable.mapicon_start);	
		}
		STItemizedOverlay itemizedoverlay = new STItemizedOverlay(drawable, this);
		
		GeoPoint point = new GeoPoint(latitudeE6,longitudeE6);
		mapController=mapView.getController();
		// The map is centred and zoomed on the same point the marker uses, so the marker opens in
		// the middle of the view.
		mapController.setCenter(point);
		mapController.setZoom(zoom);
			
		STOverlayItem overlayitem = new STOverlayItem(point, overlayTitle, overlaySnippet);

		itemizedoverlay.addOverlay(overlayitem);		
		mapOverlays.add(itemizedoverlay);

        STTheme currentTheme = myDelegate.getCurrentTheme();
        
		// Any exception while applying the theme is swallowed, so the parts not yet themed keep
		// their layout values; without a theme the header image is simply forced visible.
		if (currentTheme != null)
		{
		  try
		  {
		    TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
			topBar.setBackgroundColor(currentTheme.getNavBarColor());
			ImageView stella =(ImageView) findViewById(R.id.header_IV);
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
	    
    }

    @Override  
  	public boolean onCreateOptionsMenu(Menu menu) { 
  	    MenuInflater inflater = getMenuInflater();    
  	    // The full menu appears only when the delegate reports an active trip with a non-null id;
  	    // otherwise the reduced menu is inflated, so onOptionsItemSelected may receive ids from
  	    // either menu.
  	    if (myDelegate.isInTrip() && myDelegate.getCurrentTripId()!=null){
  	     inflater.inflate(R.menu.main_menu, menu);    		
  		} else {    
  		 inflater.inflate(R.menu.notrip_menu, menu);	   		
  		}      	    
  	    return true;  	
  	}
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is inspected. Each recognised navigation code is copied into this
		// screen's own result and the screen finishes, relaying the request to whoever started it.
		// Other codes leave the screen open, and the superclass is called in every case.
		switch (resultCode) 
		{
		case STConstants.CLOSE_APP:
			this.setResult(STConstants.CLOSE_APP, new Intent());
			this.finish();
			break;
		case STConstants.BACK_TO_START:
			this.setResult(STConstants.BACK_TO_START);
			this.finish();
        break;
		case STConstants.BACK_TO_START_OPEN_MORE:
			this.setResult(STConstants.BACK_TO_START_OPEN_MORE);
			this.finish();
			break;
		case STConstants.BACK_TO_START_OPEN_LOGIN:
			this.setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
			this.finish();
			break;
        case STConstants.BACK_TO_START_OPEN_TRIP_HOME:
        	this.setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
        	this.finish();
			break;
        case STConstants.BACK_TO_START_OPEN_ITINERARY:
        	this.setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
        	this.finish();
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Calls the superclass onActivityResult directly, bypassing the
     * result handling of this class.
     */
    protected void callSuperOnActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void closePage()
	{
		// Finishes without setting a result, so the caller gets the default cancelled result
		// rather than one of the navigation codes.
		this.finish();
	}
    
    public void closeApp ()	{
     	 setResult(STConstants.CLOSE_APP,new Intent());
 		this.finish();
    }
    
    public void backToStart ()
    {        
        setResult(STConstants.BACK_TO_START);
        this.finish();
    }
    
    public void backToStartOpenLogIn()	{ 			
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		this.finish();
	}
    
    public void backToStartOpenMore()
	{ 			
		setResult(STConstants.BACK_TO_START_OPEN_MORE);
		this.finish();
	}
    
    public void backToStartOpenTripHome()
    {           
        setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
        this.finish();
    }
    
    public void backToStartOpenItinerary()
    {           
        setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
        this.finish();        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
	    // Home, trip, more and exit finish this screen with a navigation code. Itinerary opens a
	    // child screen whose navigation result comes back through onActivityResult. Every item,
	    // matched or not, is reported as handled.
	    if (item.getItemId() == R.id.menuHome){
	      backToStart ();	    	
	    } else if (item.getItemId() == R.id.menuYourTrip)  	{  
	   	 backToStartOpenTripHome (); 
	    } else if (item.getItemId() == R.id.menuItinerary)  	{
	    	Intent i = new Intent(this,  STItineraryHome.class);       		
	    	startActivityForResult(i, 201);
	    }	    	 
	    else if (item.getItemId() == R.id.menuMore)  	{
	    	backToStartOpenMore ();
	    }	       	
	    else if (item.getItemId() == R.id.menuExit)  
	    closeApp ();
	  
	    return true;
	}

}
