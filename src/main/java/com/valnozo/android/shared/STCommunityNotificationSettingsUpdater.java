/*
 * Sends the user's on/off choice for community notifications to the brand server on a background
 * thread and reports the outcome to the caller's Handler. run() first checks the delegate's
 * work-offline flag; if it is set, it sends what=2 and makes no request. Otherwise it builds a GET
 * URL on the secure base URL from app resources, the delegate's email, member id and UUID, the
 * network state and the on flag. It fetches that URL as JSON via STUtils and replies what=3 when
 * there is no reply, or what=1 after storing the new setting in the delegate. Exactly one message
 * is sent per run.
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

public class STCommunityNotificationSettingsUpdater extends Thread {

	private final String TAG = STCommunityQuestionsGenericGetter.class.getSimpleName();
	private Context context;
	private STDelegate myDelegate;
	private Handler handler;
	private boolean on;

	/**
	 * Results go to this handler, which delivers them on its own looper's thread rather than on
	 * this one.
	 */
	public STCommunityNotificationSettingsUpdater (Context context, Handler handler, boolean on) {
		this.context = context;
		this.handler = handler;
		this.myDelegate = STDelegate.getInstance(context);
		this.on = on;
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
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			urlBuffer.append("&a=60");
			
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
	        // As with the mobile check, a device reporting both mobile and Wi-Fi gets two cx
	        // values in the URL.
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

			/// Community Notifications on or off?
			urlBuffer.append("&scp=");
			// The boolean is appended as text, giving "&scp=true" or "&scp=false".
			urlBuffer.append(on);

			urlBuffer.append("&rand=");
			urlBuffer.append(new Date().getTime());
			
			STUtils.debug(TAG, urlBuffer.toString());
			
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			
			Message msg = new Message();
			Bundle data = new Bundle();

			// The local setting changes only after the server replied with JSON, so a failed
			// request leaves the stored value as it was.
			if (jo == null) {
				// Problem reaching the server.
				msg.what = 3;
			} else {
				// Worked.  Store the new setting.
				myDelegate.setCanSendCommunityNotifications(on);
				msg.what = 1;
			}

			// The attached Bundle is empty in every case; the caller learns the outcome from what
			// alone.
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

}
