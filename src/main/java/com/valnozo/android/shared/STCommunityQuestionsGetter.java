/*
 * Fetches community questions for the given question type and entity id on a background thread and
 * reports the outcome to the caller's Handler. The constructor captures the context, handler, type
 * and id. run() builds a GET query from string resources, the shared STDelegate and network info,
 * fetches JSON through STUtils, stores it on the delegate, then sends one Message whose what is
 * MESSAGE_WHAT_SUCCESS or MESSAGE_WHAT_CANT_CONNECT. Start it with start() so the network call
 * stays off the calling thread; the Handler delivers the message on its own looper thread.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class STCommunityQuestionsGetter extends Thread {

	private final String TAG = STCommunityQuestionsGetter.class.getSimpleName();
	
	private Context context;
	private Handler handler;
	private STDelegate myDelegate;
	/**
	 * Values for communityQuestionsType; the chosen string is sent URL-encoded as the cqt
	 * parameter.
	 */
	public static final String CQT_FLIGHT = "FLIGHT";
	public static final String CQT_AIRPORT = "AIRPORT";
	public static final String CQT_CITY = "CITY";
	public static final String CQT_CARRIER = "CARRIER";

	private String communityQuestionsType;
	private long entityId;
	
	public STCommunityQuestionsGetter(Context context, Handler handler, String communityQuestionsType, long entityId) {
		this.context = context;
		this.handler = handler;
		// The delegate is the shared instance for the context, so the JSON stored on it in run()
		// is visible to every other user of STDelegate.
		this.myDelegate = STDelegate.getInstance(context);
		this.communityQuestionsType = communityQuestionsType;
		this.entityId = entityId;
	}
	
	@Override
	public void run() {
		
		// In offline mode no request is made, and the handler gets MESSAGE_WHAT_CANT_CONNECT, the
		// same code as a failed fetch, not MESSAGE_WHAT_OFFLINE.
		if (myDelegate.isWorkOffline()) {
			Message msg = new Message();
			msg.what = STConstants.MESSAGE_WHAT_CANT_CONNECT;
			handler.sendMessage(msg);
		} else {		
			
			StringBuffer urlBuffer = new StringBuffer("");

			// SECURE_BASE_URL must already end where the query begins, since b= is appended with
			// no separator before it.
			urlBuffer.append(context.getString(R.string.SECURE_BASE_URL));
			urlBuffer.append("b=");
			urlBuffer.append(context.getString(R.string.brand)); 
			urlBuffer.append("&sb=");
			urlBuffer.append(context.getString(R.string.subbrand));
			urlBuffer.append("&v=");
			urlBuffer.append(context.getString(R.string.version));
			
			//need to add the language parameter...
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			// Only English and German are sent; with a French locale, for example, the lang
			// parameter is left out entirely.
			if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")){
				urlBuffer.append("&lang=");
				urlBuffer.append(lang);
			}
			
			//community questions api
			urlBuffer.append("&a=54");
			
			urlBuffer.append("&enme=");
			// Each encoded parameter has its own try, so on failure the key stays in the URL with
			// an empty value, the error is logged, and the rest of the URL is still built.
			try{
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()),"utf-8"));
			}catch (Exception e) {
				STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
			}
			urlBuffer.append("&m=");
			try{
				urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(),"utf-8"));
			}catch (Exception e) {
				STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
			}
			
			// The enuuid parameter appears only when the delegate holds a uuid; email and member
			// id are always sent, even if empty.
			if (myDelegate.getUuid() != null) {
				urlBuffer.append("&enuuid=");
				try{
					urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()),"utf-8"));
				}catch (Exception e) {
					STUtils.error(TAG, "Error encoding enuuid: " + myDelegate.getUuid());
				}
			}
			
			//connection type (phone network, wifi) and network operator name
			STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
			if (stNetworkInfo != null) {
				// The mobile and WiFi checks are independent, so if both report true the cx
				// parameter is appended twice.
				if (stNetworkInfo.isMobile()) {
					urlBuffer.append("&cx=");
					try{
						urlBuffer.append(URLEncoder.encode("PHONE_NETWORK","utf-8"));
					}catch (Exception e) {
						STUtils.error(TAG, "Error encoding PHONE_NETWORK");
					}
				}
				if (stNetworkInfo.isWifi()) {
					urlBuffer.append("&cx=");
					try{
						urlBuffer.append(URLEncoder.encode("WIFI","utf-8"));
					}catch (Exception e) {
						STUtils.error(TAG, "Error encoding WIFI");
					}
				}
				if (stNetworkInfo.getNetworkOperatorName() != null) {
					urlBuffer.append("&nn=");
					try{
						urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(),"utf-8"));
					}catch (Exception e) {
						STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
					}
				}
			}
			
			urlBuffer.append("&cqt=");
			try{
				urlBuffer.append(URLEncoder.encode(communityQuestionsType,"utf-8"));
			}catch (Exception e) {
				STUtils.error(TAG, "Error encoding communityQuestionsType: " + communityQuestionsType);
			}
			urlBuffer.append("&reId=");
			// The id is appended as a plain decimal long with no encoding.
			urlBuffer.append(entityId);

			Date myDate = new Date();		
			urlBuffer.append("&rand=");
			// The current time in milliseconds makes each request URL different, so an HTTP cache
			// cannot answer with an earlier response.
			urlBuffer.append(myDate.getTime());

			STUtils.debug(TAG, urlBuffer.toString());

			JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());
			
			Message msg = new Message();

			Bundle data = new Bundle();
			
			// A null result from getJSONFromUrl is treated as a connection failure.
			if (jo == null) {
				msg.what = STConstants.MESSAGE_WHAT_CANT_CONNECT;
			} else {				
				// The JSON goes to the delegate rather than into the message, so after
				// MESSAGE_WHAT_SUCCESS the handler must read the questions from STDelegate.
				myDelegate.setCommunityQuestionsCurrentAndFuture(jo);				 
				msg.what = STConstants.MESSAGE_WHAT_SUCCESS;
			}
			// The attached Bundle is empty; the outcome is carried only by msg.what.
			msg.setData(data);
			handler.sendMessage(msg);
		
		}
		
	}
	
}
