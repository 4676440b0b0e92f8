/*
 * Worker thread that sends one parking space for a trip to the server and reports the outcome to a
 * Handler by numeric code. run() builds a query URL from the SECURE_BASE_URL resource, brand and
 * version strings, the language, action 20, encrypted email, member id, an optional encrypted
 * uuid, the trip id, the encoded space, the connection type, the operator name and a timestamp.
 * STUtils.getJSONFromUrl fetches it. A null result sends 2. Otherwise the response's "detail" is
 * stored in the delegate as the parking space and 1 is sent; offline mode sends 4 without any
 * request.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class STParkingSetter extends Thread {

	private Activity parent;
	private Handler handler;
	private Context context;
	private STDelegate myDelegate;
	public String tripId;
	private String space;
	/**
	 * Set to true only once a JSON response has arrived; nothing in this class reads it.
	 */
	public boolean finished;
	/**
	 * Log entries from this class carry this tag value as it stands.
	 */
	private static String TAG = "STWeatherGetter";
	
	public STParkingSetter(Activity activity, Handler h, Context context, String tripId, String space) {
		super();
		this.parent = activity;
		this.handler = h;
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.tripId = tripId;
		this.space = space;
		this.finished = false;
	}
	
	public void run() {
		// check to see if they want to "Work Offline"
		if (myDelegate.isWorkOffline()) {		
			// work offline - send the message to return
			handler.sendEmptyMessage(4);
		} else {
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
    	
			// Create the base url
			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");	
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Only English and German add a lang parameter; every other locale omits it.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			// create the set parking space part
			urlBuffer.append("&a=20");
			
			// add the email
			urlBuffer.append("&enme=");
			// If encryption or encoding throws, the error is logged and "&enme=" stays in the URL
			// with an empty value; the request is still sent.
			try {
				urlBuffer.append(
						URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			
			// add the member id
			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "failed to add member id", e);
			}
			
			// add the (optional) uuid
			if (myDelegate.getUuid() != null) {
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(
							URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				}
			}
			
			// add the trip id
			urlBuffer.append("&t=");
			// The trip id is appended without encoding; a null id appends the literal text "null".
			urlBuffer.append(tripId);
			
			// add the parking space
			try {
				urlBuffer.append("&ps=");
				// URLEncoder uses form encoding, so "B 12" becomes "B+12" and "A/3" becomes
				// "A%2F3".
				urlBuffer.append(URLEncoder.encode(space, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "failed to add space", e);
			}
			
	    	// Set connection type to PHONE_NETWORK or WIFI
	    	if(stNetworkInfo != null && stNetworkInfo.isMobile()){
	    		urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
	    	} 
	    	else if (stNetworkInfo != null && stNetworkInfo.isWifi()){
	    		urlBuffer.append("&cx=");
	    		try{
	    			urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
	    			} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI", e);
				}
	    	}
	    	// The network operator name
			if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}
	
			// finally, add a random, to make sure we don't just return something cached
			urlBuffer.append("&rand=");
			// The current time in milliseconds makes each URL unique, so no cached response can be
			// reused.
			urlBuffer.append(new Date().getTime());
			STUtils.debug(TAG, urlBuffer.toString());

			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
	    	// Code 2 is sent for any failure that yields no JSON, whatever the cause inside
	    	// getJSONFromUrl.
	    	if (jo == null) {
	    		// something went wrong, so tell the handler
	    		handler.sendEmptyMessage(2);
	    	} else {
	    		// correctly received the data
		    	finished = true;
				String detail = STUtils.getStringFromJSON(jo, "detail", null);

				// A response without "detail" leaves the previously stored parking space in the
				// delegate, and STParking's success alert then shows that older value.
				if (detail != null) {
					myDelegate.setParkingSpace(detail);
				}
				
				handler.sendEmptyMessage(1);
	    	}
		}
	}
}
