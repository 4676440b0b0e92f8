/*
 * Fetches flight schedules between two airports on a date on its own thread and tells the caller's
 * Handler the outcome by message code. While offline it sends 4 and makes no request. Otherwise it
 * builds a query URL from app strings, locale, encoded account details, route, date and network
 * type. It then fetches JSON and stores it in the shared STDelegate and a file. It sends 1 on
 * success, 2 with no response and 3 when the result has no schedule entries. Only a code reaches
 * the handler, so the schedule itself must be read from the delegate.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threaded class that gets all the flight schedule details from the server and reports the outcome to the handler, so
 * the data can be processed within the main UI thread.
 */
public class STFlightsScheduleGetter extends Thread {

	private static String TAG = STFlightsScheduleGetter.class.getSimpleName();

	private Handler handler;
	private Context context;
	private STDelegate myDelegate;
	private Activity parent;
	/**
	 * Sent as d; the dfmt parameter tells the server this string uses yyyy-MM-dd.
	 */
	private String date;
	private String departureIata;
	private String destinationIata;

	public boolean finished;

	public STFlightsScheduleGetter(Activity parent, Handler h, Context c, String date, String departureIata,
			String destinationIata) {
		this.parent = parent;
		handler = h;
		context = c;
		myDelegate = STDelegate.getInstance(c);
		finished = false;
		this.date = date;
		this.departureIata = departureIata;
		this.destinationIata = destinationIata;
	}

	@Override
	public void run() {
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
		} else {
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
			StringBuffer urlBuffer = new StringBuffer("");

			urlBuffer.append(context.getString(R.string.BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(context.getString(R.string.version));
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Only en and de are sent as lang; any other locale leaves the parameter out.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			urlBuffer.append("&a=11");
			// Each encoding failure is logged and leaves that parameter with an empty value; for
			// example, a null departureIata makes URLEncoder throw, giving "&fi=" with nothing
			// after it.
			urlBuffer.append("&enme=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
			} catch (Exception e1) {
				STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
			}
			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
			} catch (Exception e1) {
				STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
			}
			if (myDelegate.getUuid() != null) {
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				}
			}
			urlBuffer.append("&fi=");
			try {
				urlBuffer.append(URLEncoder.encode(departureIata, "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding departureIata: " + departureIata);
			}
			urlBuffer.append("&ti=");
			try {
				urlBuffer.append(URLEncoder.encode(destinationIata, "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding destinationIata: " + destinationIata);
			}
			urlBuffer.append("&d=");
			try {
				urlBuffer.append(URLEncoder.encode(date, "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding date: " + date);
			}
			urlBuffer.append("&dfmt=");
			try {
				urlBuffer.append(URLEncoder.encode("yyyy-MM-dd", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding date format");
			}
			urlBuffer.append("&fsnr=");
			try {
				urlBuffer.append(URLEncoder.encode("DETAIL", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding DETAIL");
			}
			urlBuffer.append("&obd=");
			try {
				urlBuffer.append(URLEncoder.encode("true", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding true");
			}
			// Mobile and Wi-Fi are tested separately, so cx is appended once for each type that
			// matches.
			if (stNetworkInfo != null && stNetworkInfo.isMobile()) {
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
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
					urlBuffer.append(URLEncoder.encode("" + stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG,
							"Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
				}
			}
			urlBuffer.append("&rand=");
			// The current time in milliseconds makes every request URL differ from the last.
			urlBuffer.append(new Date().getTime());

			STUtils.debug(TAG, urlBuffer.toString());

			// Cleared before the request so a failed or unusable response leaves no earlier
			// schedule in the delegate.
			myDelegate.setFlightsScheduleObject(null);

			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			int handledMessage = 1;
			if (jo == null) {
				handledMessage = 2;
			} else {
				try {
					JSONArray jsonArray = jo.getJSONArray("serviceNumbers_plus");
					// An empty array is still stored and saved but reports 3; a missing
					// serviceNumbers_plus key throws before storing, so the delegate stays null.
					if (jsonArray == null || jsonArray.length() == 0) {
						handledMessage = 3;
					}
					myDelegate.setFlightsScheduleObject(jo);
					// save the data in case we get any errors from the server the next time we want it
					STUtils.saveJSONToFile(jo, "flightsScheduleData.txt", myDelegate.getEmail(), parent);
				} catch (JSONException e) {
					handledMessage = 3;
				}
			}
			// In this branch exactly one message is sent, after the delegate has been updated.
			handler.sendEmptyMessage(handledMessage);
		}
	}
}
