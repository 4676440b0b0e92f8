/*
 * Shows an incoming notification as a non-cancelable dialog on top of an activity that sets no
 * content view of its own. onCreate first reads the shared delegate, its theme and the intent
 * extras, then getTheViews builds the dialog from them. The dialog holds a WebView whose HTML
 * comes from populateWebView, an optional promo block drawn from JSON that doShowPromo stores on
 * the delegate, and an optional community question row. It is shown only when at least one of
 * those parts has something to display, and the extras are cleared once it is built. The open,
 * dismiss and settings buttons start another screen and finish this activity, while the promo and
 * question rows start a screen and leave the dialog in place.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class STNotificationView extends Activity {
	
	private STDelegate myDelegate;
	private STTheme currentTheme;
	private Bundle passedBundle;
	private WebView notificationsContent;
	private TableLayout promoLayout;
	private ImageView promoIcon;
	private TextView promoTitle;
	private TextView promoStandout;
	private TextView promoDetail;
	private TableLayout cqLayout;
	private TextView cqDetail;
	private ImageView settings;
	private ImageView fbshare;
	private Button open;
	private Button dismiss;
	private Dialog dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTheData();
	    getTheViews();
	}
	
	private void getTheData() {
		// getTheViews depends on all three values, so this must run first; passedBundle is null
		// when the intent carries no extras.
		myDelegate = STDelegate.getInstance(getApplicationContext());
		currentTheme = myDelegate.getCurrentTheme();
		passedBundle = this.getIntent().getExtras();
	}
	
	private void getTheViews() {
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.st_notification_dialog);
		// Not cancelable, so the back key does not close the dialog; the open, dismiss and
		// settings buttons are the ways out.
		dialog.setCancelable(false);
		boolean showTheWebView = false;
		// An empty result hides the WebView. Any other result, even theme CSS with only a header,
		// shows it.
		String webViewContent = populateWebView();
		
		notificationsContent = (WebView) dialog.findViewById(R.id.webView_notifications_content);
		if (webViewContent != null && !webViewContent.equals("")) {
			showTheWebView = true;
			notificationsContent.setVisibility(View.VISIBLE);
			notificationsContent.getSettings().setBuiltInZoomControls(true);
			notificationsContent.getSettings().setLoadWithOverviewMode(true);
			notificationsContent.getSettings().setUseWideViewPort(false);
			notificationsContent.getSettings().setPluginsEnabled(true);
			notificationsContent.getSettings().setJavaScriptEnabled(true);
			notificationsContent.getSettings().setLoadsImagesAutomatically(true);
			notificationsContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			notificationsContent.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {

				}
			});
			if (currentTheme != null) {
				notificationsContent.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			}
			notificationsContent.loadDataWithBaseURL("fake://not/needed",
    				webViewContent, "text/html", "utf-8", "");
		}
		else {
			notificationsContent.setVisibility(View.GONE);
		}
		       
        open = (Button)dialog.findViewById(R.id.button_Open_Streamthru);
        open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleOpenButtonClick();
			}
        });
        
        dismiss = (Button)dialog.findViewById(R.id.button_Dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleDismissButtonClick();
			}
        });
        
        settings = (ImageView)dialog.findViewById(R.id.ib_settings);
        settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSettingsButtonClick();
			}
        });
        
        fbshare = (ImageView)dialog.findViewById(R.id.ib_fbshare);
        fbshare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleFbshareButtonClick();
			}
        });
        
        // doShowPromo is called again here so the promo JSON is stored on the delegate before
        // getPromoJSON reads it below.
        boolean showThePromo = doShowPromo();
        // Any exception during promo setup, such as a missing view, is swallowed and leaves the
        // rest of the promo block as it was; the dialog is still built.
        try {
    	promoLayout = (TableLayout) dialog.findViewById(R.id.promoTable);
        if (showThePromo) {
        	promoLayout.setVisibility(View.VISIBLE);
        	promoLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	handleViewPromoButtonClick();
				}
	        });
        	promoIcon = (ImageView) dialog.findViewById(R.id.iconView);
        	promoTitle = (TextView) dialog.findViewById(R.id.titleText);
        	promoStandout = (TextView) dialog.findViewById(R.id.standoutText);
        	promoDetail = (TextView) dialog.findViewById(R.id.detailText);
        	
        	JSONObject jObject = myDelegate.getPromoJSON();
        	// Missing keys default to empty strings, so an absent field shows as blank text and an
        	// absent icon name yields just the prefix path.
        	String pTag = STUtils.getStringFromJSON(jObject, "pTag", "");
        	String pTag2 = STUtils.getStringFromJSON(jObject, "pTag2", "");
        	String pTag3 = STUtils.getStringFromJSON(jObject, "pTag3", "");
        	String pIcon = STUtils.getStringFromJSON(jObject, "pIcon", "");
        	
        	StringBuffer fullImageURL = new StringBuffer();
        	// A relative icon name gets the web domain and service path prefix, for example
        	// "a.png" becomes WEB_DOMAIN + "/stream-service-member/a.png".
        	if (!pIcon.startsWith("http")) {
        		fullImageURL.append(getString(R.string.WEB_DOMAIN));
        		fullImageURL.append("/stream-service-member/");
        	}
        	fullImageURL.append(pIcon);
        	
        	// The icon is a web address, so it is fetched off the UI thread. A failure to load it
        	// leaves the icon empty; the promo text is still set.
        	final String iconURL = fullImageURL.toString();
        	new Thread() {
        		@Override
        		public void run() {
        			final Bitmap bm = STUtils.getRemoteImage(iconURL, 4000L);
        			runOnUiThread(new Runnable() {
        				public void run() {
        					promoIcon.setImageBitmap(bm);
        				}
        			});
        		}
        	}.start();
        	promoTitle.setText(pTag);
        	promoStandout.setText(pTag2);
        	promoDetail.setText(pTag3);
        	
        }
        else {
        	promoLayout.setVisibility(View.GONE);
        }
        }
        catch (Exception e) {
        	
        }
        
        boolean showTheCommunityQuestion = doShowTheCommunityQuestion();
        // The question row is wrapped the same way: a failure here silently skips it without
        // stopping the dialog.
        try {
        if (showTheCommunityQuestion) {
        	cqLayout = (TableLayout) dialog.findViewById(R.id.cqTable);
        	cqLayout.setVisibility(View.VISIBLE);
        	if (passedBundle != null && passedBundle.getInt("passedMessage") == STConstants.PASS_MESSAGE) {
				String notification = passedBundle.getString("passedNotification");
				// Bundle getters return 0 or null for absent keys. The id and type are held in
				// final locals, so the click handler still has them after the extras are cleared
				// below.
				final long cqId = passedBundle.getLong("passedCqID");
				final String cqType = passedBundle.getString("passedCqType");
		        	cqDetail = (TextView) dialog.findViewById(R.id.cqText);
		        	cqDetail.setText(notification);
		        	cqDetail.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				        	handleViewCommunityQuestionClick(cqId,cqType);
						}
			        });
        	}	
        }
        else {
        	cqLayout = (TableLayout) dialog.findViewById(R.id.cqTable);
        	cqLayout.setVisibility(View.GONE);
        }
        }
        catch (Exception e) {
        	
        }
        
               
		// With all three parts empty, the dialog is never shown and this method does not finish
		// the activity.
		if (showTheWebView || showThePromo || showTheCommunityQuestion) {
			dialog.show();
		}
		
		if (passedBundle != null) {
			// Clearing happens after every read from the extras, including those inside
			// populateWebView and doShowPromo.
			passedBundle.clear();
		}
	}
	
	/**
	 * Builds the WebView HTML from the extras and returns an empty string when there are none.
	 * With a passedMessage other than PASS_MESSAGE, it returns only the CSS, the title and an
	 * opened inner div. A community notification gets the same header without its text, which goes
	 * to the question row instead. A promo returns empty when promo JSON is present, so the promo
	 * block replaces the WebView; otherwise it gets the full title, image and text, as does every
	 * other type.
	 */
	private String populateWebView() {
		StringBuffer sb = new StringBuffer();
    	
    	if (passedBundle != null) {
    		if (passedBundle.getInt("passedMessage") == STConstants.PASS_MESSAGE) {
    			
    			String notification = passedBundle.getString("passedNotification");
    			if (notification != null) {
    				// Escaping makes characters such as < and & show literally instead of being
    				// read as markup.
    				notification = TextUtils.htmlEncode(notification);
    			}
    			String notificationType = passedBundle.getString("passedNotificationType");
    			// Title and image are computed for every type, though the community branch does
    			// not use them.
    			String notificationTitle = getNotificationTitle(notificationType);
    			String notificationImage = getNotificationImage(notificationType);
    			
    			if ("community".equals(notificationType)) {
    				
    				if (currentTheme != null) {
    					sb.append(currentTheme.getCSS());
    				}
    				else {
    					sb.append(myDelegate.getDefaultTheme().getCSS());
    				}
    				sb.append("<div class=\"title\">");
					sb.append(getString(R.string.title_Streamthru_notification));
					sb.append("</div>");
					sb.append("<div class=\"inner\">");
    			}
    			else if ("promo".equals(notificationType)) {
    				 boolean showThePromo = doShowPromo();
    				 if (!showThePromo) {
    					 if (currentTheme != null) {
	    						sb.append(currentTheme.getCSS());
	    					}
	    					else {
	    						sb.append(myDelegate.getDefaultTheme().getCSS());
	    					}
	    					sb.append("<div class=\"title\">");
							sb.append(getString(R.string.title_Streamthru_notification));
							sb.append("</div>");
							sb.append("<div class=\"inner\">");
							
							sb.append("<div class=\"dialogtitle\">");
							sb.append(notificationTitle);
							sb.append("</div>");
							
	        	    		if (notificationImage == null) {
	        	    			sb.append("<div class=\"dialogsection\"><b>");
	        	    			sb.append(notification);
	        	    			sb.append("</b></div>");
	        	    		}
	        	    		else {
	        	    			sb.append("<div><table><tr>");
	        	    			sb.append("<td>");
	        	    			sb.append("<img src=\"").append(notificationImage).append("\">");
	        	    			sb.append("</td>");
	        	    			sb.append("<td>");
	        	    			sb.append(notification);
	        	    			sb.append("</td>");
	        	    			sb.append("</tr></table></div>");
	        	    			
	        	    		}

	    	    			sb.append("</div>");
	    	    			sb.append("</body></html>");
    	    		}
    			}
    			else {
    				if (currentTheme != null) {
						sb.append(currentTheme.getCSS());
					}
					else {
						sb.append(myDelegate.getDefaultTheme().getCSS());
					}
					sb.append("<div class=\"title\">");
					sb.append(getString(R.string.title_Streamthru_notification));
					sb.append("</div>");
					sb.append("<div class=\"inner\">");
					
					sb.append("<div class=\"dialogtitle\">");
					sb.append(notificationTitle);
					sb.append("</div>");
            		if (notificationImage == null) {
            			sb.append("<div class=\"dialogsection\"><b>");
            			sb.append(notification);
            			sb.append("</b></div>");
            		}
            		else {
            			sb.append("<div><table><tr>");
            			sb.append("<td>");
            			sb.append("<img src=\"").append(notificationImage).append("\">");
            			sb.append("</td>");
            			sb.append("<td>");
            			sb.append(notification);
            			sb.append("</td>");
            			sb.append("</tr></table></div>");
            			
            		}

	    			sb.append("</div>");
	    			sb.append("</body></html>");
    			}		
    		}
    		else {
    			if (currentTheme != null) {
					sb.append(currentTheme.getCSS());
				}
				else {
					sb.append(myDelegate.getDefaultTheme().getCSS());
				}
				sb.append("<div class=\"title\">");
				sb.append(getString(R.string.title_Streamthru_notification));
				sb.append("</div>");
				sb.append("<div class=\"inner\">");
    		}
    	}
		return sb.toString();
	}
	
	private boolean doShowPromo() {
		boolean showPromo = false;
   	    try {
   	    	// A missing passedMessage reads as 0 and a missing promojo key gives null; either way
   	    	// the result is false.
   	    	if (passedBundle != null && passedBundle.getInt("passedMessage") == STConstants.PASS_MESSAGE) {
				String promojo = passedBundle.getString("promojo");
				if (promojo != null) {
					// Parsing also stores the object on the delegate as a side effect. Malformed
					// JSON throws, is caught, and returns false without storing anything.
					JSONObject jObject = new JSONObject(promojo);
					myDelegate.setPromoJSON(jObject);
					showPromo = true;
				}
   	    	}
   	    }
   	    catch (Exception e) {
  	    	
   	    }
        
		return showPromo;
	}
	
	private boolean doShowTheCommunityQuestion() {
		boolean showCommunityQuestion = false;
		// The feature is switched on by a string resource that must equal "true" exactly. The
		// notification must also be PASS_MESSAGE and of type community.
		if (getString(R.string.showCommunityQuestions).equals("true")) {
			if (passedBundle != null && passedBundle.getInt("passedMessage") == STConstants.PASS_MESSAGE && "community".equals(passedBundle.getString("passedNotificationType"))) {
				showCommunityQuestion = true;
			}
		}
		return showCommunityQuestion;
	}
	
	private void handleOpenButtonClick() {
		Intent startIntent = new Intent(this, STStart.class);     
		startActivityForResult(startIntent,201);
		// The dialog is dismissed before finish, so its window is not left attached to a finishing
		// activity.
		dialog.dismiss();
		finish();
	}
	
	private void handleDismissButtonClick() {
		dialog.dismiss();
		finish();
	}
	
	private void handleSettingsButtonClick() {
		Bundle bundle = new Bundle();
		bundle.putString("gotoscreen","STSettings");
	    Intent startIntent = new Intent(this, STSplash.class);
	    startIntent.putExtras(bundle);
		startActivityForResult(startIntent,201);
		dialog.dismiss();
		finish();
	}
	
	private void handleFbshareButtonClick() {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
 
		// Subject and body are fixed strings; the chooser lets the user pick any app that accepts
		// plain text.
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I am using StreamThru for Android");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://www.travelapp.example");
 
		startActivity(Intent.createChooser(intent, getString(R.string.text_Share_on_Facebook)));
	}
	
	private void handleViewPromoButtonClick() {
		Intent startIntent = new Intent(this, STPromo.class);     
		// This activity is not finished, so the dialog is still there when the promo screen
		// returns.
		startActivityForResult(startIntent,201);
	}
	
	private void handleViewCommunityQuestionClick(long id, String type) {
		Bundle bundle = new Bundle();
		bundle.putLong("reId", id);
		bundle.putString("cqt", type);
		Intent cqi = new Intent(this, STCommunityQuestionsView.class);
		cqi.putExtras(bundle);
		// As with the promo row, neither the dialog nor the activity is closed, so returning lands
		// back on the dialog.
		startActivityForResult(cqi,201);
	}
	
	private String getNotificationTitle(String notificationType) {
		// Returns an empty title for null or any type other than daily, flight and promo, which
		// includes community.
		String notificationTitle = "";
         		if (notificationType != null) {
         			if (notificationType.equals("daily")) {
         				notificationTitle = getString(R.string.title_Notification_itinerary);
         			}
         			else if (notificationType.equals("flight")) {
         				notificationTitle = getString(R.string.title_Notification_flight);
         			}
         			else if (notificationType.equals("promo")) {
         				notificationTitle = getString(R.string.title_Promo);
         			}		
         		}
         	
        return notificationTitle;
   }
	
	private String getNotificationImage(String notificationType) {
		// Builds an absolute icon address from the web domain, a fixed image path and a file
		// picked by type: daily gives the itinerary icon, flight the plane icon, and null or any
		// other type the default icon.
		StringBuffer notificationImage = new StringBuffer();
		notificationImage.append(getString(R.string.WEB_DOMAIN));
		notificationImage.append("/stream-service-member/images/streamthru/");
		if (notificationType != null) {
			if (notificationType.equals("daily")) {
      				notificationImage.append("st_icon_itinerary.png");
      			}
      			else if (notificationType.equals("flight")) {
      				notificationImage.append("st_icon_plane.png");
      			}
      			else {
      				notificationImage.append("st_icon_stella.png");
      			}
		}
		else {
  				notificationImage.append("st_icon_stella.png");	
		}
        	
        return notificationImage.toString();
   }
}
