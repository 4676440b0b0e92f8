/*
 * Background thread that requests one level of the airport terminal guide for the current trip and
 * reports the outcome to a Handler. run builds a query URL from brand, language, trip, level,
 * direction, category and network details, then fetches JSON through STUtils. It stores the reply
 * in the delegate and sends a message whose what code is 1 on success, 2 when no JSON came back, 3
 * when the reply lacks the expected fields and 4 when working offline. Level 4 replies are stored
 * as the final entry that STAirportFinal reads; other levels go to the per-level list store.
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

import org.json.JSONException;
import org.json.JSONObject;

public class STAirportGetter extends Thread {

	private static String TAG = "STAirportGetter";
	private Handler handler;
	private Context context;
	private Activity parent;
	public String terminalId;
	public String direction;
	private STDelegate myDelegate;
	public int level;
	public String catId;
	/**
	 * Set true once any JSON reply arrives, even if parsing it later fails.
	 */
	public boolean finished;
	
	
	public STAirportGetter(Activity parent, Handler handler, Context context, String terminalId, String direction, int level, String catId){
		this.parent = parent;
		this.handler = handler;
		this.context = context;
		// The delegate and brand strings come from the parent; context supplies the base URL and
		// network info.
		this.myDelegate = STDelegate.getInstance(parent.getApplicationContext());
		this.terminalId = terminalId;
		this.direction = direction;
		this.level = level;
		this.catId = catId;
		this.finished = false;
	}
	
	public void run() {
		if (myDelegate.isWorkOffline()){
			handler.sendEmptyMessage(4);
		} else {
			StringBuffer urlBuffer = new StringBuffer("");
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
			
			urlBuffer.append(context.getString(R.string.BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(parent.getString(R.string.brand));
			urlBuffer.append("&sb=");
			urlBuffer.append(parent.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(parent.getString(R.string.version));
			
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// The language parameter is sent only for English or German; other locales send none.
			if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")){
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			urlBuffer.append("&a=17");
			urlBuffer.append("&t=");
			urlBuffer.append(myDelegate.getCurrentTripId());
			urlBuffer.append("&l=");
			urlBuffer.append(level);
			urlBuffer.append("&direction=");
			urlBuffer.append(direction);
			urlBuffer.append("&catId=");
			urlBuffer.append(catId);

			// cx names the connection type; when the connection is neither mobile nor WiFi it is
			// left out.
			if(stNetworkInfo != null && stNetworkInfo.isMobile()){
				
			    urlBuffer.append("&cx=");
			    try {
					urlBuffer.append(URLEncoder.encode("PHONE_NETWORK","utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding PHONE_NETWORK",e);
				}
			} else if (stNetworkInfo != null && stNetworkInfo.isWifi()){
				urlBuffer.append("&cx=");
				try {
					urlBuffer.append(URLEncoder.encode("WIFI","utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding WIFI",e);
				}
			    
			}
			
			if(stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null){
				urlBuffer.append("&nn=");
				try {
					urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(),"utf-8"));
				} catch (UnsupportedEncodingException e) {
					STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName() ,e);
				}
			}

			urlBuffer.append("&rand=");
			// The current time in milliseconds makes each request URL different from the previous
			// one.
			urlBuffer.append(new Date().getTime());

			STUtils.debug(TAG, urlBuffer.toString());

			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			if(jo == null){
				msg.what = 2; //Can't connect
				
			}
			else { 
				finished = true;

				try {
					JSONObject terminalGuide = jo.getJSONObject("terminalGuide");
					// A missing "terminalGuide" or "level" throws JSONException and ends in code
					// 3. This local level hides the field of the same name.
					int level = terminalGuide.getInt("level");
					data.putInt("level", level);
					STUtils.debug(TAG,terminalGuide.toString());
					if (terminalGuide != null){
						if (level != 4){
							myDelegate.setAirportListJSON(jo, level);	
						} else {
							myDelegate.setAirportFinalJSON(jo);
						}

					} 
					msg.what = 1;
				}catch (JSONException e) {
					msg.what = 3;
				}
			}
			// The bundle holds "level" only when parsing got that far; for code 2 it is empty.
			msg.setData(data);	
			handler.sendMessage(msg);

		}//end else

	}
}
