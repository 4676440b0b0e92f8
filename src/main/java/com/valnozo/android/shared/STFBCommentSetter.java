/*
 * Background thread that sends the user's text to the server's wall endpoint and reports the
 * outcome to a Handler as an integer code. run reads account, wall and trip ids from the shared
 * STDelegate, builds a GET URL and fetches JSON through STUtils.getJSONFromUrl. A reply holding a
 * wallArr array is stored in the delegate and in facebook.txt before code 1 is sent. It sends 4
 * when working offline and 3 for a missing or unexpected reply; the successful and hasAccessToken
 * flags can be read afterwards through the getters.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class STFBCommentSetter extends Thread {
	private static final String TAG = STFBCommentSetter.class.getSimpleName();

	private Activity parent;
	private Handler handler;
	private STDelegate myDelegate;
	
	private String inputText;
	private boolean successful;
	private boolean complete;
	private boolean hasAccessToken;

	public STFBCommentSetter(Activity parent, Handler handler, String inputText) {
		this.parent = parent;
		this.handler = handler;
		this.inputText = inputText;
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
		// parent must be non-null, since the delegate is looked up through its application context
		// on this worker thread.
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
		urlBuffer.append("&a=43");
		// Each key is appended before its value is encoded. If encoding throws, for example on a
		// null value, the key stays with an empty value and the request still goes out.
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
		
		// The wall id is added only when non-empty and the trip id whenever non-null; neither is
		// URL-encoded.
		if (myDelegate.getActiveFBWallId() != null && myDelegate.getActiveFBWallId().length() > 0) {
			urlBuffer.append("&wallId=");
			urlBuffer.append(myDelegate.getActiveFBWallId());
		}
		
		if (myDelegate.getCurrentTripId() != null) {
			urlBuffer.append("&t=");
			urlBuffer.append(myDelegate.getCurrentTripId());
		}
		urlBuffer.append("&msg=");
		try {
			urlBuffer.append(URLEncoder.encode(inputText, "utf-8"));
		} catch (Exception e) {
			STUtils.error(TAG, "Error encoding inputText: " + inputText);
		}
		// Current time in milliseconds, so two submissions seldom produce the same URL.
		urlBuffer.append("&rand=");
		urlBuffer.append(new Date().getTime());
		STUtils.debug(TAG, urlBuffer.toString());
		JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

		if (jo != null) {
			try {
				STUtils.debug(TAG, jo.toString(4));
				// Set only if pretty-printing the reply succeeded.
				this.hasAccessToken = true;
			} catch (Exception e) {
				// ignore this
			}
			try {
				// getJSONArray throws when wallArr is absent, so such a reply ends in the catch
				// below and sends code 3.
				JSONArray wallArray = jo.getJSONArray("wallArr");
				if (wallArray != null) {
					this.successful = true;
					// The reply is cached in the delegate with a timestamp and written to
					// facebook.txt under the user's email before the handler hears 1.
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
			} catch (Exception e) {
				if (handler != null) {
					handler.sendEmptyMessage(3);
				}
			}
		} else {
			if (handler != null) {
				handler.sendEmptyMessage(3);
			}
		}
	}
}
