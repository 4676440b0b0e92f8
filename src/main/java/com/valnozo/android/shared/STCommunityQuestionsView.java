/*
 * Shows the community questions web page for one question type and entity id in a WebView.
 * onCreate inflates the layout, reads the type and id from the launching intent, configures the
 * WebView and its progress callback, then applies the theme and loads a URL built from the same
 * query parameters the background getter uses, without its API selector. The inherited progress
 * bar is shown while the page loads and hidden once progress reaches 100. The close and back
 * methods finish the activity with result codes from STConstants for the screen that started it.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class STCommunityQuestionsView extends STScreen {
	
	private static final String TAG = STCommunityQuestionsView.class.getSimpleName();
	
	private STDelegate myDelegate;
	private WebView communityQuestionsWebView;
	
	private String communityQuestionsType;
	private long entityId;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stcommunityquestions);
		myDelegate = STDelegate.getInstance(getApplicationContext());
		// The order matters: setTheViews needs the type and id read by getTheData and the WebView
		// found by getTheViews.
		getTheData();
		getTheViews();
		setTheViews();
	}	
	
	private void getTheData(){
		Bundle bundle = this.getIntent().getExtras(); 
		// Extras are read under the literal keys cqt and reId, so the starting intent must use
		// those names; without extras the type stays null and the id stays 0.
		if (bundle != null) {
			communityQuestionsType = bundle.getString("cqt"); 
			entityId = bundle.getLong("reId");
		}		
	}
	
	private void getTheViews(){
		// progressBar is not declared in this class; it is a field inherited from STScreen.
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		communityQuestionsWebView = (WebView)findViewById(R.id.stCommunityQuestionsWebView);
		communityQuestionsWebView.getSettings().setBuiltInZoomControls(true);
		communityQuestionsWebView.getSettings().setLoadWithOverviewMode(true);
		communityQuestionsWebView.getSettings().setUseWideViewPort(false);
		communityQuestionsWebView.getSettings().setPluginsEnabled(true);
		communityQuestionsWebView.getSettings().setJavaScriptEnabled(true);
		communityQuestionsWebView.getSettings().setLoadsImagesAutomatically(true);
		communityQuestionsWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	
		// Progress runs from 0 to 100; any value under 100 shows the bar, and 100 hides it.
		communityQuestionsWebView.setWebChromeClient(new WebChromeClient(){
			  @Override
			  public void onProgressChanged(WebView view, int progress) {
		         if(progress>= 100){
		        	 progressBar.setIndeterminate(true);
		        	 progressBar.setVisibility(ProgressBar.INVISIBLE);
		         } else {
		        	 progressBar.setVisibility(ProgressBar.VISIBLE);
		         }
			  }
		});
	}
	
	private void setTheViews(){
		
		//table and background colors if known
		STTheme currentTheme = myDelegate.getCurrentTheme();
		// All theme calls share one try, so a missing view or failing theme value leaves the
		// layout's default colours without stopping the screen; with no theme the header image is
		// always shown.
		if (currentTheme != null) {
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor()); 
				ImageView stella = (ImageView)findViewById(R.id.header_IV);
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception e) {}
		} else {
			ImageView stella = (ImageView)findViewById(R.id.header_IV);
			stella.setVisibility(ImageView.VISIBLE);
		}
		
		StringBuffer urlBuffer = new StringBuffer();
		// WEB_DOMAIN is joined directly to a path that starts with a slash.
		urlBuffer.append(getString(R.string.WEB_DOMAIN));
		urlBuffer.append("/mp/app/community_questions.jsp");

		urlBuffer.append("?b=");
		urlBuffer.append(getString(R.string.brand)); 
		urlBuffer.append("&sb=");
		urlBuffer.append(getString(R.string.subbrand));
		urlBuffer.append("&v=");
		urlBuffer.append(getString(R.string.version));

		//need to add the language parameter...
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Only English and German are sent; for any other locale the lang parameter is omitted.
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("de")){
			urlBuffer.append("&lang=");
			urlBuffer.append(lang);
		}
		
		urlBuffer.append("&enme=");
		// On any encoding failure the key is kept with an empty value and the error is logged, so
		// the page still loads.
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
		
		if (myDelegate.getUuid() != null) {
			urlBuffer.append("&enuuid=");
			try{
				urlBuffer.append(URLEncoder.encode(STUtils.encrypt(myDelegate.getUuid()),"utf-8"));
			}catch (Exception e) {
				STUtils.error(TAG, "Error encoding enuuid: " + myDelegate.getUuid());
			}
		}
		
		//connection type (phone network, wifi) and network operator name
		STNetworkInfo stNetworkInfo = new STNetworkInfo(this);
		if (stNetworkInfo != null) {
			// If both mobile and WiFi report true, cx is appended twice.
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
			// With no extras the type is null, encoding throws, the exception is caught, and cqt
			// is sent empty while reId is sent as 0.
			urlBuffer.append(URLEncoder.encode(communityQuestionsType,"utf-8"));
		}catch (Exception e) {
			STUtils.error(TAG, "Error encoding communityQuestionsType: " + communityQuestionsType);
		}
		urlBuffer.append("&reId=");
		urlBuffer.append(entityId);
		
		Date myDate = new Date();		
		urlBuffer.append("&rand=");
		// The millisecond timestamp makes each URL unique so the WebView does not reuse a cached
		// page.
		urlBuffer.append(myDate.getTime());

		STUtils.debug(TAG, urlBuffer.toString());
		
		// loadUrl returns at once; the page loads asynchronously and drives the progress callback.
		communityQuestionsWebView.loadUrl(urlBuffer.toString());

		// Hiding the bar here runs before loading has advanced; the chrome client makes it visible
		// again on the first progress report under 100.
		progressBar.setIndeterminate(true);
    	progressBar.setVisibility(ProgressBar.INVISIBLE);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The trip menu is used only when the delegate reports an active trip and also holds a
		// trip id; otherwise the no-trip menu is inflated.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		// Returning true makes the inflated menu display.
		return true;		
	}
	
	@Override
	public void closePage() {
		finish();
	}
	
	@Override
	public void closeApp() {
		// The CLOSE_APP result code, with an empty intent, is passed to the launching activity's
		// onActivityResult before this screen closes.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	
	@Override
	public void backToStart() {
		// BACK_TO_START tells the launching activity to return to its start screen after this one
		// finishes.
		setResult(STConstants.BACK_TO_START);
		finish();
	}

	@Override
	public void backToStartOpenLogIn() {
		// Like backToStart, but with the code that also asks for the log-in screen.
		setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
		finish();
	}
	
}
