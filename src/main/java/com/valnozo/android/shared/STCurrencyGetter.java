/*
 * Downloads currency names, codes and rates on a background thread, stores them in the shared
 * delegate, and saves the raw JSON to currency.txt. run checks the offline flag first, then the
 * age of the last update. It then builds a request URL from string resources, user identifiers,
 * network type, operator name and language, and fetches the JSON. Callers learn the outcome only
 * through the handler's integer messages, and they can poll the public finished flag.
 */
package com.valnozo.android.shared;

import android.app.Activity;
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
 * Background thread that refreshes currency tables at most once per 24 hours. It reports through
 * the handler: 4 offline, 0 data still fresh, 2 no response, 3 parse error, 1 otherwise.
 */
public class STCurrencyGetter extends Thread
{

	private static String TAG = "STCurrencyGetter";
	
	private Handler handler;
	private Context context;
	private Activity parent;

	private STDelegate myDelegate;

	public String tripId;
	
	/**
	 * Set to true once a non-null response arrives, before parsing, so it is also true when
	 * parsing then throws.
	 */
	public boolean finished;

	public STCurrencyGetter(Activity parent, Handler handler, Context context)
	{
		this.parent = parent;
		this.handler = handler;
		this.context = context;

		// The delegate is taken from the parent's application context, while the context argument
		// supplies the network info and the base URL.
		myDelegate = STDelegate.getInstance(parent.getApplicationContext());

		finished = false;
	}

	@Override
	public void run()
	{
		if (myDelegate.isWorkOffline())
		{
			handler.sendEmptyMessage(4 );
		}
		else
		{
			boolean needNewData = true;

			// need to query every 24 hours
			if (myDelegate.getCurrencyUpdated() != null)
			{
				// needNewData stays true when no update time has been recorded, so the first run
				// always fetches.
				Date now = new Date();
				// Data counts as fresh only if it is under a day (CURRENCY_UPDATE_PERIOD) old and
				// the tables are loaded.
				if (now.getTime() - myDelegate.getCurrencyUpdated().getTime() < STConstants.CURRENCY_UPDATE_PERIOD && myDelegate.hasCurrency())
				{
					// then just update the message
					needNewData = false;
				}
			}

			if (needNewData)
			{
				// Network info decides the cx parameter: mobile wins over wifi if both report
				// true, and when neither is true no cx is added.
				STNetworkInfo stNetworkInfo = new STNetworkInfo(context);

				StringBuffer urlBuffer = new StringBuffer("");
				urlBuffer.append(context.getString(R.string.BASE_URL));
				urlBuffer.append("b=" ).append(parent.getString(R.string.brand) );

				urlBuffer.append("&sb=").append(parent.getString(R.string.subbrand));

				urlBuffer.append("&a=37");

				urlBuffer.append("&cu=1");

				// Identity parameters are sent only when an email is known; the email is encrypted
				// and then URL-encoded, and if that throws, the parameter name is left with an
				// empty value.
				if (myDelegate.getEmail() != null)
				{
					urlBuffer.append("&enme=");

					try
					{
						urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getEmail()), "utf-8"));
					}
					catch (Exception e1)
					{
						STUtils.error(TAG, "handleButtonClicked", e1);
					}

					urlBuffer.append("&m=");

					try
					{
						urlBuffer.append(URLEncoder.encode(myDelegate.getMemberIdString(), "utf-8"));
					}
					catch (Exception e1)
					{
						STUtils.error(TAG, "handleButtonClicked", e1);
					}
				}

				if (stNetworkInfo != null && stNetworkInfo.isMobile())
				{
					urlBuffer.append("&cx=");

					try
					{
						urlBuffer.append(URLEncoder.encode("PHONE_NETWORK", "utf-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						STUtils.error(TAG, "Error encoding PHONE_NETWORK", e);
					}
				}
				else if (stNetworkInfo != null && stNetworkInfo.isWifi())
				{
					urlBuffer.append("&cx=");

					try
					{
						urlBuffer.append(URLEncoder.encode("WIFI", "utf-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						STUtils.error(TAG, "Error encoding WIFI", e);
					}

				}
				if (stNetworkInfo != null && stNetworkInfo.getNetworkOperatorName() != null)
				{
					urlBuffer.append("&nn=");

					try
					{
						urlBuffer.append(URLEncoder.encode(stNetworkInfo.getNetworkOperatorName(), "utf-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						STUtils.error(TAG, "Error encoding Network Operator name: " + stNetworkInfo.getNetworkOperatorName(), e);
					}
				}

				// only send language for en or de
				String lang = Locale.getDefault().getLanguage();
				if (lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de"))
				{
					urlBuffer.append("&lang=");
					urlBuffer.append(lang);
				}

				// The current time in milliseconds makes each request URL distinct.
				urlBuffer.append("&rand=");
				urlBuffer.append(new Date().getTime());

				STUtils.debug(TAG, urlBuffer.toString());

				JSONObject jo = STUtils.getJSONFromUrl(urlBuffer.toString());

				if (jo == null)
				{
					// no response
					handler.sendEmptyMessage(2);
				}
				else
				{
					STUtils.debug(TAG, jo.toString());
					finished = true;
					try
					{
						// getJSONArray throws JSONException when a key is missing, so any absent
						// list goes to the catch and sends 3.
						JSONArray currN = jo.getJSONArray("curDList");
						JSONArray currC = jo.getJSONArray("curList");
						JSONArray currR = jo.getJSONArray("rateList");

						if (currN != null && currC != null && currR != null)
						{
							// Each JSON array is copied into a plain array in order; rates are
							// read as doubles and narrowed to float.
							String names[] = new String[currN.length()];
							for (int i = 0; i < names.length; i++)
							{
								names[i] = currN.getString(i);
							}

							String currC3[] = new String[currC.length()];
							for (int i = 0; i < currC3.length; i++)
							{
								currC3[i] = currC.getString(i);
							}

							float rate[] = new float[currR.length()];
							for (int i = 0; i < rate.length; i++)
							{
								float f = (float)currR.getDouble(i);
								rate[i] = f;
							}

							myDelegate.setCurrencyNames(names);
							myDelegate.setCurrencyCodes(currC3);
							myDelegate.setCurrencyRates(rate);

							// persist json
							STUtils.saveJSONToFile(jo, "currency.txt", null, parent);
						}

					}
					catch (JSONException e)
					{
						// A parse error sends 3 only.
						handler.sendEmptyMessage(3);
						// Returning here keeps the parse-error case from also sending 1.
						return;
					}

					handler.sendEmptyMessage(1);
				}
			}
			else
			{
				handler.sendEmptyMessage(0);
			}
		}
	}
}
