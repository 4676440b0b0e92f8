package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs off the main thread and reports only through handler codes: 1 success or recent cache, 2 no
 * response, 3 no services or unreadable JSON, 4 offline.
 */
public class STAlternateFlightsGetter extends Thread{
	
	private static String TAG = STAlternateFlightsGetter.class.getSimpleName();
	private STDelegate myDelegate;
	private Activity parent;
	private Handler handler;
	private Context context;
	public String tripId;
	private boolean more;
	
  //constructor
    public STAlternateFlightsGetter(Activity parent, Handler handler, Context context, String tripId, boolean more) {
    	this.parent = parent; 
    	myDelegate = STDelegate.getInstance(parent.getApplicationContext());
    	this.handler = handler;
    	this.context = context; 
    	this.tripId = tripId;
    	this.more = more;     	
  	}
    
    public void run(){
    	//the message is success unless changed below
    	int handledMessage = 1;
    	//should we work offline???
    	if (myDelegate.isWorkOffline()) {
        	// Offline: nothing is read or requested here. The caller's handler decides what saved
        	// data to show.
        	handler.sendEmptyMessage(4);	
    	} else {
    		//first figure out if we need to request data or can use previously saved
        	boolean neednewData = true;
      		//check on the time
      		Date lastUpdated = myDelegate.getUpdatedTime("alternateFlights.txt" + "_" + tripId);
      		if (lastUpdated != null && !more) {
      			Date now = new Date(); //right now
      			// 300000 ms is 5 minutes. A save younger than that is served from the file; the
      			// file holds the first set only, so "more" always asks the server.
      			if (now.getTime() - lastUpdated.getTime() < 300000L) 
      				neednewData = false;
      		} 
      		// get previous data saved from a file
      		if (!neednewData) {    	
      			//now go get it
      			JSONObject previousSavedObject = null;
      			//get the JSONObject
      			try {
      				previousSavedObject = STUtils.getFromFile("alternateFlights.txt", myDelegate.getEmail() + "_" + tripId, parent);
      			} catch (Exception e) {}
      			// If the file can't be read, execution falls through to a network request despite
      			// the recent timestamp.
      			if (previousSavedObject != null) {
      				//set it in the global place
      				myDelegate.setAlternateFlightsObject(previousSavedObject);
      				// we got it!!! send success message  
      				handler.sendEmptyMessage(1); 
      				return;
      			}
      		} 
      		//OK, get data from the site
      		
      		//figure out what kind of network to see if this is a phone or a wifi
           	STNetworkInfo stNetworkInfo = new STNetworkInfo(context);  
        
           	//build the URL
           	StringBuffer urlBuffer = new StringBuffer("");
           	urlBuffer.append(context.getString(R.string.BASE_URL));
           	urlBuffer.append("b="); 
           	urlBuffer.append(parent.getString(R.string.brand)); 
           	urlBuffer.append("&v="); 
           	urlBuffer.append(parent.getString(R.string.version));
           	Locale locale = Locale.getDefault();
           	String lang = locale.getLanguage(); 
           	// Only "en" and "de" are sent. For any other language the lang parameter is omitted.
           	if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) { 
           		urlBuffer.append("&lang=");
           		urlBuffer.append(lang);
           	}
           	// a=26 asks for the first set of alternates, a=27 for the next.
           	if (!more) {
           		urlBuffer.append("&a=26"); //  "First time" alts
           	} else {
           		urlBuffer.append("&a=27"); // "Next time" or "More"
           	}
           	urlBuffer.append("&enme="); 
           	try {
           		// The email is encrypted and then URL-encoded. If either step throws, the
           		// parameter is sent empty.
           		urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
           	} catch (Exception e) {
           		STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
           	}
           	urlBuffer.append("&m=");
           	try {
           		urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
           	} catch (Exception e) {
           		STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
           	}
           	urlBuffer.append("&t=");
           	urlBuffer.append(tripId);
           	if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
           		urlBuffer.append("&cx=");
           		try {
           			urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
           		} catch (Exception e) {
           			STUtils.error(TAG, "Error encoding PHONE_NETWORK");
           		}
           	} 
           	if (stNetworkInfo != null && stNetworkInfo.isWifi()) {
           		urlBuffer.append("&cx="); 
           		try {
           			urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
           		} catch (Exception e) {
           			STUtils.error(TAG, "Error encoding WIFI");
           		}
           	} 
           	if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
           		urlBuffer.append("&nn=");
           		try {
           			urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
           		} catch (Exception e) {
           			STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
           			
           		}
           	} 
           	//add a timestamp to the request
           	urlBuffer.append("&rand=");
           	// The millisecond timestamp makes every URL distinct, so a cached response cannot be
           	// reused.
           	urlBuffer.append(new Date().getTime());
           	
			STUtils.debug(TAG, urlBuffer.toString());
           	//null out the existing object
           	myDelegate.setAlternateFlightsObject(null);
           	// run the call
           	JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
           	
           	//check for and interpret the response
            if (jo == null) {
            	// The delegate's object was cleared before the request, so on code 2 or 3 it stays
            	// null until the handler loads the saved file.
            	handledMessage = 2;
            } else {
            	JSONArray alternateServices = null;
            	try {
            		// getJSONArray throws when the key is missing, which ends up as code 3.
            		alternateServices = jo.getJSONArray("alternateServices");        	
            	
		        	//got good data???
		        	if (alternateServices != null && alternateServices.length() > 0) {
		        		//Yes, we got good data
		               	//first set it in the global place  
		               	myDelegate.setAlternateFlightsObject(jo);
		              	if (!more) {
		              		// write the file         
		              		STUtils.saveJSONToFile(jo, "alternateFlights.txt", myDelegate.getEmail() + "_" + tripId, parent);
		              		// save the timestamp
		              		myDelegate.setUpdatedTime("alternateFlights.txt" + "_" + tripId);
		              	}
					} else {
						// An empty array is neither saved nor timestamped, so the cache keeps the
						// last non-empty result.
						handledMessage = 3;
					}
            	} catch (JSONException e) {
            		STUtils.error(TAG, "Error getting alternateServices JSONArray");
            		//treat it as no data
					handledMessage = 3;
				}
            } // jo != null
	         
            //send the message to the caller   
            handler.sendEmptyMessage(handledMessage);
        }
    }
}
