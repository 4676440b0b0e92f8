package com.valnozo.android.shared;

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
 * Thread that fetches destination guide data for action 09 and stores the parts in STDelegate. It
 * reports 1 on success, 2 when there is no response, 3 when expected data is missing and 4 when
 * offline.
 */
public class STDestGuideGetter extends Thread {

	private static String TAG = STDestGuideGetter.class.getSimpleName();

	public String tripId;
	private Handler handler;
	private Context context;
	private STDelegate myDelegate;
	private int level;
	private String category;
	private String subcategory;
	private String placeId;
	private int page;
	private String latitude;
	private String longitude;
	private String searchDestination;
	public boolean finished;

	public STDestGuideGetter(Handler handler, Context context, String tripId, int level, String category, String subcategory, String placeId, int page, 
			String latitude, String longitude, String searchDestination) {
		this.handler = handler;
		this.tripId = tripId;
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.level = level;
		this.category = category;
		this.subcategory = subcategory;
		this.placeId = placeId;
		this.page = page;
		this.latitude = latitude;
		this.longitude = longitude;
		this.searchDestination = searchDestination;
		this.finished = false;
	}

	/**
	 * Builds the request URL. Each parameter whose encoding fails is logged and sent with an empty
	 * value. URLEncoder.encode throws on null, so a null category, subcategory, placeId, latitude
	 * or longitude gives for example "&c=&sc=".
	 */
	public String getDestinationGuideURL() {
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
		if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de"))
		{
			urlBuffer.append("&lang=");
			urlBuffer.append(lang);
		}

		urlBuffer.append("&a=09");		

		urlBuffer.append("&enme=");
		try {
			urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
		}

		urlBuffer.append("&m=");
		try {
			urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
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

		urlBuffer.append("&l=");
		// level and page are plain ints and need no encoding, for example "&l=2" and "&p=0".
		urlBuffer.append(level);		

		urlBuffer.append("&c=");
		try {
			urlBuffer.append(URLEncoder.encode(category, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding category: " + category);
		}

		urlBuffer.append("&sc=");
		try {
			urlBuffer.append(URLEncoder.encode(subcategory, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding subcategory: " + subcategory);
		}

		urlBuffer.append("&pid=");
		try {
			urlBuffer.append(URLEncoder.encode(placeId, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding placeId: " + placeId);
		}

		urlBuffer.append("&latitude=");
		try {
			urlBuffer.append(URLEncoder.encode(latitude, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding latitude: " + latitude);
		}

		urlBuffer.append("&longitude=");
		try {
			urlBuffer.append(URLEncoder.encode(longitude, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding longitude: " + longitude);
		}

		urlBuffer.append("&p=");
		urlBuffer.append(page);	

		try {
			// sd is added only when searchDestination is not null, and an encoding failure here is
			// not logged.
			if (searchDestination != null) {
				urlBuffer.append("&sd=");
				urlBuffer.append(URLEncoder.encode(searchDestination, "utf-8"));
			}	
		} catch (UnsupportedEncodingException e) {
		}			

		STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

		if (stNetworkInfo != null && stNetworkInfo.isMobile())
		{
			urlBuffer.append("&cx=");
			try {
				urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding PHONE_NETWORK");
			}
		}

		if (stNetworkInfo != null && stNetworkInfo.isWifi())
		{
			urlBuffer.append("&cx=");
			try {
				urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding WIFI");
			}
		}

		if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null)
		{
			urlBuffer.append("&nn=");
			try {
				urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
			}
		}


		urlBuffer.append("&rand=");
		urlBuffer.append((new Date()).getTime());

		return urlBuffer.toString();
	}


	@Override
	public void run () {
		if (myDelegate.isWorkOffline())
		{
			handler.sendEmptyMessage(4);
		}
		else 
		{
			// The result starts at 1 and is lowered to 2 on no response, or to 3 when the data the
			// level needs is missing.
			int handledMessage = 1;
			String url = getDestinationGuideURL();
			STUtils.debug(TAG, url);
			// Earlier results are cleared before the request, so after a failure readers find null
			// rather than data from a previous query.
			myDelegate.setMetaDataObject(null);
			myDelegate.setCategoriesJSON(null);
			myDelegate.setSubCategoriesJSON(null);	
			myDelegate.setPoiJSON(null);	
			myDelegate.setPoisJSON(null);
			myDelegate.setReviewsJSON(null);
			JSONObject jo = STUtils.getJSONFromUrl(url);
			// The json object is null.  We cannot connect to the server
			if (jo == null)
			{					
				handledMessage = 2; // Cannot connect to the server
			}
			else // The jsonObject is something, now let's see if it has anything in it.
			{
				// Get the MetaData Object.
				try {
					// metaData and locations_object are read for every level. A missing metaData
					// leaves the delegate's value null, and a missing locations array sets
					// locations to null.
					JSONObject metaDataObject = jo.getJSONObject("metaData");
					if (metaDataObject != null)
						myDelegate.setMetaDataObject(metaDataObject);
				} catch (Exception e) {
					STUtils.error(TAG, "Error getting metaData JSONObject");
				}
				// Get the Location Object.
				try {
					JSONArray locations = jo.getJSONArray("locations_object");
					STUtils.debug(TAG, locations.toString());
					myDelegate.setLocations(locations);
				} catch (Exception e) {
					myDelegate.setLocations(null);
					STUtils.error(TAG, "Error getting locations_object JSONArray");
				}

				// Level 0 reads pois and categories, levels 1 and 2 read pois and subCategories,
				// and level 3 reads poi and reviews. Any other level stores only metaData and
				// locations and still reports 1.
				if (level == 0) {
					// Try to find POIs, but if not, go on to see if there are Categories
					try {
						JSONArray pois = jo.getJSONArray("pois");
						if (pois != null && pois.length() > 0) {
							myDelegate.setPoisJSON(pois);
							STUtils.debug(TAG, pois.toString());							
						}
						else {
							// This is an error condition
							// We didn't get any new POIs
							handledMessage = 3;
						}
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting pois JSONArray");
						// This is an error condition
						// We didn't get any new POIs
						handledMessage = 3;
					}
					// Here we go for categories 
					try {
						JSONArray categories = jo.getJSONArray("categories");
						if (categories != null && categories.length() > 0) {
							myDelegate.setCategoriesJSON(categories);
						}
					} catch (JSONException e) {
						// Categories are optional, so a missing array leaves the result unchanged.
						STUtils.error(TAG, "Error getting categories JSONArray");
						// If we got POIs but did not get categories, then that is not an error
					}
				}
				else if (level == 1 || level == 2) {
					// Try to find POIs, but if not, go on to see if there are Categories
					try {
						JSONArray pois = jo.getJSONArray("pois");
						if (pois != null && pois.length() > 0) {
							myDelegate.setPoisJSON(pois);
							STUtils.debug(TAG, pois.toString());							
						}
						else {
							// This is an error condition
							// We didn't get any new POIs
							handledMessage = 3;
						}
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting pois JSONArray");
						// This is an error condition
						// We didn't get any new POIs
						handledMessage = 3;
					}
					try {
						JSONArray categories = jo.getJSONArray("subCategories");
						if (categories != null && categories.length() > 0) {
							myDelegate.setSubCategoriesJSON(categories);
						}
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting subCategories JSONArray");
						// If we got POIs but did not get subcategories, then that is not an error
					}
				}
				else if (level == 3) {
					// Here we go for POI 
					try {
						// getJSONObject throws when "poi" is absent, so a missing POI gives 3
						// through the catch.
						JSONObject poi = jo.getJSONObject("poi");
						if (poi != null) {
							myDelegate.setPoiJSON(poi);
							STUtils.debug(TAG, poi.toString());
						}
						else {
							// This is an error condition
							// We didn't get any new POI
							handledMessage = 3;
						}
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting poi JSONObject");
						// This is an error condition
						// We didn't get any new POI
						handledMessage = 3;
					}
					// Here we go for reviews for the POI we just got 
					try {
						// Reviews are optional, and the delegate's reviews are updated only when a
						// non-empty array arrives.
						JSONArray reviews = jo.getJSONArray("reviews");
						if (reviews != null && reviews.length() > 0) {
							myDelegate.setReviewsJSON(reviews);
						}
					} catch (JSONException e) {
						STUtils.error(TAG, "Error getting reviews JSONArray");
						// If we got POI but did not get reviews, then that is not an error
					}
				}
			}
			// When online, exactly one message is sent, after all stores are done, so the receiver
			// can read the delegate straight away.
			handler.sendEmptyMessage(handledMessage);
		}
	}

}
