/*
 * A background thread that loads weather data for one trip into the shared STDelegate, then
 * signals the caller's Handler: 1 data ready, 2 no response, 3 response without a weather array, 4
 * offline. If the last successful fetch for this trip was less than four hours ago, it reuses the
 * data saved to file; otherwise it requests the data from the server. A successful fetch is saved
 * to a file keyed by email and trip id, and its time is recorded under "weatherData.txt_" plus the
 * trip id, which the next run checks.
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

public class STWeatherGetter extends Thread {

	private final static String TAG = "STWeatherGetter";

	private Handler handler;
	private Context context;
	private Activity parent;
	private STDelegate myDelegate;
	/**
	 * This is set true as soon as any server response arrives, even one without weather data; it
	 * is not set on the cached path or when no response comes back.
	 */
	public boolean finished;
	public String tripId;


	public STWeatherGetter(Activity parent, Handler handler, Context context, String tripId) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		myDelegate = STDelegate.getInstance(context);
		this.tripId = tripId;
		finished = false;
	}

	public void run() {

		if (myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4);
		} else {


			boolean neednewData = true;


			Date lastUpdated = null;
			// This key must match the one passed to setUpdatedTime after a successful fetch.
			lastUpdated = myDelegate.getUpdatedTime("weatherData.txt" + "_" + tripId);
			if (lastUpdated != null){
				Date now = new Date();
				// 14400000 ms is 4 × 60 × 60 × 1000, or four hours, so an update made 3 hours 59
				// minutes ago counts as fresh; a timestamp in the future gives a negative
				// difference and also counts as fresh.
				if (now.getTime() - lastUpdated.getTime() < 14400000L){
					neednewData = false;
				} 
			}

			//four hours haven't passed. use saved data
			if (! neednewData){
				JSONObject previousSavedObject = null;
				// The saved file is looked up under tripId, as are the timestamp key and the
				// save below.
				try {
					previousSavedObject = STUtils.getFromFile("weatherData.txt",
							myDelegate.getEmail() + "_" + tripId, 
							parent);
				}
				catch (Exception e) {
					// we can live without it
				}
					// If the saved file is missing or unreadable, the code falls through to a
					// network fetch even though the data is fresh.
					if (previousSavedObject != null) {
						myDelegate.setWeatherJSON(previousSavedObject);
						handler.sendEmptyMessage(1);
						return;
					}
			}

			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

			urlBuffer.append(context.getString(R.string.BASE_URL));

			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));

			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));

			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));

			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}

			urlBuffer.append("&a=15");


			// Here enme is always appended; a null email or an encryption failure is only logged
			// and leaves the value empty.
			urlBuffer.append("&enme=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}

			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			
			urlBuffer.append("&t=");
			// The trip id is appended as is, without URL encoding, so it must already be safe to
			// use in a URL.
			urlBuffer.append(tripId);
			

			if (stNetworkInfo != null && stNetworkInfo.isMobile()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));					
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI", e);
				}
			}

			if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}

			urlBuffer.append("&rand=");
			urlBuffer.append((new Date()).getTime());

			STUtils.debug(TAG, urlBuffer.toString()); 

			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

			if (jo == null) {
				handler.sendEmptyMessage(2);
			} else {
				finished = true;

				try {

					// A response without a "weather" array sends code 3 and returns, skipping the
					// save and the timestamp, so the next run fetches again.
					JSONArray weather = jo.getJSONArray("weather");
					if (weather != null) {
						myDelegate.setWeatherJSON(jo);
						// The file is saved before the timestamp is recorded, so a recorded time
						// always comes after a completed save.
						STUtils.saveJSONToFile(jo, "weatherData.txt", myDelegate.getEmail() + "_" + tripId,parent);
						myDelegate.setUpdatedTime( "weatherData.txt" + "_" + tripId);
					}
				} catch (JSONException je) {
					handler.sendEmptyMessage(3);
					return;
				}
				// Code 1 is sent only after the delegate, the file and the timestamp have all been
				// updated.
				handler.sendEmptyMessage(1);
			}
		}
	}
}
