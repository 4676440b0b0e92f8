/*
 * Runs on its own thread to fetch service numbers for a route and date. It builds a query URL from
 * string resources, the device locale, the network type, the member details held by the shared
 * STDelegate and the constructor's values, then requests JSON through STUtils.getJSONFromUrl. A
 * non-empty "serviceNumbers_plus" array is stored on the delegate, and the outcome is reported to
 * the Handler as an empty message. Callers construct the object and call start(), then read the
 * stored array from the delegate once message 1 arrives.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class STServiceNoGetter extends Thread {

	private static String TAG = "STWeatherGetter";
	private Context context = null;
	private STDelegate myDelegate = null;
	/**
	 * Receives only empty messages whose "what" codes are listed above run().
	 */
	private Handler handler = null;
	/**
	 * Supplies the brand, subbrand and version strings for the query.
	 */
	private Activity parent = null;
	/**
	 * Becomes true only when a JSON object comes back, even if it holds no results; it stays false
	 * when offline or when there is no response.
	 */
	public boolean finished = false;
	
	String fromIata;
	String toIata;
	String date;
	/**
	 * Null when the first constructor is used, in which case the exdate and exSN parameters are
	 * left out.
	 */
	String existingDate;
	String existingServiceNumber;
	/**
	 * When true, the query gains fsnr=DETAIL.
	 */
	private boolean detailRequired;
	
	
	public STServiceNoGetter(Activity parent, Handler h, Context c, String date, String fromIata, String toIata, boolean detailRequired){
		this.parent = parent;
		this.handler = h;
		this.context = c;
		this.myDelegate = STDelegate.getInstance(c);
		this.date = date;
		this.fromIata = fromIata;
		this.toIata = toIata;
		this.detailRequired = detailRequired;
		this.finished = false;
	}
	
	/**
	 * Same as the first constructor, plus the existing date and service number that are sent as
	 * exdate and exSN.
	 */
	public STServiceNoGetter(Activity parent, Handler h, Context c, String date, String fromIata, String toIata, boolean detailRequired, String existingDate, String existingService){
		this.parent = parent;
		this.handler = h;
		this.context = c;
		this.myDelegate = STDelegate.getInstance(c);
		this.date = date;
		this.fromIata = fromIata;
		this.toIata = toIata;
		this.detailRequired = detailRequired;
		this.existingDate = existingDate;
		this.existingServiceNumber = existingService;
		this.finished = false;
	}
		
	
	// Handler messages: 1 = results stored, 2 = no response, 3 = no results, 4 = offline
	@Override
	public void run()
	{ 
		
		JSONObject jo = null;
		boolean noResults = false;
		// Checked before any network work, so offline mode sends 4 and builds no URL.
		if(myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4);	
			return;
		}
		String encodeFormat = "utf-8"; 
		StringBuffer sb = new StringBuffer("");
		
		STNetworkInfo n = new STNetworkInfo(context);

		sb.append(context.getString(R.string.BASE_URL));
		sb.append("b=");
		sb.append(parent.getString(R.string.brand));
		sb.append("&sb=");
		sb.append(parent.getString(R.string.subbrand));
		sb.append("&v=");
		sb.append(parent.getString(R.string.version));
		Locale locale = Locale.getDefault();
		String loc = locale.getLanguage();
		// Only English and German are sent; for any other language lang is omitted.
		if(loc.equalsIgnoreCase("en") || loc.equalsIgnoreCase("de")){
			sb.append("&lang="); 
			sb.append(loc);
		}
		sb.append("&a=11");
		sb.append("&d=");
		// A failure here is caught and logged, so the URL keeps an empty d= and the request still
		// goes out.
		try {
			sb.append(URLEncoder.encode(date, encodeFormat));
		} catch (Exception ex) {
			STUtils.error(TAG, "problem with date ", ex);
		}
		sb.append("&dfmt=");
		try {
			// The pattern is sent literally, so "dd/MM/yyyy" is encoded as dd%2FMM%2Fyyyy.
			sb.append(URLEncoder.encode("dd/MM/yyyy", encodeFormat));
		} catch (Exception ex) {
			STUtils.error(TAG, "problem with date format ", ex);
		}

		sb.append("&fi=");
		try {
			sb.append(URLEncoder.encode(fromIata, encodeFormat));
		} catch (UnsupportedEncodingException ex) {
			STUtils.error(TAG, "problem with from iata", ex);
		}
		sb.append("&ti=");
		try {
			sb.append(URLEncoder.encode(toIata, encodeFormat));
		} catch (UnsupportedEncodingException ex) {
			STUtils.error(TAG, "problem with to iata", ex);
		}
		sb.append("&obd=true");
		if(detailRequired){
			sb.append("&fsnr=");
			sb.append("DETAIL");
		}

		// Mobile is tested first; if neither mobile nor wifi applies, cx is omitted.
		if (n!=null && n.isMobile()) {
			sb.append("&cx=");
			try {
				sb.append(URLEncoder.encode("PHONE_NETWORK", encodeFormat));
			} catch (UnsupportedEncodingException ex) {
				STUtils.error(TAG, "Error encoding PHONE_NETWORK", ex);
			}
		} else if (n!=null && n.isWifi()) {
			sb.append("&cx=");
			try {
				sb.append(URLEncoder.encode("WIFI", encodeFormat));
			} catch (UnsupportedEncodingException ex) {
				STUtils.error(TAG, "Error encoding WIFI", ex);
			}
		}

		if(n!=null && n.getNetworkOperatorName()!=null){
			sb.append("&nn=");
			try {
				sb.append(URLEncoder.encode(n.getNetworkOperatorName(), encodeFormat));
			} catch (UnsupportedEncodingException ex) {
				STUtils.error(TAG, "Error encoding Network Operator name: "+n.getNetworkOperatorName(), ex);
			}		
		}

		// The member parameters and the uuid are sent only when an email is stored; a uuid without
		// an email is never sent.
		if (myDelegate.getEmail() != null) {
			sb.append("&enme=");
			try {
				sb.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), encodeFormat));
			} catch (Exception ex) {
				STUtils.error(TAG, "handleButtonClicked", ex);
			}
			sb.append("&m=");
			try {
				sb.append(URLEncoder.encode(myDelegate.getMemberIdString(), encodeFormat));
			} catch (Exception ex) {
				STUtils.error(TAG, "handleButtonClicked", ex);
			}
			if(myDelegate.getUuid()!=null){
				sb.append("&enuuid=");
				try {
					sb.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), encodeFormat));
				} catch (Exception ex) {
					STUtils.error(TAG, "handleButtonClicked", ex);
				}
			}
		}
		

		if(existingDate!=null){
			sb.append("&exdate=");
			try {
				sb.append(URLEncoder.encode(existingDate, encodeFormat));
			} catch (UnsupportedEncodingException ex) {
				STUtils.error(TAG, "problem with from existingDate", ex);
			}
		}	

		if(existingServiceNumber!=null){
			sb.append("&exSN=");
			try {
				sb.append(URLEncoder.encode(existingServiceNumber, encodeFormat));
			} catch (UnsupportedEncodingException ex) {
				STUtils.error(TAG, "problem with from existingServiceNumber", ex);
			}
		}

		sb.append("&rand=");
		// The current time in milliseconds makes each URL differ, so a cache keyed by URL cannot
		// return an earlier response.
		sb.append(new Date().getTime());
		STUtils.debug(TAG, sb.toString());
		jo = STUtils.getJSONFromUrl(sb.toString());
		if (jo == null) {
			handler.sendEmptyMessage(2);
		} else {
			// Set before parsing, so a response without usable results still counts as finished.
			finished = true;
			try { 
				// getJSONArray throws if the key is missing or not an array; the catch below
				// treats that as no results.
				JSONArray serviceNumbers = jo.getJSONArray("serviceNumbers_plus");
				if(serviceNumbers!=null && serviceNumbers.length()>0){
					// The delegate's stored list is replaced only for a non-empty array; an empty
					// one leaves it unchanged.
					myDelegate.setServiceNumbers(serviceNumbers);
				} else {
					noResults = true;
				}
				STUtils.debug(TAG, jo.toString());
			} catch(Exception ex){
				noResults = true;
			}
			if(noResults) {
				handler.sendEmptyMessage(3);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
		
	}//run
}//class
