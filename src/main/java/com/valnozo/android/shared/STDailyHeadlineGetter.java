/*
 * Sends a single request on a background thread, unless the delegate is in offline mode. The URL
 * is built against the secure base URL from the brand, subbrand, version, language, encrypted
 * email, member id, an optional encrypted uuid, network type and operator name. The JSON response
 * is fetched and discarded, and nothing is reported back to the caller.
 */
package com.valnozo.android.shared;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class STDailyHeadlineGetter extends Thread
{
	private final String TAG = STDailyHeadlineGetter.class.getSimpleName();

	private Context context;
	private STDelegate myDelegate;

	public STDailyHeadlineGetter(Context context)
	{
		this.context = context;
		this.myDelegate = STDelegate.getInstance(context);
	}

	@Override
	public void run()
	{
		// Offline mode returns before any URL is built, so no request is sent.
		if (myDelegate.isWorkOffline()){return;}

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

		urlBuffer.append("&a=53");
		// Unlike the currency request, enme and m are appended even without a known email; if
		// encryption or encoding throws, only the parameter name remains and the error is logged.
		urlBuffer.append("&enme=");
		try
		{
			urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
		}
		catch (Exception e)
		{
			STUtils.error(TAG, "Error encoding email: " + myDelegate.getEmail());
		}

		urlBuffer.append("&m=");

		try
		{
			urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
		}
		catch (Exception e)
		{
			STUtils.error(TAG, "Error encoding memberId: " + myDelegate.getMemberIdString());
		}

		// The uuid parameter is added only when the delegate has a uuid.
		if (myDelegate.getUuid() != null)
		{
			urlBuffer.append("&enuuid=");

			try
			{
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()), "utf-8"));
			}
			catch (Exception e)
			{
				STUtils.error(TAG, "Error encoding enuuid: " + myDelegate.getUuid());
			}
		}

		STNetworkInfo stNetworkInfo = new STNetworkInfo(context);
		if (stNetworkInfo != null && stNetworkInfo.isMobile())
		{
			urlBuffer.append("&cx=");

			try
			{
				urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
			}
			catch (Exception e)
			{
				STUtils.error(TAG, "Error encoding PHONE_NETWORK");
			}
		}
		if (stNetworkInfo != null && stNetworkInfo.isWifi())
		{
			urlBuffer.append("&cx=");

			try
			{
				urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
			}
			catch (Exception e)
			{
				STUtils.error(TAG, "Error encoding WIFI");
			}
		}
		if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null)
		{
			urlBuffer.append("&nn=");

			try
			{
				urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
			}
			catch (Exception e)
			{
				STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName());
			}
		}

		// The timestamp makes each request URL distinct.
		urlBuffer.append("&rand=");
		urlBuffer.append(new Date().getTime());

		// The returned JSON is ignored; this call only performs the request.
		STUtils.getJSONFromUrl(urlBuffer.toString());
	}
}
