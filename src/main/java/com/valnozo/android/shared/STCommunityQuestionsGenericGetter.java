/*
 * Fetches the community-questions data for the current user from the brand server on a background
 * thread and reports to the caller's Handler. It follows the same steps as the
 * notification-setting updater: it sends what=2 without a request when working offline. Otherwise
 * it builds a secure GET URL with a=59, the encrypted email, the member id, the optional encrypted
 * UUID, the network state and a timestamp. On a JSON reply the whole object is stored through
 * setCommunityQuestionsCurrentAndFuture, where the community-questions list screen reads it, and
 * what=1 is sent; no reply gives what=3 and keeps the stored data.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class STCommunityQuestionsGenericGetter extends Thread {

	private final String TAG = STCommunityQuestionsGenericGetter.class.getSimpleName();
	private Context context;
	private STDelegate myDelegate;
	private Handler handler;

	/**
	 * Nothing is fetched until start() runs run() on the new thread; the constructor only captures
	 * the context, the handler and the shared delegate.
	 */
	public STCommunityQuestionsGenericGetter (Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.myDelegate = STDelegate.getInstance(context);
	}

	@Override
	public void run () {
		// Here we have to contact the brand servers to get the info.
		// Just return an error message to the app if Work Offline is checked.
		if (myDelegate.isWorkOffline()) {
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			
		} else {

			// Go get the info from the brand servers.
			StringBuffer urlBuffer = new StringBuffer("");

			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(context.getString(R.string.brand));
			urlBuffer.append("&sb=");
			urlBuffer.append(context.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(context.getString(R.string.version));

			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Other languages omit lang; the comparison ignores case.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			urlBuffer.append("&a=59");
			
			// The encrypted email address.
			urlBuffer.append("&enme=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()),"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
			}
			
			// The Member Id of the user.
			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(),"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
			}
			
			// We also need the encrypted UUID.
			if (myDelegate.getUuid() != null) {
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()),"utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "Error encoding enuuid: " + myDelegate.getUuid());
				}
			}

			// The connection they are coming in on (if known).
			STNetworkInfo stNetworkInfo = new STNetworkInfo (context);
	        if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK","utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK");
				}
	        }
	        if (stNetworkInfo != null && stNetworkInfo.isWifi()) {
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI","utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "Error encoding WIFI");
				}
	        }
	        if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(),"utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
				}
	        }

			// A millisecond timestamp keeps successive URLs distinct.
			urlBuffer.append("&rand=");
			urlBuffer.append(new Date().getTime());		
			
			STUtils.debug(TAG, urlBuffer.toString());
			
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			
			Message msg = new Message();
			Bundle data = new Bundle();

			if (jo == null) {
				// Problem reaching the server.
				msg.what = 3;
			} else {
				// Worked.  Get the  json.
				myDelegate.setCommunityQuestionsCurrentAndFuture(jo);
				msg.what = 1;
			}

			// Only what tells the outcome; the Bundle carries nothing.
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

}
