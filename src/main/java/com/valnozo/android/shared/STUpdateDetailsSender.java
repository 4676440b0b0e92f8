/*
 * A background thread that sends the member's edited name, mobile number, password and an optional
 * new email to the server as query parameters on the secure base URL, then reports the result to
 * the caller's Handler by message code. It reads the current email and uuid from the shared
 * STDelegate, and encrypts and URL-encodes the sensitive values before appending them. When the
 * response holds a member object with an email, that email and the member id go into secure
 * preferences, and the member data goes into the delegate and into a file keyed by the returned
 * email. The codes are 4 offline, 2 no response, 1 success, 6 server errors with their text under
 * "msg", and 3 any other failure.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STUpdateDetailsSender extends Thread {

	private static final String TAG = "STUpdateDetailsSender";
	public boolean finished;
	private Handler handler;
	private Context context;
	private Activity parent;
	private STDelegate myDelegate;
	private String firstName;
	private String lastName;
	private String mobile;
	private String newEmail;
	private String password;
	private long memberId;
	
	
	/**
	 * A non-null password is trimmed here and a null one stays null; the other strings are kept
	 * exactly as passed, and a memberId below zero leaves the m parameter out of the request.
	 */
	public STUpdateDetailsSender(Activity parent, Handler handler, Context context, 
			long memberId, String newEmail, String firstName, 
			String lastName, String mobile, String password) {
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
		this.newEmail = newEmail;
		this.firstName = firstName;
		this.lastName = lastName;
		this.mobile = mobile;
		if (password != null) {
			this.password = password.trim();
		}
		this.memberId = memberId;
		this.finished = false;
	}

	public void run() {
		
		// In offline mode only code 4 is sent, and no request is built or made.
		if (myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4);
		} else {

			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));

			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));

			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));

			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));

			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			// Only English and German are passed on; for any other device language the lang
			// parameter is left out entirely.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}

			urlBuffer.append("&a=32");


			urlBuffer.append("&enme=");
			// When no email is stored, enme is still appended with an empty value; an encryption
			// or encoding failure is only logged and also leaves the value empty.
			if (myDelegate.getEmail() != null){
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "Trouble appending to URL", e);
				}	
			} 

			// The test is strictly greater than -1, so an id of 0 is sent and -1 is left out.
			if (memberId > -1) {
				urlBuffer.append("&m=");
				urlBuffer.append(memberId);
			}

			if (myDelegate.getUuid() != null){
				urlBuffer.append("&enuuid=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
				} catch (Exception e) {
					STUtils.error(TAG, "handleButtonClicked", e);
				}
			} 


			// The fn parameter is filled from lastName and gn from firstName; these three fields
			// must be non-null, because only UnsupportedEncodingException is caught around each
			// encode.
			urlBuffer.append("&fn=");
			try {
				urlBuffer.append(URLEncoder.encode(lastName, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "Trouble appending to URL", e);
			}

			urlBuffer.append("&gn=");
			try {
				urlBuffer.append(URLEncoder.encode(firstName, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "Trouble appending to URL", e);
			}

			urlBuffer.append("&mn=");
			try {
				urlBuffer.append(URLEncoder.encode(mobile, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "Trouble appending to URL ", e);
			}

			// A null or empty newEmail leaves out the enne parameter altogether.
			if (newEmail != null && !newEmail.equals("")) {
				urlBuffer.append("&enne=");
				try {
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(newEmail), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Trouble appending to URL ", e);
				} catch (Exception e) {
					STUtils.error(TAG, "Trouble appending to URL ", e);
				}
			}

			// The enpw parameter is always appended; any exception from encrypting or encoding the
			// password is logged and leaves the value empty.
			urlBuffer.append("&enpw=");
			try {
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(password), "utf-8"));
			} catch (Exception e) {
				STUtils.error(TAG, "Trouble appending to URL", e);
			}

			// A mobile connection takes precedence over wifi; when neither is reported, cx is left
			// out.
			if (stNetworkInfo != null && stNetworkInfo.isMobile()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));					
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
				}
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi()){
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
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
				}
			}
			
			//make unique for every call. No cache at all.
			urlBuffer.append("&rand=");
			urlBuffer.append((new Date()).getTime());	


			// This blocks the thread until a reply arrives, and a null result is reported as code
			// 2.
			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

			if (jo == null) {
				handler.sendEmptyMessage(2);
			} else {
				try {
					// The boolean read here has no effect on the result; success below depends
					// only on whether member and its email can both be read.
					jo.getBoolean("updateSuccessful");
				} catch (JSONException je) {
				}

				// Get top level JSON Object - a Member(member)
				JSONObject member = null;
				String jsonEmail = "";

				// This is set only after both the member object and its email string are read, so
				// a member without an email counts as a failure.
				boolean suceeded = false;
				try {
					member = jo.getJSONObject("member");
					jsonEmail = member.getString("email");
					suceeded = true;
				} catch (Exception e) {
					STUtils.error(TAG, "Trouble reading trips json", e);
				}

				if (suceeded) {
					try {
						// A failure here is logged and the remaining steps still run, so code 1
						// can be sent even if the preference write failed.
						STUtils.setSecureStringPreference("ST_USER_EMAIL", jsonEmail, parent);
						myDelegate.setEmail(jsonEmail);
					} catch (Exception e2) {
						STUtils.error(TAG, "Trouble setting preference", e2);
					}
					
					try {
						// The id is stored as its decimal text, so an id of 1234 becomes "1234".
						STUtils.setSecureStringPreference("ST_MEMBER_ID", member.getLong("id") + "", parent);
					} catch (JSONException e2) {
						STUtils.error(TAG, "Trouble setting preference", e2);
					}

					myDelegate.setMemberJSON(member);
					// The file is keyed by the email that came back, which may be the new one, not
					// the one used in the request.
					STUtils.saveJSONToFile(member, "memberData.txt", jsonEmail, parent);
					handler.sendEmptyMessage(1);

				} else {

					// Each error's text is joined with no separator, so ["Bad mobile","Bad
					// password"] becomes "Bad mobileBad password", and that string is sent as code
					// 6.
					JSONArray errors = null;
					try {
						errors = jo.getJSONArray("errors");
					} catch (JSONException je) {
					}

					if (errors != null) {
						StringBuffer sb = new StringBuffer();
						for(int i = 0; i < errors.length(); i++) {
							try {
								sb.append(errors.get(i).toString());
							} catch (JSONException e) {
								//we are appending a few to a buffer
							}	
						} 
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("msg", sb.toString());
						msg.setData(b);
						msg.what = 6;
						handler.sendMessage(msg);
					} else {
						// The response had neither a readable member nor an errors array.
						handler.sendEmptyMessage(3);
					}		
				}
			}

		} //end if workOffLine
	}
}
