/*
 * Background thread that sends one feedback request and reports the outcome to the screen's
 * handler as a message code. run builds a GET query from resources, the delegate's session data,
 * the form values and the network state, then fetches it with STUtils.getJSONFromUrl. It posts 4
 * when offline, 2 when no JSON comes back, and 1 otherwise, with a "returnId" bundle when the
 * response has an integer "id". Optional parameters are left out when their source is null, and
 * free-text values are URL-encoded as UTF-8.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class STFeedbackSender extends Thread {

	private static final String TAG = "STFeedbackSender";
	public boolean finished;
	private Activity parent;
	private STDelegate myDelegate;
	private Handler handler;
	private Context context;
	private long memberId;
	private String email;
	private String name;
	private String feedback;

	public STFeedbackSender(Activity parent, Handler handler, Context context, long memberId, String email, String name, String feedback) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.email = email;
		this.name = name;
		this.feedback = feedback;
		this.memberId = memberId;
		finished = false;
	}

	/* Network access is not allowed in an event handler, a separate thread is required to prevent
	 * the ANR error when the network is slow.
	 * */
	public void run() {
		// Checked again here because the delegate's offline state is read when the thread runs.
		if(myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4); // offline
		}else{			
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

			// The base URL is appended as is, so the query starts directly with "b=".
			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL)); 
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));

			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));			

			urlBuffer.append("&v=");
			try {
				// If encoding fails, only an error is logged, and "v=" is sent with no value.
				urlBuffer.append(URLEncoder.encode(context.getString(R.string.version), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "Trouble appending to URL ", e);
			}

			Locale locale  = Locale.getDefault();
			String lang = locale.getLanguage();
			// The language parameter is sent only for English or German locales and left out for
			// all others.
			if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")){
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}

			urlBuffer.append("&a=");
			urlBuffer.append("28");

			// The no-member value -1 leaves out the "m" parameter entirely.
			if (memberId > -1) {
				urlBuffer.append("&m=");
				urlBuffer.append(memberId);
			}
			
			if(myDelegate.getUuid() != null){
				urlBuffer.append("&enuuid=");
				try {
					// The uuid is encrypted and then encoded; if either step fails, "enuuid=" is
					// sent with no value.
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				} 
			}
			
			if(myDelegate.getEmail() != null){
				urlBuffer.append("&me=");
				try {
					urlBuffer.append(URLEncoder.encode(myDelegate.getEmail(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG,"Trouble appending to URL", e);
				}
			}
			
			urlBuffer.append("&fn=");
			try {
				urlBuffer.append(URLEncoder.encode(name, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG,"Trouble appending to URL", e); 
			}

			urlBuffer.append("&pm=");

			// The "pm" value falls back to "android" when the device is null or cannot be encoded.
			if(myDelegate.getDevice() != null){
				try {
					urlBuffer.append(URLEncoder.encode(myDelegate.getDevice(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					urlBuffer.append("android");
				}
			}else{
				urlBuffer.append("android");
			}

			urlBuffer.append("&an=");
			try {
				urlBuffer.append(URLEncoder.encode(parent.getString(R.string.appName), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG,"Trouble appending to URL", e);
			}

			if(myDelegate.getCurrentTripId() != null){
				urlBuffer.append("&t=");
				// The trip id is appended without URL encoding.
				urlBuffer.append(myDelegate.getCurrentTripId());
			}

			
			urlBuffer.append("&fe=");
			try {
				urlBuffer.append(URLEncoder.encode(email, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG,"Trouble appending to URL", e);
			}
			
			// fd: feedback description
			urlBuffer.append("&fd=");
			try {
				urlBuffer.append(URLEncoder.encode(feedback, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG,"Trouble appending to URL", e);
			}
			// Mobile is checked before wifi, so "cx" is PHONE_NETWORK when the network info
			// reports mobile and WIFI only otherwise; with neither, "cx" is left out.
			if(stNetworkInfo != null && stNetworkInfo.isMobile()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK" , e); 
				}
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi())	{
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI" , e); 
				}
			}

			//Get the network operator name & append to querystring if we have one.
			if(stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null){
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}

			//Attach a date/time stamp to ensure the HTTP call is not cached
			urlBuffer.append("&rand=");
			// Milliseconds since the epoch, so every request URL differs.
			urlBuffer.append(new Date().getTime());
			boolean suceeded = true; // by default
			STUtils.debug(TAG, urlBuffer.toString());
			// A blocking network call, which is why it runs on this thread and not on the
			// screen's.
			JSONObject json =  STUtils.getJSONFromUrl(urlBuffer.toString()); 
			boolean sent = false;
			if(json == null){
				handler.sendEmptyMessage(2); // connection problem
			} else {
				int returnId = -1;
				try {
					// For example, {"id": 42} sends code 1 with returnId 42; a missing or
					// non-integer id falls through to the plain code below.
					returnId = json.getInt("id");
					Message message = new Message();
					Bundle data = new Bundle();
					data.putInt("returnId", returnId);
					message.setData(data);
					message.what = 1; // sent and id returned
					handler.sendMessage(message);
					sent = true;
				} catch (JSONException e) {
					// do nothing
				}
				// A JSON response without a usable id is still reported as sent, with no returnId
				// attached.
				if(!sent){
					if(suceeded){
						handler.sendEmptyMessage(1); // sent
					} else {
						handler.sendEmptyMessage(3); // no connection
					}
				}
			}
		}
	}
}
