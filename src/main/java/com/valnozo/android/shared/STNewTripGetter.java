/*
 * Runs on its own thread to request the user's trips from the server for a given flight list, then
 * reports the outcome to the caller's Handler as an empty message code. The request is a GET URL
 * built from branding resource strings, the language, encrypted and URL-encoded identity values,
 * the flight list, and the connection type and operator name from STNetworkInfo. On success the
 * trips array is stored in the delegate and saved to file before code 1 is sent, so the handler
 * can read it at once.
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
import org.json.JSONException;
import org.json.JSONObject;

public class STNewTripGetter extends Thread {

	private Handler handler;
	private Context context;
	private boolean share;
	private String flightList;
	private Activity parent;
	/**
	 * Set true as soon as the server returns any JSON, even one holding no trips.
	 */
	public boolean finished;
	private STDelegate myDelegate;
	
	private static String TAG = STNewTripGetter.class.getSimpleName();

	public STNewTripGetter(Activity parent, Handler handler, Context context, String flightList, boolean share) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.flightList = flightList;
		this.share = share;
		myDelegate = STDelegate.getInstance(context);	
		
		finished = false;
	}

	@Override
	public void run() {

		JSONObject jo;

		// Code 4 means offline mode; no request is made.
		if(myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4);

		}else{
			
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));
			
			// Do current locale to determine language of user
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();

			if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {  // only when english/German can be supported human text from
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			urlBuffer.append("&a=");
			urlBuffer.append("08");  // opcode for get new trip
			urlBuffer.append("&enme=");
			// If encryption or encoding fails, the error is logged and "enme=" stays empty, so the
			// request is still sent.
			try{
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			}catch(Exception e){
				STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
			}
			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			if(myDelegate.getUuid() != null){
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				}
			}
			urlBuffer.append("&fl=");
			try {
				urlBuffer.append(URLEncoder.encode(flightList, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				urlBuffer.append(flightList);
			}
			// Tells the server the date format used in the flight list.
			urlBuffer.append("&fldfmt=");
			try {
				urlBuffer.append(URLEncoder.encode("dd/MM/yyyy", "utf-8"));
			} catch (UnsupportedEncodingException e) {
				urlBuffer.append("dd/MM/yyyy");
			}
			// cx is sent only for a mobile or wifi connection; otherwise the parameter is left
			// out.
			if(stNetworkInfo != null && stNetworkInfo.isMobile()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
			}else if(stNetworkInfo != null && stNetworkInfo.isWifi()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI", e);
				}
			}

			if(stNetworkInfo != null &&	stNetworkInfo.getNetworkOperatorName() != null){
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}
			
			urlBuffer.append("&share=");
			urlBuffer.append(share);
			urlBuffer.append("&rand=");
			urlBuffer.append(new Date().getTime());  // to ensure we always get latest data rather than cache 

			STUtils.debug(TAG, urlBuffer.toString());

			// Code 2 means no JSON came back from the URL.
			jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			if (jo == null) {
				handler.sendEmptyMessage(2);
			} else {
				finished = true;
				try {
					// Code 3 covers a response without a usable "trips" array: a missing key, a
					// wrong type, or an empty array.
					JSONArray trips = jo.getJSONArray("trips");

					JSONObject tripsObject = new JSONObject();

					// Check to make 100% sure that there are trips in the jsonArray
					if (trips != null && trips.length() > 0) {  
						try {
							// The array is wrapped under "trips" and saved to "tripsData.txt"
							// keyed by the email, so the saved file has the same shape as the
							// server response.
							tripsObject.put("trips", trips);
							myDelegate.setTripsJSON(trips);
							STUtils.saveJSONToFile(tripsObject, "tripsData.txt", myDelegate.getEmail(), parent);
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							STUtils.error(TAG, "Trouble adding jsonArray to tripsObject", e);
							handler.sendEmptyMessage(3);
						}
					} else
						handler.sendEmptyMessage(3);
				} catch (JSONException e) {
					handler.sendEmptyMessage(3);
				}
			}
		}
	}
}
