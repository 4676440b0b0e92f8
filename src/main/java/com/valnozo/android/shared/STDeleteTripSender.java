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

/**
 * Background thread that sends the request for action 30 for one trip and reports to the handler:
 * 4 offline, 2 no response, 1 trip list stored, 3 the reply has no trips list or it could not be
 * added to the saved object.
 */
public class STDeleteTripSender extends Thread {

	private static String TAG = "STDeleteTripSender";

	public String tripId;
	private Activity parent;
	private Handler handler;
	private Context context;
	public boolean finished;
	private STDelegate myDelegate;

	public STDeleteTripSender(Activity parent, Handler handler, Context context, String tripId) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.tripId = tripId;
		this.finished = false;
	}

	@Override
	public void run () {
		if (myDelegate.isWorkOffline())
		{
			// In offline mode no request is made; 4 makes the screen show the offline message.
			handler.sendEmptyMessage(4);
		}
		else 
		{
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
			urlBuffer.append("b=");			
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));			
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));

			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Only en and de are sent as lang; any other locale leaves the parameter out.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de"))
			{
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}

			urlBuffer.append("&a=30");		

			urlBuffer.append("&enme=");
			// If encryption or encoding fails, the error is logged and enme is sent with an empty
			// value.
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			} catch (Exception e1) {
				STUtils.error("VTTrips", "handleButtonClicked", e1);
			} 

			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				STUtils.error("VTTrips", "handleButtonClicked", e1);
			}    

			if (myDelegate.getUuid() != null)
			{
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e1) {
					STUtils.error(TAG, "handleButtonClicked", e1);
				} 
			}

			urlBuffer.append("&t=");
			urlBuffer.append(tripId);

			// cx is PHONE_NETWORK on mobile, otherwise WIFI on Wi-Fi, and is left out when neither
			// applies.
			if (stNetworkInfo != null && stNetworkInfo.isMobile())
			{
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
			}
			else if (stNetworkInfo != null && stNetworkInfo.isWifi())
			{
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI", e);
				}
			}

			if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null)
			{
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}

			urlBuffer.append("&rand=");
			// Current time in milliseconds, so the URL differs between calls.
			urlBuffer.append((new Date()).getTime());

			STUtils.debug("VTTrips", urlBuffer.toString());
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			if (jo == null) {
				handler.sendEmptyMessage(2);
			} else {
				boolean suceeded = true;
				// finished becomes true as soon as any response arrives, before the trips are
				// parsed.
				finished = true;
				JSONObject tripsObject = new JSONObject();
				try {
					// A non-empty trips array replaces the delegate's list and the tripsData.txt
					// file saved for this email.
					JSONArray trips = jo.getJSONArray("trips");
					if (trips != null && trips.length() > 0) {
						try {
							tripsObject.put("trips", trips);
							myDelegate.setTripsJSON(trips);
							STUtils.saveJSONToFile(tripsObject, "tripsData.txt", myDelegate.getEmail(), parent);
							// Send message to delete trip because all went good
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							STUtils.error(TAG, "Trouble adding jsonArray to tripsObject", e);
							handler.sendEmptyMessage(3);
						}
					}
					else {
						// If suceeded, set the trip in STDelegate to null so "No Trips" message is displayed because we can't find any trips for user
						if (suceeded) {
							// Don't show that trip any more.
							myDelegate.setTripsJSON(null);
							STUtils.saveJSONToFile(tripsObject, "tripsData.txt", myDelegate.getEmail(), parent);
							// Send message to delete trip
							handler.sendEmptyMessage(1);
						}
						else {
							handler.sendEmptyMessage(3);
						}
					}
				} catch (JSONException e) {
					// A response with no "trips" key (an error reply) keeps the stored list and
					// sends 3.
					suceeded = false;
					if (suceeded) {
						// Don't show that trip any more.
						myDelegate.setTripsJSON(null);
						STUtils.saveJSONToFile(tripsObject, "tripsData.txt", myDelegate.getEmail(), parent);
						// Send message to delete trip
						handler.sendEmptyMessage(1);
					}
					else {
						handler.sendEmptyMessage(3);
					}
				}
			}
		}
	}

}
