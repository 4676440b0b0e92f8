/*
 * A background thread that asks the server to send a promotion by SMS and reports the outcome to a
 * Handler. run builds a request URL from app resources, the locale, the trip id, the promo id and
 * network details, then fetches JSON through STUtils.getJSONFromUrl. It posts exactly one message:
 * 4 when offline, 2 when there is no response, 3 for a response without pAckText, and 1 with the
 * acknowledgement text in the "ackText" bundle entry. STPromo creates one of these for each
 * request and calls start().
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

import org.json.JSONObject;

public class STSMSRequest extends Thread {

	private static String TAG = "STWeatherGetter";
	/**
	 * Set to true only once a JSON response arrives, whether or not it holds pAckText; it stays
	 * false when offline or when there is no response.
	 */
	public boolean finished;
	private Handler handler;
	private Context context;
	private Activity parent;
	private STDelegate myDelegate;
	public long promoId;

	/**
	 * parent supplies the brand, subbrand and version strings, and context supplies the base URL
	 * and the network info.
	 */
	public STSMSRequest(Activity parent, Handler handler, Context context, long promoId) 
	{
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		myDelegate = STDelegate.getInstance(context);
		this.promoId = promoId;
		this.finished = false;
	}

	public void run()
	{     
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
		} else {
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo;
			stNetworkInfo = new STNetworkInfo(context);
			// The parameters follow BASE_URL directly, starting with "b=", and no separator is
			// added here.
			urlBuffer.append(context.getString(R.string.BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));			
			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Only English and German are sent as lang; any other locale sends no lang parameter.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);			
			}
			urlBuffer.append("&a=");
			urlBuffer.append(24);
			urlBuffer.append("&t=");
			// If the trip id is null, URLEncoder.encode throws, the error is logged and "t=" is
			// sent empty.
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getCurrentTripId(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			urlBuffer.append("&promoId=");
			urlBuffer.append(promoId);
			// cx is PHONE_NETWORK for mobile data, WIFI for wifi, and is left out for any other
			// connection type.
			if (stNetworkInfo != null) {
				if (stNetworkInfo.isMobile()) {
					urlBuffer.append("&cx=");
					try {
						urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));				
					} catch (UnsupportedEncodingException e) {
						STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
					}
				} else if (stNetworkInfo.isWifi()) {
					urlBuffer.append("&cx=");
					try {
						urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));				
					} catch (UnsupportedEncodingException e) {
						STUtils.error(TAG, "Error encoding WIFI", e);
					}
				}			
			}
			// nn is added only when the operator name is known.
			if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}							
			}		
			// The current time in milliseconds makes each request URL different from the one
			// before.
			urlBuffer.append("&rand=");
			urlBuffer.append(new Date().getTime());

			STUtils.debug(TAG, urlBuffer.toString());
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			// A null result is reported as code 2; the finished flag is left false.
			if (jo == null) { // could not get network connection
				handler.sendEmptyMessage(2);
			} else {
				this.finished = true;
				String ackText = STUtils.getStringFromJSON(jo, "pAckText", null);
				if (ackText == null) {
					handler.sendEmptyMessage(3);	//  cant send message
				} else {
					// The acknowledgement text travels in the message's bundle, so the handler
					// shows it exactly as the server sent it.
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("ackText", ackText);
					msg.setData(bundle);
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}

		}
	}
}
