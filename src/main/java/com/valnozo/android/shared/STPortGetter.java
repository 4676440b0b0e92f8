/*
 * Background thread that asks the server for port names matching the typed text and stores them in
 * the delegate. It builds a URL from BASE_URL, brand, subbrand, version, an optional language,
 * action 10 with the encoded like text, and a timestamp. A non-empty "ports" array is turned into
 * names passed to setTempPorts, then code 1 is sent. An empty or unreadable list sends 3, no JSON
 * sends 2, and offline mode sends 4. Every send is guarded, so with a null handler the thread runs
 * without reporting.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class STPortGetter extends Thread {
	
	private static final String TAG = "STPortGetter";
	private STDelegate myDelegate;
	private Activity parent;
	private Handler handler;
	private String like;
	
	public STPortGetter(Activity activity, Handler h, String like) {
		super();
		this.parent = activity;
		this.handler = h;
		this.like = like;
	}
	
	public void run() {
		// The delegate is fetched inside run, on the worker thread, rather than in the
		// constructor.
		myDelegate = STDelegate.getInstance(parent.getApplicationContext());
		if (myDelegate.isWorkOffline()) {		
			// work offline - send the message to return
			if (handler != null) {
				handler.sendEmptyMessage(4);
			}
		} else {
			StringBuffer urlBuffer = new StringBuffer("");
			
			// Create the base url
			urlBuffer.append(parent.getString(R.string.BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");		
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")) {
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			// get the ports
			urlBuffer.append("&a=10&like=");
			try {
				// Form encoding turns "San Juan" into "San+Juan".
				urlBuffer.append(URLEncoder.encode(like, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				STUtils.error(TAG, "Error encoding like", e);
			}
			
			// finally, add a random, to make sure we don't just return something cached
			urlBuffer.append("&rand=");
			urlBuffer.append(new Date().getTime());
			
			JSONObject jo = null;
			try {
				// An exception from the fetch is treated like a null result and ends in code 2.
				jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			} catch (Exception e) {}
			if (jo != null) {
				
				try {
					// Pretty-printed with an indent of 4 for debugging; a failure here is ignored
					// and does not affect the result.
					STUtils.debug(TAG, jo.toString(4));
				} catch (Exception e) {
					
				}
				
				try {
					// getJSONArray throws if "ports" is missing or not an array. The catch below
					// then sends 3, the same code as an empty list.
					JSONArray ports = jo.getJSONArray("ports");
					if ((ports != null) && (ports.length() > 0)) {
						String [] portsArray = new String[ports.length()];
						for (int i=0; i<ports.length(); i++) {
							// An entry without "name" becomes "", so the array length always
							// matches the server list.
							portsArray[i] = STUtils.getStringFromJSON(ports.getJSONObject(i),
									"name", "");
						}
						// The names are stored before code 1 is sent, so a handler reading the
						// delegate on that code sees the new list.
						myDelegate.setTempPorts(portsArray);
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
					handler.sendEmptyMessage(2);
				}
			}
		}
		
	}

}
