/*
 * Screen that runs the Facebook OAuth login inside a WebView and takes the access token from the
 * redirect. onCreate clears the WebView's cache, history and cookies, then loads the authorize
 * URL. The WebViewClient checks each finished page for an access_token parameter. When one
 * appears, a worker thread asks the Graph me endpoint for the user id. Back on the UI thread,
 * setToken stores the token and id in STDelegate and in preferences, and registerSuccess closes
 * the screen with the success result.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.json.JSONObject;

public class STFBConnectViewController extends STScreen {
	private WebView webView;
	private ProgressBar progressBar;
	private STDelegate myDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		setContentView(R.layout.stfbconnectviewcontroller);

		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		this.webView = (WebView) findViewById(R.id.stFBConnectWebView);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Clearing cache, history and every cookie before loading means no earlier login session
		// is reused, so the login page is shown afresh.
		this.webView.clearCache(true);
		this.webView.clearHistory();
		CookieSyncManager.createInstance(webView.getContext());
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		cm.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();

		StringBuffer url = new StringBuffer();

		url.append("https://graph.facebook.com/oauth/authorize?client_id=");
		url.append("YOUR_FACEBOOK_APP_ID");
		// type=user_agent has the token returned inside the redirect URL itself, which is what
		// onPageFinished parses; scope lists the permissions asked for.
		url.append("&type=user_agent&display=popup&scope=email,publish_stream,read_stream,offline_access");
		url.append("&redirect_uri=");
		url.append("http%3A%2F%2Fwww.facebook.com/connect/login_success.html");

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow every redirect itself, including the one
				// to login_success.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				// Example: a finished URL ending in #access_token=abc&expires_in=0 gives
				// abc&expires_in=0 after access_token=, and cutting at the first & leaves abc.
				if (url != null && url.indexOf("access_token") > -1) {
					String accessToken = url.substring(url
							.indexOf("access_token=")
							+ "access_token=".length());
					// the token may be the last parameter of the redirect URL
					if (accessToken.indexOf("&") > -1) {
						accessToken = accessToken.substring(0, accessToken
								.indexOf("&"));
					}
					final String token = accessToken;
					// The user id lookup is a network call, so it runs off the UI thread; the token
					// is stored and the screen closed back on the UI thread.
					new Thread() {
						@Override
						public void run() {
							String facebookUserId = null;
							if (token != null) {
								try {
									String meurl = "https://graph.facebook.com/me?access_token=" + token;
									JSONObject response = STUtils
											.getJSONFromUrl(meurl);
									// If the reply has a result key, has no id, or the lookup
									// throws, the user id stays null. The token is still saved and
									// success is still reported.
									if (response != null && !response.has("result")) {
										if (response.has("id")) {
											facebookUserId = response.getString("id");
										}
									}
								} catch (Exception e) {
									// ignore
								}
							}
							final String userId = facebookUserId;
							// setToken and registerSuccess touch the activity and preferences, so
							// they run back on the UI thread, in this order, so the token is
							// stored before the screen finishes.
							runOnUiThread(new Runnable() {
								public void run() {
									setToken(token, userId);
									registerSuccess();
								}
							});
						}
					}.start();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// A load error only shows a dialog; the screen stays open and no result is set.
				STUtils
						.displayMessage(
								STFBConnectViewController.this,
								STFBConnectViewController.this
										.getString(R.string.addtrip3_dialog_title_noresults),
								STFBConnectViewController.this
										.getString(R.string.alert_Facebook_connect_failed));
			}
		});
		this.webView.loadUrl(url.toString());
	}

	public void registerSuccess() {
		// The caller can tell a completed connect from an ordinary close by this result code.
		setResult(STConstants.BACK_FROM_FACEBOOK_CONNECT_SUCCESS);
		finish();
	}

	/**
	 * The token is stored under a preference key ending in the member id, so each member keeps a
	 * separate token. The user id is written only when the lookup found one, so a preference
	 * stored earlier stays in place, while the delegate's copy becomes null.
	 */
	public void setToken(String facebookAccessToken, String facebookUserId) {
		if (myDelegate != null) {
			myDelegate.setFacebookAccessToken(facebookAccessToken);
			myDelegate.setFacebookUserId(facebookUserId);
		}
		STUtils.setStringPreference("ST_FACEBOOK_TOKEN_" + myDelegate.getMemberIdString(), facebookAccessToken, this);
		if (facebookUserId != null) {
			STUtils.setStringPreference("ST_FACEBOOK_USER_ID_" + myDelegate.getMemberIdString(), facebookUserId, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    MenuInflater inflater = getMenuInflater();
	    if (myDelegate.getCurrentTripId() != null) {
	    	inflater.inflate(R.menu.main_menu, menu);
	    } else {
	    	inflater.inflate(R.menu.notrip_menu, menu);
	    }
	    return true;
	}
	
	@Override
	public void closePage() {
		finish();
	}
	
	@Override
	public void closeApp() {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	
	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}
}
