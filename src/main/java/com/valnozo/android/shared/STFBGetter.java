/*
 * Background thread that fetches the user's wall data from the server and reports the outcome to a
 * Handler as one integer code. run builds a GET URL from STDelegate: the email and member id, plus
 * the Facebook token, user id and trip id when present. It fetches JSON through STUtils and checks
 * the reply in order, first the errors array and then the first entry of wallArr. A wall entry
 * with an id is cached in the delegate and in facebook.txt before code 1 is sent. Otherwise 7
 * stands for [TOKEN_MISSING] or a Bad Request result, 2 for [NO_MEMBER] or a failed request, 3 for
 * an empty or id-less wall, and 4 for offline.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class STFBGetter extends Thread {
	private static final String TAG = STFBGetter.class.getSimpleName();

	private Activity parent;
	private Handler handler;
	private STDelegate myDelegate;
	
	private boolean successful;
	private boolean complete;
	private boolean hasAccessToken;

	public STFBGetter(Activity parent, Handler handler) {
		this.parent = parent;
		this.handler = handler;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isHasAccessToken() {
		return hasAccessToken;
	}

	public void setHasAccessToken(boolean hasAccessToken) {
		this.hasAccessToken = hasAccessToken;
	}

	public void run() {
		this.successful = false;
		this.complete = false;
		myDelegate = STDelegate.getInstance(this.parent.getApplicationContext());
		
		// Offline sends 4 and returns without any request. This path calls the handler without a
		// null check.
		if (myDelegate.isWorkOffline()) {
			handler.sendEmptyMessage(4);
			return;
		}
		
		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append(parent.getString(R.string.BASE_URL));
		urlBuffer.append("b=");
		urlBuffer.append(parent.getString(R.string.brand));
		urlBuffer.append("&sb=");
		urlBuffer.append(parent.getString(R.string.subbrand));
		urlBuffer.append("&v=");
		urlBuffer.append(parent.getString(R.string.version));
		urlBuffer.append("&a=42");
		urlBuffer.append("&me=");
		try {
			urlBuffer.append(URLEncoder.encode(myDelegate.getEmail(), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
		}
		urlBuffer.append("&m=");
		try {
			urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
		}
		
		// The token and user id are added only when non-empty, so a user without them is asked for
		// with the email and member id alone.
		if (myDelegate.getFacebookAccessToken() != null && myDelegate.getFacebookAccessToken().length() > 0) {
			urlBuffer.append("&fbat=");
			try {
				urlBuffer.append(URLEncoder.encode(
						myDelegate.getFacebookAccessToken(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		if (myDelegate.getFacebookUserId() != null && myDelegate.getFacebookUserId().length() > 0) {
			urlBuffer.append("&fbui=");
			try {
				urlBuffer.append(URLEncoder.encode(
						myDelegate.getFacebookUserId(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		if (myDelegate.getCurrentTripId() != null) {
			urlBuffer.append("&t=");
			urlBuffer.append(myDelegate.getCurrentTripId());
		}
		// Current time in milliseconds, so two fetches seldom produce the same URL.
		urlBuffer.append("&rand=");
		urlBuffer.append(new Date().getTime());

		if (myDelegate.isWorkOffline()) {
			if (handler != null) {
				handler.sendEmptyMessage(4);
			}
		} else {
			STUtils.debug(TAG, urlBuffer.toString());
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			// Records that a code went out, so the later checks are skipped and each run sends a
			// single code.
			boolean messageSentToHandler = false;
			
			if (jo != null) {
				try {
					STUtils.debug(TAG, jo.toString(4));
					// Assumed true once the reply is printed; only the two recognised error
					// entries below set it back to false.
					this.hasAccessToken = true;
					// getJSONArray throws when errors is absent. The catch swallows that and the
					// wall check still runs.
					JSONArray errorArray = jo.getJSONArray("errors");
					if (errorArray != null) {
						// The first recognised entry sends its code and stops the scan, and other
						// strings are passed over. For example, ["X", "[NO_MEMBER]"] gives 2.
						for (int ndx = 0; ndx < errorArray.length(); ndx++) {
							String tempString = errorArray.getString(ndx);
							if (tempString != null) {
								if (tempString.equals("[TOKEN_MISSING]")) {
									this.hasAccessToken = false;
									if (handler != null) {
										handler.sendEmptyMessage(7);
									}
									messageSentToHandler = true;
									break;
								} else if (tempString.equals("[NO_MEMBER]")) {
									this.hasAccessToken = false;
									if (handler != null) {
										handler.sendEmptyMessage(2);
									}
									messageSentToHandler = true;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// ignore this
				}
				if (!messageSentToHandler) {
					try {
						JSONArray wallArray = jo.getJSONArray("wallArr");
						// Only the first wall entry is examined. Bad Request anywhere in its
						// result text sends 7, the same code as [TOKEN_MISSING], and a missing
						// result field is ignored.
						if (wallArray != null && wallArray.length() > 0) {
							JSONObject obj0 = wallArray.getJSONObject(0);
							try {
								String result = obj0.getString("result");
								if (result != null && result.indexOf("Bad Request") > -1) {
									this.successful = false;
									if (handler != null) {
										handler.sendEmptyMessage(7);
									}
									messageSentToHandler = true;
								}
							} catch (Exception e) {
								// ignore
							}
							if (!messageSentToHandler) {
								String idString = null;
								try {
									idString = obj0.getString("id");
								} catch (Exception e) {
									// ignore this.
								}
								// An entry with an id counts as usable data; an entry without one
								// sends 3.
								if (idString != null) {
									this.successful = true;
									myDelegate.setFacebookWallUpdated(new Date());
									myDelegate.setFacebookWallJSONData(jo);
									STUtils.saveJSONToFile(myDelegate.getFacebookWallJSONData(), "facebook.txt", myDelegate.getEmail(), parent);
									if (handler != null) {
										handler.sendEmptyMessage(1);
									}
								} else {
									if (handler != null) {
										handler.sendEmptyMessage(3);
									}
								}
							}
						} else {
							if (handler != null) {
								handler.sendEmptyMessage(3);
							}
						}
					} catch (Exception e) {
						if (handler != null) {
							handler.sendEmptyMessage(2);
						}
					}
				}
			} else {
				if (handler != null) {
					handler.sendEmptyMessage(2);
				}
			}
		}
	}

}
