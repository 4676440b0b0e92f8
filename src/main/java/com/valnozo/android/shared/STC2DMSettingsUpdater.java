/*
 * Runs on its own thread to report the device's push-messaging account and key to the brand
 * server, then records the outcome locally. run() builds one GET URL from app string resources,
 * the shared STDelegate's email and member id, the two constructor values and the current network
 * state, and fetches it as JSON through STUtils. Only a non-null reply changes state:
 * GCMRegistrar's server-registered flag and the delegate's push-enabled flag are both set from
 * whether a key was sent. No result is passed back to the caller.
 */
package com.valnozo.android.shared;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.google.android.gcm.GCMRegistrar;

public class STC2DMSettingsUpdater extends Thread {

	private static String TAG = STC2DMSettingsUpdater.class.getSimpleName();
	private Context context;
	private STDelegate myDelegate;
	private String c2dmAccount;
	private String c2dmAuthenticationKey;

	/**
	 * Both push values may be null; each null one is left out of the URL, and a null key means a
	 * successful request turns push off.
	 */
	public STC2DMSettingsUpdater (Context context, String c2dmAccount, String c2dmAuthenticationKey) {
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.c2dmAccount = c2dmAccount;
		this.c2dmAuthenticationKey = c2dmAuthenticationKey;
	}

	@Override
	public void run () {
		STNetworkInfo stNetworkInfo = new STNetworkInfo (context);

		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append(context.getString(R.string.BASE_URL));
		urlBuffer.append("b=");
		urlBuffer.append(context.getString(R.string.brand));
		urlBuffer.append("&sb=");
		urlBuffer.append(context.getString(R.string.subbrand));
		urlBuffer.append("&v=");
		urlBuffer.append(context.getString(R.string.version));

		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Only English and German are sent; for any other language, such as "fr", the lang
		// parameter is left out.
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			urlBuffer.append("&lang=");
			urlBuffer.append(lang);
		}
		
		urlBuffer.append("&a=45");
		
		// The encrypted email address.
		urlBuffer.append("&enme=");
		// If encrypting or encoding fails, the error is logged and the bare "&enme=" stays in the
		// URL, so the request still goes out with an empty value.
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
		
		// The c2dm account.
		if (c2dmAccount != null) {
			urlBuffer.append("&c2dmA=");
			try {
				urlBuffer.append(URLEncoder.encode(c2dmAccount,"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding c2dmAccount: " + c2dmAccount);
			}
		}
		
		// The authentication key.
		if (c2dmAuthenticationKey != null) {
			urlBuffer.append("&c2dmAK=");
			try {
				urlBuffer.append(URLEncoder.encode(c2dmAuthenticationKey,"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding c2dmAuthenticationKey");
			}
		}

		// The connection they are coming in on (if known).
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

		// The current time in milliseconds makes every request URL differ from the previous one.
		urlBuffer.append("&rand=");
		urlBuffer.append(new Date().getTime());		

		STUtils.debug(TAG, urlBuffer.toString());

		JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
		
		// A null reply leaves both flags untouched; otherwise both follow the key, so a non-null
		// key marks the device registered on the server and enables push, and a null key clears
		// both.
		if (jo != null) {
			// Worked.  Modify c2dmEnabled accordingly.
			GCMRegistrar.setRegisteredOnServer(context, c2dmAuthenticationKey != null);
			if (c2dmAuthenticationKey == null) {
				myDelegate.setC2dmEnabled(false);
			} else {
				myDelegate.setC2dmEnabled(true);
			}
		}
	}

}
