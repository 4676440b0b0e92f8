/*
 * A background thread that sends the given text to the server as one GET request and stores the
 * wall JSON that comes back. run() returns code 4 at once when the delegate is offline. Otherwise
 * it builds a query string from resource strings, delegate values and the text, then fetches JSON
 * through STUtils.getJSONFromUrl. A response containing "wallArr" is saved in the delegate and to
 * a file, and code 1 is sent. Any other outcome sends 3. The outcome can also be read from the
 * successful and hasAccessToken flags.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public class STFBQuestionSetter extends Thread {

	private boolean complete;
	private Handler handler;
	/**
	 * Becomes true whenever a non-null response arrives and can be pretty-printed, even if it has
	 * no "wallArr".
	 */
	private boolean hasAccessToken;
	private String inputText;
	private Activity parent;
	private STDelegate myDelegate;
	/**
	 * True only on the path where the response holds "wallArr".
	 */
	private boolean successful;

	private static final String TAG = STFBQuestionSetter.class.getSimpleName();

	
	public STFBQuestionSetter(final Activity parent, final Handler handler,
			final String inputText) {
		super();
		this.parent = parent;
		this.handler = handler;
		this.inputText = inputText;
	}

	public boolean isComplete() {
		return this.complete;
	}

	public void setComplete(final boolean complete) {
		this.complete = complete;
	}

	public boolean isSuccessful() {
		return this.successful;
	}

	public void setSuccessful(final boolean successful) {
		this.successful = successful;
	}

	public boolean isHasAccessToken() {
		return this.hasAccessToken;
	}

	public void setHasAccessToken(final boolean hasAccessToken) {
		this.hasAccessToken = hasAccessToken;
	}

	@Override
	public void run() {

		// Both flags start false on each run, so they show only this run's outcome.
		this.successful = false;
		this.complete = false;

		this.myDelegate = STDelegate.getInstance(this.parent
				.getApplicationContext());

		// Offline mode sends 4 and skips building the URL and the request entirely.
		if (this.myDelegate.isWorkOffline()) {
			this.handler.sendEmptyMessage(4);
		} else {

			// Build up request URL with query parameters
			final StringBuffer urlBuffer = new StringBuffer("");
			// "b=" is appended straight after BASE_URL, so that resource must already end with the
			// query separator.
			urlBuffer.append(this.parent.getString(R.string.BASE_URL));

			urlBuffer.append("b=");
			urlBuffer.append(this.parent.getString(R.string.brand));

			urlBuffer.append("&sb=");
			urlBuffer.append(this.parent.getString(R.string.subbrand));

			urlBuffer.append("&v=");
			urlBuffer.append(this.parent.getString(R.string.version));

			urlBuffer.append("&a=41");

			urlBuffer.append("&me=");
			// If encoding throws, the error is logged and "&me=" goes out with an empty value; the
			// request is still sent. The same holds for "&m=" and "&msg=" below.
			try {
				urlBuffer.append(URLEncoder.encode(this.myDelegate
						.getEmail(), "utf-8"));
			} catch (final Exception e) {
				STUtils.error(STFBQuestionSetter.TAG,
						"Error encoding email: "
								+ this.myDelegate.getEmail());
			}

			urlBuffer.append("&m=");
			try {
				urlBuffer.append(URLEncoder.encode(
						this.myDelegate.getMemberIdString(), "utf-8"));
			} catch (final Exception e) {
				STUtils.error(STFBQuestionSetter.TAG,
						"Error encoding memberId: "
								+ this.myDelegate.getMemberIdString());
			}

			// The wall id is added only when it is non-null and non-empty. A non-null trip id is
			// added even if empty. Neither value is URL-encoded.
			if ((this.myDelegate.getActiveFBWallId() != null)
					&& (this.myDelegate.getActiveFBWallId().length() > 0)) {
				urlBuffer.append("&wallId=");
				urlBuffer.append(this.myDelegate.getActiveFBWallId());
			}

			if (this.myDelegate.getCurrentTripId() != null) {
				urlBuffer.append("&t=");
				urlBuffer.append(this.myDelegate.getCurrentTripId());
			}

			urlBuffer.append("&msg=");
			try {
				urlBuffer.append(URLEncoder.encode(this.inputText,
						"utf-8"));
			} catch (final Exception e) {
				STUtils.error(STFBQuestionSetter.TAG,
						"Error encoding inputText: "
								+ this.inputText);
			}

			urlBuffer.append("&rand=");
			// The current time in milliseconds makes every request URL different, so no cache can
			// answer with an earlier response.
			urlBuffer.append((new Date()).getTime());

			final JSONObject jsonObject = STUtils.getJSONFromUrl(urlBuffer
					.toString());

			// A null result from getJSONFromUrl falls to the else branch and sends 3.
			if (jsonObject != null) {

				try {
					STUtils.debug(STFBQuestionSetter.TAG, jsonObject.toString(4));
					this.hasAccessToken = true;
				} catch (final Exception e) {
				}

				try {
					// In org.json, a missing "wallArr" makes getJSONArray throw rather than return
					// null, so that case reaches the catch and also sends 3.
					if (jsonObject.getJSONArray("wallArr") != null) {

						this.successful = true;
						// The update time and the whole response are stored, then written to
						// "facebook.txt" under the user's email, all before code 1 is sent. So the
						// receiver already sees the new data.
						this.myDelegate.setFacebookWallUpdated(new Date());
						this.myDelegate.setFacebookWallJSONData(jsonObject);

						// persist it to filecache
						STUtils.saveJSONToFile(this.myDelegate
								.getFacebookWallJSONData(), "facebook.txt",
								this.myDelegate.getEmail(), this.parent);

						if (this.handler != null) {
							this.handler.sendEmptyMessage(1);
						}
					} else {
						if (this.handler != null) {
							this.handler.sendEmptyMessage(3);
						}
					}
				} catch (final Exception e) {
					if (this.handler != null) {
						this.handler.sendEmptyMessage(3);
					}
				}
			} else {
				if (this.handler != null) {
					this.handler.sendEmptyMessage(3);
				}
			}

		}

	}

}
