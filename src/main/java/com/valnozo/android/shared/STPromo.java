/*
 * Shows one promotion, read as JSON from the shared STDelegate, in a WebView, and sets up an
 * action button that matches the promotion's "pAccept" kind. onCreate wires the views and the
 * progress bar, then setItUp reads the promo data, picks the mode and either loads a remote page
 * or builds an HTML page itself. onRestart runs setItUp again, so theme or promo changes show
 * after returning to this screen. The button either opens the dialer or starts an STSMSRequest
 * thread, whose result comes back through smsHandler on the main thread.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class STPromo extends STScreen
{
	private static final String TAG = "STPromo";

	private Button actionButton;
	private WebView webView;
	private STDelegate myDelegate;
	private long pId;
	private int mode; // 0 - barcode, 1 - phone, 2 - request SMS, 3 - display URL
	private String mobileNumber;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		
		setContentView(R.layout.stpromo);
		webView = (WebView) findViewById(R.id.stPromoWebView);
		// JavaScript is enabled for every page this WebView loads, both remote promo URLs and the
		// generated HTML.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// progressBar is the field inherited from STScreen; it stays indeterminate and visible
		// until the WebView reports that loading is complete.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		// Hides the spinner once a load reaches 100 percent and shows it again for any lower
		// value, so it follows each load in this WebView.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		progressBar.setProgress(0);

		actionButton = (Button) findViewById(R.id.stPromoButton);
		// setItUp writes to actionButton and webView, so it runs only after both are assigned.
		setItUp();
	}
	
	/**
	 * Rebuilds the page before the restart completes, so a theme or promo changed on another
	 * screen is shown.
	 */
	public void onRestart() {
		setItUp();
		super.onRestart();
	}

	/**
	 * Applies the theme, then branches on pAccept: BARCODE and the two click kinds build an HTML
	 * page locally, and DIRECT_TO_URL loads a remote page. A pAccept outside these four leaves
	 * mode as it was, which is 0 on first setup, so the barcode part of the HTML builder runs and
	 * the button's visibility is left as it was.
	 */
	public void setItUp() {
		//---- set up graphics theme
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			// Theme errors, such as a view missing from the layout, are swallowed, so the promo
			// still renders with the layout's colours.
			try {
				TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {}
		} else {
			// Without a current theme, the header image is forced visible.
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);			
		}
		
		// The screen width read here decides which promo image size is requested below.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		JSONObject promoData = myDelegate.getPromoJSON();
		
		try {
			STUtils.debug(TAG, promoData.toString(4));
		} catch (JSONException e) {
			// do nothing
		}
		// -1 is the fallback passed in for a missing id; whatever value results is later sent in
		// SMS requests and URL parameters.
		pId = STUtils.getLongFromJSON(promoData, "id", -1L);
		String pAccept = STUtils.getStringFromJSON(promoData, "pAccept", "");
		if (pAccept.equals("BARCODE")) {
			mode = 0;
			actionButton.setVisibility(View.GONE);
		} else if (pAccept.equals("CLICK_TO_CALL")) {
			mode = 1;
			mobileNumber = STUtils.getStringFromJSON(promoData, "pPhone", "");
			actionButton.setText(getString(R.string.button_Click_to_call_us));
			actionButton.setVisibility(View.VISIBLE);
		} else if (pAccept.equals("CLICK_TO_SEND_SMS")) {
			mode = 2;
			actionButton.setText(getString(R.string.button_Receive_offer_by_SMS));
			actionButton.setVisibility(View.VISIBLE);
		} else if (pAccept.equals("DIRECT_TO_URL")) {
			mode = 3;
			actionButton.setVisibility(View.GONE);
			String pDUrl = STUtils.getStringFromJSON(promoData, "pDUrl", null);
			boolean isInternal = false;
			// When pDUrl is missing, nothing is loaded in mode 3 and the WebView stays empty.
			if (pDUrl != null) {
				// A URL that does not start with "http" is taken as a path on WEB_DOMAIN and
				// marked internal; for example "/p/offer.html" becomes WEB_DOMAIN +
				// "/p/offer.html?t=<trip>&m=<member>&promoId=<pId>".
				if (pDUrl.indexOf("http") != 0) {
					pDUrl = getString(R.string.WEB_DOMAIN) + pDUrl;
					isInternal = true; // url entered is on our own server
				}
				if (isInternal) { // add in tripId etc
					// The separator is "&" when a query already exists, so "/p?x=1" becomes
					// "/p?x=1&t=...".
					if (pDUrl.indexOf("?") == -1) {
						pDUrl += "?";
					} else {
						pDUrl += "&";
					}
					pDUrl += "t=";
					pDUrl += myDelegate.getCurrentTripId();
					pDUrl += "&m=";
					pDUrl += myDelegate.getMemberIdString();
					pDUrl += "&promoId=";
					pDUrl += pId;
					
				}
				STUtils.debug(TAG, pDUrl);
				webView.loadUrl(pDUrl);
			}
		}
		// Only modes 0 to 2 get a locally built page, and it opens with the CSS text of the
		// current theme.
		if (mode < 3) {
			StringBuffer sb = new StringBuffer();
			if (currentTheme != null) {
				sb.append(currentTheme.getCSS());
			} else {
				// Falls back to the delegate's default theme CSS when no current theme is set.
				STTheme defaultTheme = myDelegate.getDefaultTheme();
				sb.append(defaultTheme.getCSS());					
			}
			sb.append("<div class=\"inner\">");
			
			String imgURL;
			// Screens wider than 300 pixels get pImage300 and all others get pImage216; for
			// example 480 px picks pImage300 and 240 px picks pImage216. Only the chosen key is
			// read, so if it is missing there is no image even when the other key exists.
			if (metrics.widthPixels > 300) {
				imgURL = STUtils.getStringFromJSON(promoData, "pImage300", null);
			} else {
				imgURL = STUtils.getStringFromJSON(promoData, "pImage216", null);
			}
			if (imgURL != null) {
				// Relative image paths get the WEB_DOMAIN prefix, as pDUrl does, and the URL is
				// HTML-encoded because it goes inside the src attribute.
				if (imgURL.indexOf("http") != 0) {
					imgURL = getString(R.string.WEB_DOMAIN) + imgURL;
				}
				sb.append("<div style=\"padding:10px 0 10px 0; text-align:center\"><img src=\"");
				sb.append(TextUtils.htmlEncode(imgURL));
				sb.append("\"/></div>");
			}

			String pPage2 = STUtils.getStringFromJSON(promoData, "pPage2", null);
			if (pPage2 != null) {
				sb.append("<div style=\"padding:10px 0 10px 0\">");
				// pPage2 is inserted as markup without encoding, so it can carry formatted promo
				// text.
				sb.append(pPage2);
				sb.append("</div>");	
			}
			if (mode == 0) {
				String pBarcodeType = STUtils.getStringFromJSON(promoData, "pBarcodeType", null);
				String pBarcode = STUtils.getStringFromJSON(promoData, "pBarcode", null);
				// The barcode image comes from WEB_DOMAIN's barcode endpoint and appears only when
				// both the type and the data are present.
				if ((pBarcodeType != null) && (pBarcode != null)) {
					sb.append("<div style=\"text-align:center\"><img src=\"");
					sb.append(getString(R.string.WEB_DOMAIN));
					sb.append("/barcode/barcode?headless=true&type=");
					sb.append(TextUtils.htmlEncode(pBarcodeType));
					sb.append("&data=");
					sb.append(TextUtils.htmlEncode(pBarcode));
					sb.append("\"/></div>");	
				}
			} else if (mode == 1) {
				// Click listeners are attached only in modes 1 and 2; in modes 0 and 3 the button
				// is hidden and gets no listener.
				actionButton.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						dialPhone();					
					}
				});					
			} else if (mode == 2) {
				actionButton.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						requestSMS();					
					}
				});					
			}
			sb.append("</div></body></html>");

			// With a null base URL, relative links in the generated HTML do not resolve against
			// WEB_DOMAIN, which is why the image URLs above are made absolute.
			webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
		}
	}

	/**
	 * Receives STSMSRequest results on the thread that created this Activity. A what of 1 carries
	 * the server's acknowledgement text under "ackText", 2 and 3 mean no response or a response
	 * without pAckText, and 4 means offline mode; the spinner is hidden for every code.
	 */
	private Handler smsHandler = new Handler() 
	{

		public void handleMessage(Message msg) {

			progressBar.setVisibility(View.INVISIBLE);
			if (msg.what == 1) { // promo request successful
				String ackText = msg.getData().getString("ackText");
				STUtils.displayMessage(STPromo.this, getString(R.string.title_Promo), ackText);
			} else if ((msg.what == 2) || (msg.what == 3)) { 
				STUtils.displayCantConnectMessage(STPromo.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STPromo.this);
			}
		}
	};

	/**
	 * Shows the spinner and starts a new background thread for the current pId on every click.
	 */
	public void requestSMS() {
		progressBar.setVisibility(View.VISIBLE);

		STSMSRequest smsRequest = new STSMSRequest(this, smsHandler, getApplicationContext(), pId);
		smsRequest.start();
	}

	/**
	 * ACTION_DIAL only fills in the dialer and places no call; an empty pPhone gives just "tel:".
	 */
	public void dialPhone() {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + mobileNumber));
		startActivity(callIntent); 
	}

	/**
	 * The trip menu is used only when the delegate reports a trip and a non-null trip id; item
	 * clicks are handled by STScreen.onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		if ((myDelegate.isInTrip()) && 
		    (myDelegate.getCurrentTripId() != null)) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	public void closePage() {
		finish();
	}	
	
	public void closeApp() {
		this.setResult(STConstants.CLOSE_APP, new Intent());
		this.finish();
	}

	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		this.finish();
	}		
}
