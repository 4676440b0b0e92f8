/*
 * Runs on its own thread and does one of four itinerary jobs, chosen by the action string: it
 * looks up a single item in the cached itinerary, or it builds a data-service URL that adds an
 * item, deletes one or fetches the whole itinerary. Results go into the shared STDelegate
 * singleton. The thread reports how it ended by sending an integer code to the caller's Handler.
 * The lookup path uses no network. Every other path first checks offline mode, then may return
 * saved itinerary data that is less than four hours old. Otherwise it appends action-specific and
 * common parameters, makes the request, and saves the "dates" array to the delegate, to a file and
 * to a timestamp.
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

public class STItineraryGetter extends Thread {

	private static String TAG = STItineraryGetter.class.getSimpleName();
	private Activity parent;
	private Handler handler;
	private Context context;
	private STDelegate myDelegate;
	private String tripId;
	private long itineraryItemId;
	private STItineraryItem stItineraryItem;
	private String action;

	/**
	 * The action selects the path: "aiidet" is a local lookup, "aiiadd" adds, "aiidel" deletes,
	 * and any other value, null included, fetches the itinerary.
	 */
	public STItineraryGetter(Activity parent, Handler handler, Context context,
			String tripId, long itineraryItemId,
			STItineraryItem stItineraryItem, String action) {
		super();
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		myDelegate = STDelegate.getInstance(context);
		this.tripId = tripId;
		this.itineraryItemId = itineraryItemId;
		this.stItineraryItem = stItineraryItem;
		this.action = action;
	}

	public void run() {
		// Stays 1 unless a path below sets 3, 2 or 6.
		int handledMessage = 1;

		/*
		 * Get the Itinerary Item JSON
		 */
		if (action != null && action.equals("aiidet")) {
			// Cleared first, so a lookup that finds nothing reports no item rather than one left
			// over from an earlier lookup.
			myDelegate.setItineraryItemJSON(null);
			JSONArray dates = myDelegate.getItineraryJSON();
			if (dates != null && dates.length() > 0) {
				for (int i = 0; i < dates.length(); i++) {
					try {
						JSONObject theDate = dates.getJSONObject(i);
						JSONArray itineraryItemsOnTheDate = theDate
								.getJSONArray("itineraryItems");
						for (int k = 0; k < itineraryItemsOnTheDate.length(); k++) {
							JSONObject itineraryItem = itineraryItemsOnTheDate
									.getJSONObject(k);
							// An id that is missing or not numeric stays -1, so such an item
							// matches only when itineraryItemId is also -1.
							long id = -1;
							try {
								id = Long.parseLong(itineraryItem
										.getString("id"));
							} catch (Exception e) {
								// do nothing
							}
							if (id == itineraryItemId) {
								myDelegate.setItineraryItemJSON(itineraryItem);
								// Ends only the inner loop; later dates are still scanned, and a
								// later item with the same id replaces this one.
								break;
							}
						}
					} catch (Exception e) {
						// A malformed date entry is logged and skipped, and the loop moves on to
						// the next date.
						STUtils.error(TAG,
								"Error getting itineraryItem", e);
					}
				}
			}
			// Code 3 tells the receiver that no item matched.
			if (myDelegate.getItineraryItemJSON() == null) {
				handledMessage = 3;
			}
			handler.sendEmptyMessage(handledMessage);
			return;

		}

		// Checked only after the lookup path, because that path reads cached data and still works
		// offline; code 4 is sent before any URL is built.
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
			return;

		}

		/*
		 * Create the URL for the data services request
		 */
		STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
		urlBuffer.append("b=");
		urlBuffer.append(parent.getString(R.string.brand));
		urlBuffer.append("&sb=");
		urlBuffer.append(parent.getString(R.string.subbrand));
		urlBuffer.append("&v=");
		urlBuffer.append(parent.getString(R.string.version));
		String lang = Locale.getDefault().getLanguage();
		// Only English and German are sent; for any other language the lang parameter is left out.
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
			urlBuffer.append("&lang=");
			urlBuffer.append(lang);
		}

		if (action != null && action.equals("aiiadd")) {
			/*
			 * Add item to Itinerary
			 */
			urlBuffer.append("&a=14");
			// With a null item, the add request carries only a=14 and the common parameters.
			if (stItineraryItem != null) {
				urlBuffer.append("&yyyy=").append(stItineraryItem.getYear());
				urlBuffer.append("&mon=").append(stItineraryItem.getMonth());
				urlBuffer.append("&dd=").append(stItineraryItem.getDay());
				urlBuffer.append("&hh=").append(stItineraryItem.getHour());
				urlBuffer.append("&mm=").append(stItineraryItem.getMinute());
				urlBuffer.append("&iiType=").append(stItineraryItem.getType());
				urlBuffer.append("&isiValue=");
				// Joins name, telephone and ref with "/" and skips any that are null or empty; for
				// example, name "Museum", telephone "123" and an empty ref give "Museum/123",
				// which is encoded as "Museum%2F123".
				StringBuffer value = new StringBuffer();
				try {
					value.append(stItineraryItem.getName());
					if (stItineraryItem.getTelephone() != null
							&& !stItineraryItem.getTelephone().equals("")) {
						value.append("/").append(stItineraryItem.getTelephone());
					}
					if (stItineraryItem.getRef() != null
							&& !stItineraryItem.getRef().equals("")) {
						value.append("/").append(stItineraryItem.getRef());
					}
					urlBuffer.append(URLEncoder.encode(value.toString(), "utf-8"));
				} catch (Exception e) {
					// If encoding fails, the parameter name stays in the URL with an empty value;
					// each field below behaves the same way.
					STUtils.error(TAG,
							"Error encoding value: " + value.toString());
				}

				urlBuffer.append("&isiName=");
				try {
					urlBuffer.append(URLEncoder.encode(stItineraryItem.getName(),
							"utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG,
							"Error encoding isiName: " + stItineraryItem.getName());
				}

				urlBuffer.append("&isiAddress=");
				try {
					urlBuffer.append(URLEncoder.encode(
							stItineraryItem.getAddress(), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG,
							"Error encoding isiAddress: " + stItineraryItem.getAddress());
				}

				urlBuffer.append("&isiTelephone=");
				try {
					urlBuffer.append(URLEncoder.encode(
							stItineraryItem.getTelephone(), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG,
							"Error encoding isiTelephone: " + stItineraryItem.getTelephone());
				}

				urlBuffer.append("&isiRef=");
				try {
					urlBuffer.append(URLEncoder.encode(stItineraryItem.getRef(),
							"utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG,
							"Error encoding isiRef: " + stItineraryItem.getRef());
				}

			}

		} else if (action != null && action.equals("aiidel")) {
			/*
			 * Delete item from Itinerary
			 */
			urlBuffer.append("&a=29");

		} else {

			/*
			 * Build the URL to retrieve the itinerary stuff
			 */
			boolean neednewData = true;
			// The timestamp key includes the trip id, so each trip's cache ages on its own.
			Date lastUpdated = myDelegate.getUpdatedTime("itineraryData.txt_"
					+ tripId);
			if (lastUpdated != null) {
				Date now = new Date();
				long diff = now.getTime() - lastUpdated.getTime();
				// Four hours is 14,400,000 ms; data saved three hours ago (10,800,000 ms) is still
				// used.
				if (diff < 1000 * 60 * 60 * 4) {
					neednewData = false;
				}
			}

			/*
			 * Use the saved data if it is recent enough
			 */
			if (!neednewData) {
				JSONObject previousSavedObject = null;
				try {
					// Reads from the same file and email_tripId key that the save below writes;
					// any read failure counts as no cache.
					previousSavedObject = STUtils.getFromFile(
							"itineraryData.txt", myDelegate.getEmail() + "_"
									+ tripId, parent);
				} catch (Exception e) {
					// do nothing
				}
				if (previousSavedObject != null) {
					try {
						JSONArray datesArray = previousSavedObject
								.getJSONArray("dates");
						if (datesArray != null) {
							// Recent saved data is served as success with no request made.
							myDelegate.setItineraryJSON(datesArray);
							handler.sendEmptyMessage(1);
							return;
						}
					} catch (JSONException e) {
						/*
						 * Build the URL to get the latest data
						 */
					}
				}
			}
			// Reached when the data is stale, has no timestamp or file, or has a file without
			// "dates".
			urlBuffer.append("&a=13");
		}

		/*
		 * Add common stuff
		 */
		urlBuffer.append("&iiId=").append(itineraryItemId);
		urlBuffer.append("&enme=");
		try {
			// The email is encrypted first and then URL-encoded.
			urlBuffer.append(URLEncoder.encode(
					STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG,
					"Error encoding email: " + myDelegate.getEmail());
		}
		urlBuffer.append("&m=");
		try {
			urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(),
					"utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG,
					"Error encoding memberId: " + myDelegate.getMemberIdString());
		}
		if (myDelegate.getUuid() != null) {
			urlBuffer.append("&enuuid=");
			try {
				urlBuffer.append(URLEncoder.encode(
						STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "handleButtonClicked", e);
			}
		}
		urlBuffer.append("&t=");
		urlBuffer.append(tripId);

		// The connection type is reported as cx.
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
		if (stNetworkInfo != null
				&& stNetworkInfo.getNetworkOperatorName() != null) {
			urlBuffer.append("&nn=");
			try {
				urlBuffer.append(URLEncoder.encode(
						stNetworkInfo.getNetworkOperatorName(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(
						TAG,
						"Error encoding Network Operator name: "
								+ stNetworkInfo.getNetworkOperatorName());
			}
		}
		urlBuffer.append("&rand=");
		// The current time in milliseconds makes each request URL different.
		urlBuffer.append((new java.util.Date()).getTime());
		STUtils.debug(TAG, urlBuffer.toString());

		/*
		 * Make the request to get the stuff
		 */
		myDelegate.setItineraryJSON(null);
		JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

		if (jo == null) {
			// Code 2 means the request returned no JSON.
			handledMessage = 2;

		} else {
			try {
				JSONArray dates = jo.getJSONArray("dates");
				myDelegate.setItineraryJSON(dates);
				// The response is saved and its timestamp renewed, so another fetch for this trip
				// within four hours uses the file. Add and delete responses are saved the same
				// way.
				STUtils.saveJSONToFile(jo, "itineraryData.txt",
						myDelegate.getEmail() + "_" + tripId, parent);
				myDelegate.setUpdatedTime("itineraryData.txt_" + tripId);
			} catch (JSONException e) {
				// Code 6 means the response had no "dates" array; the delegate's itinerary stays
				// null.
				handledMessage = 6;
			}
		}
		handler.sendEmptyMessage(handledMessage);

	}
}
