/*
 * Shown after a successful sign-up: builds an HTML page from the default theme's CSS and string
 * resources, shows it in a WebView and offers a button that starts the add-trip flow. Unless the
 * delegate reports offline mode, the button resets the delegate's add-flight state before opening
 * STAddTrip1.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class STSignup2 extends STScreen {
  
  private STDelegate myDelegate;
  private WebView webView;
  private Button addTripButton;
    
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    myDelegate = STDelegate.getInstance(getApplicationContext());
    setContentView(R.layout.stsignup2);
    // theme and defaultTheme both come from getDefaultTheme; the CSS is read from defaultTheme and
    // the text colour from theme.
    STTheme theme = myDelegate.getDefaultTheme();
    webView = (WebView)findViewById(R.id.stSignup2WebView);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    progressBar = (ProgressBar)findViewById(R.id.stProgress);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(ProgressBar.INVISIBLE);
    // The page starts with the theme CSS, then two paragraphs, a three-item list and a closing
    // paragraph, each styled inline with the theme's screen-text colour.
    StringBuffer sb = new StringBuffer();
    STTheme defaultTheme = myDelegate.getDefaultTheme();
    sb.append(defaultTheme.getCSS());
    sb.append("<div class='inner'>");
    sb.append("<p style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2a));
    sb.append("</p>");
    sb.append("<p style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2b));
    sb.append("</p>");
    sb.append("<ul>");
    sb.append("<li style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2_list1));
    sb.append("</li>");
    sb.append("<li style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2_list2));
    sb.append("</li>");
    sb.append("<li style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2_list3));
    sb.append("</li>");
    sb.append("<p style=\"font-family:helvetica; font-size:12pt;color:");
    sb.append(theme.getHex_screenTextColor());
    sb.append(";\">");
    sb.append(getString(R.string.html_Sign_up_2c));
    sb.append("</p>");
    sb.append("</div></body></html>");
    // A null base URL means the page can use no relative links; the "utf-8" encoding lets
    // non-ASCII resource text display correctly.
    webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    addTripButton = (Button)findViewById(R.id.stSignup2Button);
    addTripButton.setOnClickListener(new ButtonHandler());
  }
  
  /**
   * In offline mode only a message is shown. Otherwise the add-flight counter is set to 0 and the
   * list replaced with an empty one, so STAddTrip1 starts without flights from an earlier attempt.
   */
  private void handleButtonClick() {
    if (myDelegate.isWorkOffline()) {
      STUtils.displayOfflineMessage(this);
    } else {
      myDelegate.setCurrentAddFlight(0);
      myDelegate.setAddFlightsList(new ArrayList<>());
      Intent intent = new Intent(this, STAddTrip1.class);
      startActivityForResult(intent, 201);
    }
    
  }

  private class ButtonHandler implements View.OnClickListener {
    public void onClick(View v) {
      handleButtonClick();      
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Same menu choice as the sign-up form: main_menu only with a trip in progress and a non-null
    // trip id.
    if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)) {
      inflater.inflate(R.menu.main_menu, menu);
    } else {
      inflater.inflate(R.menu.notrip_menu, menu);
    }
    return true;
  }
}
