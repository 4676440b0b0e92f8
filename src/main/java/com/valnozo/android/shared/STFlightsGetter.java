package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Threaded class that gets all the flight details from the server (or from saved data) and reports the outcome to the
 * handler, so the data can be processed within the main UI thread.
 */
public class STFlightsGetter extends Thread {

	private static String TAG = "STFlightsGetter";

	private Handler handler;
	private Context context;
	private STDelegate myDelegate;
	private Activity parent;
	public String tripId;

	// set to true once fresh data has been received from the server
	public boolean finished;
	// if set to true, then always load from the server even if we have saved data
	private boolean isARefresh;

	public STFlightsGetter(Activity parent, Handler h, Context c, String id) {
		this.parent = parent;
		handler = h;
		context = c;
		myDelegate = STDelegate.getInstance(c);
		tripId = id;
		finished = false;
		isARefresh = false;
	}

	@Override
	public void run() {
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
		} else {
			// to serve from cache, we need to have a saved updated date &&
			// be less than 4 hours old && this is not a refresh
			boolean neednewData = true;
			// The cache timestamp is kept per trip under "flightsData.txt_" plus the trip id.
			Date lastUpdated = myDelegate.getUpdatedTime("flightsData.txt_" + tripId);
			if (isARefresh) {
				neednewData = true;
			} else if (lastUpdated != null) {
				Date now = new Date();
				// 14400000 ms = 4 h × 3600 s × 1000 ms.
				if (now.getTime() - lastUpdated.getTime() < 14400000L) {
					neednewData = false;
				}
			}

			if (!neednewData) {
				JSONObject previousSavedObject = null;
				try {
					// If the saved file can't be read or is absent, this falls through to a server
					// fetch.
					previousSavedObject = STUtils.getFromFile("flightsData.txt", myDelegate.getEmail() + "_"
							+ tripId, parent);
				} catch (Exception e) {
				}
				if (previousSavedObject != null) {
					myDelegate.setFlightsJSON(previousSavedObject);
					handler.sendEmptyMessage(1);
					return;// the thread ends
				}
			}

			// post/get the data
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
			// Only English and German are sent; for other languages the server picks the language.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			urlBuffer.append("&a=03");
			urlBuffer.append("&enme=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
			if (myDelegate.getUuid() != null) {
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				}
			}
			urlBuffer.append("&t=");
			urlBuffer.append(tripId);
			if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi()) {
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
					urlBuffer.append(URLEncoder.encode("" + stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG,
							"Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}
			urlBuffer.append("&rand=");
			// The timestamp makes every URL unique, so no cached response is reused.
			urlBuffer.append(new Date().getTime());

			STUtils.debug(TAG, urlBuffer.toString());
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			if (jo == null) {
				// Message 2: no response from the server. Saved data is not used as a fallback
				// here.
				handler.sendEmptyMessage(2);
			} else {
				finished = true;
				try {
					myDelegate.setFlightsJSON(jo);
					// save the data in case we get any errors from the server the next time we want it
					STUtils.saveJSONToFile(jo, "flightsData.txt", myDelegate.getEmail() + "_" + tripId, parent);
					// The timestamp is updated only after the save succeeds, so a failed save
					// never marks old data as fresh.
					myDelegate.setUpdatedTime("flightsData.txt_" + tripId);
				} catch (Exception e) {
					// Message 3 reports a store or save failure; message 1 is still sent after it,
					// so the handler gets both.
					handler.sendEmptyMessage(3);
				}

				handler.sendEmptyMessage(1);
			}
		}
	}

	public boolean isARefresh() {
		return isARefresh;
	}

	/**
	 * This must be set before start() to skip the cache check.
	 */
	public void setARefresh(boolean isARefresh) {
		this.isARefresh = isARefresh;
	}

}
