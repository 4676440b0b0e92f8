/*
 * Background thread that sends a connect or disconnect request to the server, chosen by the
 * constructor's flag, and reports the answer to a Handler as one Message. run builds a URL from
 * the secure base URL, brand, version and language. It adds the action, which is 57 with the
 * Facebook token and user id, or 58. It then adds the encrypted email, the member id, the
 * encrypted uuid and network details, and fetches JSON through STUtils. The reply is reduced to
 * one code: 2 for offline, no reply or an unrecognised error, 7 for [TOKEN_MISSING], and 0 for a
 * reply with no errors.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class STFBConnectUpdater extends Thread {
	private final String TAG = STFBConnectUpdater.class.getSimpleName();

	private Context context;
	private Handler handler;
	private STDelegate myDelegate;
	private boolean connect;

	public STFBConnectUpdater(Context context, Handler handler, boolean connect) {
		this.context = context;
		this.handler = handler;
		this.myDelegate = STDelegate.getInstance(context);
		this.connect = connect;
	}

	public void run() {
		// Offline sends 2, the same code as a missing reply, and makes no request.
		if (myDelegate.isWorkOffline()) {
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			return;
		}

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
		// Only English and German are passed as lang; for any other device language the parameter
		// is left out.
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			urlBuffer.append("&lang=");
			urlBuffer.append(lang);
		}
		if (connect) { // connect
			urlBuffer.append("&a=57");
			urlBuffer.append("&fbat=");
			try {
				urlBuffer
						.append(URLEncoder.encode(myDelegate.getFacebookAccessToken(),
								"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding facebookAccessToken");
			}
			urlBuffer.append("&fbui=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getFacebookUserId(),
						"utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding facebookUserID: "
						+ myDelegate.getFacebookUserId());
			}
		} else { // disconnect
			urlBuffer.append("&a=58");
		}
		// The email is encrypted by STUtils.encrypt and then URL-encoded. If either step throws,
		// enme stays empty and the request still goes out.
		urlBuffer.append("&enme=");
		try {
			urlBuffer.append(URLEncoder.encode(
					STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
		}
		urlBuffer.append("&m=");
		try {
			urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding memberId: "
					+ myDelegate.getMemberIdString());
		}
		// The uuid is handled the same way, but only when the delegate has one.
		if (myDelegate.getUuid() != null) {
			urlBuffer.append("&enuuid=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate
						.getUuid()), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding enuuid: "
						+ myDelegate.getUuid());
			}
		}
		STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
		// The mobile and wifi checks are independent, so if both report true the URL carries two
		// cx values.
		if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
			urlBuffer.append("&cx=");
			try {
				urlBuffer
						.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding PHONE_NETWORK");
			}
		}
		if (stNetworkInfo != null && stNetworkInfo.isWifi()) {
			urlBuffer.append("&cx=");
			try {
				urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding WIFI");
			}
		}
		if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null) {
			urlBuffer.append("&nn=");
			try {
				urlBuffer
						.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG,
						"Error encoding Network Operator name: "
								+ stNetworkInfo.getNetworkOperatorName());
			}
		}
		STUtils.debug(TAG, urlBuffer.toString());
		JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

		// what starts at 0, and it stays 0 when the reply has no errors array or an empty one.
		Message msg = new Message();
		if (jo == null) {
			msg.what = 2;
		} else {
			JSONArray errorsArray = STUtils.getArrayFromJSON(jo, "errors");
			if (errorsArray != null && errorsArray.length() > 0) {
				// Every non-null entry overwrites what, so the last one decides. For
				// ["[TOKEN_MISSING]", "X"] the result is 2, and for ["X", "[TOKEN_MISSING]"] it is
				// 7.
				for (int i = 0; i < errorsArray.length(); i++) {
					String tempString = STUtils.getStringAtIndexFromJSONArray(errorsArray, i);
					if (tempString != null) {
						if (tempString.equals("[TOKEN_MISSING]")) {
							msg.what = 7;
						} else {
							msg.what = 2;
						}
					}
				}
			}
		}
		// One message is sent per run, and this call has no null check, so a handler must be
		// given.
		handler.sendMessage(msg);

	}

}
