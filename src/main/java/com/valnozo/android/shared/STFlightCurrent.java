/*
 * Shows the current flight of the selected trip as an HTML page in a WebView. The page is built
 * from the flight JSON and theme held by the shared STDelegate. onCreate binds the views and calls
 * setTheViews, which rebuilds the whole page each time it runs. refresh and the alternate-flights
 * button each start a background getter that reports back through its own Handler. homeHandler
 * rebuilds the page after a successful refresh and sets the flag that adds a "Refreshed"
 * timestamp. The other handler opens STAlternateFlights, falling back to saved data when the fetch
 * fails or the app works offline.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the current flight; closePage, closeApp and backToStart end it, and the last two pass
 * result codes back to the calling activity.
 */
public class STFlightCurrent extends STScreen {

    private static final String TAG = "STFlightCurrent";
    /**
     * Shared singleton that supplies the theme, the flight JSON, the current trip id, the offline
     * flag and the user's email.
     */
    private STDelegate myDelegate;
    
    private LinearLayout mainView;
    private Button refreshButton;
    private Button alternateFlightsButton;
    private WebView webView;
    /**
     * False after onCreate and set true only when homeHandler gets a successful refresh result;
     * while true, setTheViews adds the refreshed timestamp. Nothing in this class sets it back to
     * false.
     */
    private boolean refreshed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The delegate must be obtained before setTheViews runs at the end of onCreate, because
        // that method reads the theme and the flight data from it.
        myDelegate = STDelegate.getInstance(getApplicationContext());
        setContentView(R.layout.stflightcurrent);
        
        this.webView = (WebView) this.findViewById(R.id.stFlightCurrent_WV);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
         mainView = (LinearLayout) findViewById(R.id.mainView);
        
        // Made visible while a background fetch runs; both handlers and every rebuild hide it
        // again.
        this.progressBar = (ProgressBar) findViewById(R.id.stProgress);
        
        this.alternateFlightsButton = (Button) findViewById(R.id.stFlightCurrent_B_AlternateFlights);
        
        this.refreshButton = (Button) findViewById(R.id.stRefresh);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        
        // All view fields above must be assigned before this call, because setTheViews uses
        // webView, mainView, progressBar and alternateFlightsButton directly.
        refreshed =false;
        setTheViews();
    }
    
    @Override
    public void onRestart() {
        // Rebuilds the page when the activity comes back to the front, for example after returning
        // from STAlternateFlights, so it reflects the delegate's current theme and flight data.
        setTheViews();
        super.onRestart();
    }
    
    /**
     * Builds the full page in a fixed order: theme CSS, title, route, departure, optional check-in
     * link, arrival, seat and booking reference, extra info items and the optional refreshed
     * stamp. It then loads the page into the WebView. A field missing from the JSON only drops its
     * own element.
     */
    private void setTheViews() {
        STTheme currentTheme = myDelegate.getCurrentTheme();
        
        StringBuffer sb = new StringBuffer();
        
        // With a theme, its colours go on the WebView and layouts and its CSS starts the page.
        // Without one, the default theme's CSS is used, the header image is forced visible and no
        // background colours are changed.
        if (currentTheme != null) {
            
            webView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
            mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
            
            sb.append(currentTheme.getCSS());
            
            // Any exception here skips the rest of the top bar, header image and outer view
            // styling, but page building continues.
            try {
                TableLayout topBar = (TableLayout) findViewById(R.id.stTopBar);
                topBar.setBackgroundColor(currentTheme.getNavBarColor());
                
                ImageView stella = (ImageView) findViewById(R.id.header_IV);
                stella.setVisibility(currentTheme.getStellaVisibility());
                
                LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
                wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
                
            } catch (Exception e) {
            }
            
        } else {
            sb.append(myDelegate.getDefaultTheme().getCSS());
            
            ImageView stella = (ImageView) findViewById(R.id.header_IV);
            stella.setVisibility(View.VISIBLE);
        }
        
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        
        // When this is null, every flight field below stays null and the page keeps only its fixed
        // section wrappers.
        JSONObject flightData = myDelegate.getCurrentFlightJSON();
        
        String serviceNo = null;
        String estimatedDep = null;
        String estimatedDepDate = null;
        String from = null;
        String to = null;
        String depDate = null;
        String depTerminalName = null;
        String departureGate = null;
        String scheduledDeparture = null;
        String status = null;
        String shortStatus = null;
        String seat = null;
        String bookingRef = null;
        JSONArray flightInfoArray = null;
        
        if (flightData != null) {
            
            serviceNo = STUtils.getStringFromJSON(flightData, "serviceNo", null);
            estimatedDep = STUtils.getStringFromJSON(flightData, "estimatedDep", null);
            estimatedDepDate = STUtils.getStringFromJSON(flightData, "estimatedDepDateUni", null);
            from = STUtils.getStringFromJSON(flightData, "from", null);
            to = STUtils.getStringFromJSON(flightData, "to", null);
            depDate = STUtils.getStringFromJSON(flightData, "depDateUni", null);
            
            depTerminalName = STUtils.getStringFromJSON(flightData, "departureTerminalName", null);
            departureGate = STUtils.getStringFromJSON(flightData, "departureGate", null);
            scheduledDeparture = STUtils.getStringFromJSON(flightData, "scheduledDeparture", null);
            
            status = STUtils.getStringFromJSON(flightData, "status", null);
            shortStatus = STUtils.getStringFromJSON(flightData, "shortStatus", null);
            
            seat = STUtils.getStringFromJSON(flightData, "seat", null);
            bookingRef = STUtils.getStringFromJSON(flightData, "bookingRef", null);
            
            flightInfoArray = STUtils.getArrayFromJSON(flightData, "flightInfoArray");
            
        }
        
        // An empty or missing status falls back to shortStatus. For example, status "" with
        // shortStatus "Delayed" makes status "Delayed".
        if ((status == null || status.length() == 0) && shortStatus != null) {
            status = shortStatus;
        }
        
        // check to show the alternate flights button
        
        boolean hideAltFlights = true;
        
        // shortStatus decides on its own when present; status is consulted only when shortStatus
        // is null. The match is a case-insensitive substring test, so "Flight DELAYED" shows the
        // button. With shortStatus "On time" and status "Cancelled" the button stays hidden.
        if (shortStatus != null) {
                if (shortStatus.toLowerCase().indexOf("delayed") > -1 || shortStatus.toLowerCase().indexOf("cancelled") > -1) {
                    hideAltFlights = false;
                }
        } else {
            if (status != null) {
                if (status.toLowerCase().indexOf("delayed") > -1 || status.toLowerCase().indexOf("cancelled") > -1) {
                    hideAltFlights = false;
                }
            }
        }
        
        if (!hideAltFlights) {
            
            this.alternateFlightsButton.setVisibility(View.VISIBLE);
            
            // The listener is set again on every rebuild that shows the button, replacing the
            // previous one.
            this.alternateFlightsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAlternateFlightsButtonClicked();
                }
            });
            
        } else {
            this.alternateFlightsButton.setVisibility(View.GONE);
        }
        
        // The colour is HTML-encoded before it is compared with "#00ff00" and "#ff0000"; plain hex
        // colour strings contain no characters that encoding changes.
        String statusColor = htmlText(STUtils.getStringFromJSON(flightData, "statusColor", null));
        String message = STUtils.getStringFromJSON(flightData, "message", null);
        String extendedStatus = STUtils.getStringFromJSON(flightData, "extendedStatus", null);
        
        // title
        
        if (serviceNo != null) {
            sb.append("<div class=\"title\">");
            sb.append(htmlText(serviceNo));
            sb.append("</div>");
        }
        
        // This wrapper stays open through every section and is closed by the final append before
        // the page is loaded.
        sb.append("<div class='inner'>");
        
        // flight path
        
        sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
        
        sb.append("<div style=\"font-weight:bold;font-size:14pt\">");
        
        if (from != null) {
            sb.append(htmlText(from));
        }
        
        // The arrow appears only when a destination exists, so a flight with only "from" shows
        // just that name.
        if (to != null) {
            sb.append(" &rarr;  ");
            sb.append(htmlText(to));
        } 
        
        sb.append("</div>");

        if (depDate != null) {
            sb.append("<div>");
            sb.append(htmlText(depDate));
            sb.append("</div>");
        }
        
        sb.append("</div>");
        
        // departs
        
        sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
        
        // Terminal and Gate header cells are added only when those values exist, so the headers
        // line up with the value cells added in the second row.
        sb.append("<table><tr><td>");
        sb.append(getString(R.string.subtitle_Departs));
        sb.append("</td>");
        
        if (depTerminalName != null) {
            sb.append("<td>");
            sb.append(getString(R.string.subtitle_Terminal));
            sb.append("</td>");
        }
        
        if (departureGate != null) {
            sb.append("<td>");
            sb.append(getString(R.string.subtitle_Gate));
            sb.append("</td>");
        }
        
        sb.append("</tr>");
        
        sb.append("<tr><td style=\"vertical-align:top;padding-right:20pt;\">");
        
        if (scheduledDeparture != null) {
            sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(scheduledDeparture));
            sb.append("</div>");
        }
        
        if (depTerminalName != null) {
            // Closes the scheduled-time cell and opens the terminal cell; the first cell is still
            // emitted, empty, when scheduledDeparture is null.
            sb.append("</td><td style=\"vertical-align:top;padding-right:20pt;\">");
            sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(depTerminalName));
            sb.append("</div>");
        }
        
        if (departureGate != null) {
            sb.append("</td><td style=\"vertical-align:top\">");
            sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(departureGate));
            sb.append("</div>");
        }
        
        sb.append("</td></tr></table>");
        
        // The green "#00ff00" is swapped for "#077e08" and the red "#ff0000" for "#cc0000"; any
        // other colour is used as given. Without statusColor the div has no style.
        if (status != null) {
            sb.append("<div");
            
            if (statusColor != null) {
                sb.append(" style=\"color:");
                if (statusColor.equals("#00ff00")) {
                    sb.append("#077e08");
                } 
                
                else if(statusColor.equals("#ff0000")) {
                    sb.append("#cc0000");
                }
                
                else {
                    sb.append(statusColor);
                }
                sb.append("\"");
            }
            
            sb.append(">");
            sb.append(htmlText(status));
            sb.append("</div>");
        }
        
        // The estimate shows only when it differs from the scheduled time, and its date only when
        // it also differs from depDate. Scheduled "10:00" with estimated "10:45" on the same date
        // gives "Estimated: 10:45".
        if (estimatedDep != null && !estimatedDep.equals(scheduledDeparture)) {
            sb.append("<div>");
            sb.append(getString(R.string.subtitle_Estimated));
            sb.append(": ");
            sb.append(htmlText(estimatedDep));
            
            if (estimatedDepDate != null && !estimatedDepDate.equals(depDate)) {
                sb.append(" ");
                sb.append(htmlText(estimatedDepDate));
            }
            
            sb.append("</div>");
        }
        
        // The message is left out when it only repeats the status text.
        if (message != null && !message.equals(status)) {
            sb.append("<div>");
            sb.append(htmlText(message));
            sb.append("</div>");
        }
        
        sb.append("</div>");
        
        // The extended status gets its own section, with the same colour mapping as the status
        // line, unless it equals the status.
        if (extendedStatus != null && !extendedStatus.equals(status)) {
            sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
            sb.append("<div");
            
            if (statusColor != null) {
                sb.append(" style=\"color:");
                if (statusColor.equals("#00ff00")) {
                    sb.append("#077e08");
                } else if(statusColor.equals("#ff0000")) {
                    sb.append("#cc0000");
                }
                else {
                    sb.append(statusColor);
                }
                sb.append("\"");
            }
            
            sb.append(">");
            sb.append(htmlText(extendedStatus));
            sb.append("</div>");
            sb.append("</div>");
        }
        
        // mobile CI
        
        String checkInTitle = STUtils.getStringFromJSON(flightData, "checkInTitle", null);
        String checkInURL = STUtils.getStringFromJSON(flightData, "checkInURL", null);
        String carrierIcon = STUtils.getStringFromJSON(flightData, "carrierIcon", null);
        
        // The check-in section appears only when a check-in URL exists. The screen density picks a
        // suffix for the icon file name: high gives "82", low gives "36", and medium or any other
        // density adds nothing. Icon "abc" on a high-density screen loads "abc82.png".
        if (checkInURL != null) {
            DisplayMetrics  metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String sizeString = "";
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    sizeString = "82";
                    break;
                case  DisplayMetrics.DENSITY_MEDIUM:
                    sizeString = "";
                    break;
                case  DisplayMetrics.DENSITY_LOW:
                    sizeString = "36";
                    break;
            }
            
            sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 16pt;\" ><table cellpadding=\"0\" cellspacing=\"0\"><tr>");
            
            if (carrierIcon != null) {
                sb.append("<td style=\"padding-right:5pt\">");
                sb.append("<img src=\"http://www.carrier-images.example/service-member/images/appinapp/");
                sb.append(htmlText(carrierIcon));
                sb.append(sizeString);
                sb.append(".png\"/>");
                sb.append("</td>");
            }
            
            sb.append("<td>");
            sb.append("<a href=\"");
            sb.append(htmlText(checkInURL));
            sb.append("\">");
            // When no title is given, the link shows its own URL as its text.
            sb.append(htmlText(checkInTitle != null ? checkInTitle : checkInURL));
            sb.append("</a>");
            
            sb.append("</td></tr></table></div>");   
        }
        
        // arrives
        
        sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
        
        // The arrival fields are read here, separately from the departure fields read earlier.
        String scheduledArr = STUtils.getStringFromJSON(flightData, "scheduledArr", null);
        String scheduledArrDate = STUtils.getStringFromJSON(flightData, "scheduledArrDateUni", null);
        String estimatedArr = STUtils.getStringFromJSON(flightData, "estimatedArr", null);
        String estimatedArrDate = STUtils.getStringFromJSON(flightData, "estimatedArrDateUni", null);
        String arrivalTerminalName = STUtils.getStringFromJSON(flightData, "arrivalTerminalName", null);
        
        sb.append("<table><tr><td>");
        sb.append(getString(R.string.subtitle_Arrives));
        sb.append("</td>");
        
        if (arrivalTerminalName != null) {
            sb.append("<td>");
            sb.append(getString(R.string.subtitle_Terminal));
            sb.append("</td>");
        }
        
        sb.append("</tr>");
        
        sb.append("<tr><td style=\"vertical-align:top;padding-right:20pt;\">");
        
        if (scheduledArr != null) {
            sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(scheduledArr));
            sb.append("</div>");
        }
        
        if (arrivalTerminalName != null) {
            sb.append("</td><td style=\"vertical-align:top;padding-right:20pt;\">");
            sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(arrivalTerminalName));
            sb.append("</div>");
        }
        
        sb.append("</td></tr></table>");
        
        if (scheduledArrDate != null) {
            sb.append("<div>");
            sb.append(htmlText(scheduledArrDate));
            sb.append("</div>");
        }
        
        if (estimatedArr != null && !estimatedArr.equals(scheduledArr)) {
            sb.append("<div>");
            sb.append(getString(R.string.subtitle_Estimated));
            sb.append(": ");
            sb.append(htmlText(estimatedArr));
            
            // The estimated arrival date is compared with the scheduled arrival date, not with the
            // departure date.
            if (estimatedArrDate != null && !estimatedArrDate.equals(scheduledArrDate)) {
                sb.append(" ");
                sb.append(htmlText(estimatedArrDate));
            }
            
            sb.append("</div>");
        }
        
        sb.append("</div>");
        
        // seat and booking reference
        
        sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
        
        // This section wrapper is always added, even when both seat and booking reference are
        // missing.
        if (seat != null) {
            sb.append("<div>");
            sb.append(getString(R.string.subtitle_Seat));
            sb.append("</div><div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(seat));
            sb.append("</div>");
        }
        
        if (bookingRef != null) {
            sb.append("<div>");
            sb.append(getString(R.string.subtitle_Booking_ref));
            sb.append("</div><div style=\"font-weight:bold;font-size:20pt;\">");
            sb.append(htmlText(bookingRef));
            sb.append("</div>");
        }
        
        sb.append("</div>");
        
        // Each item's missing title or content defaults to "", so the length checks never see
        // null. Items with both fields empty are skipped. An entry that is not an object is logged
        // and the loop moves on.
        if (flightInfoArray != null && flightInfoArray.length() > 0 ) {
            
            for (int i=0; i<flightInfoArray.length();i++) {
               try {
                   JSONObject additional = flightInfoArray.getJSONObject(i);
                   
                   String title = STUtils.getStringFromJSON(additional, "title", "");
                   String content = STUtils.getStringFromJSON(additional, "content", "");
                   
                   if (title.length() > 0 || content.length() > 0) {
                       sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >");
                       if (title.length() > 0) {
                       sb.append("<div>");
                       sb.append(htmlText(title));
                       sb.append("</div>");
                       }
                       if (content.length() > 0) {
                       sb.append("<div style=\"font-weight:bold;font-size:20pt;\">");
                       sb.append(htmlText(content));
                       sb.append("</div>");
                       }
                       sb.append("</div>");
                   }
                   
               } catch (JSONException e) {
                   STUtils.error(TAG, "Couldn't retrieve object from additionFlightInfoArray");
               }
            }
            
        }
        
        if (refreshed) {
            
            // add the updated date time
            
            Date updatedDate = myDelegate.getUpdatedTime("homeData.txt" + "_" + myDelegate.getCurrentTripId());
            if (updatedDate != null) {
                Locale current=getResources().getConfiguration().locale;
            
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm",current);
            
                sb.append("<div style=\"padding: 10pt 20pt 10pt 20pt;border-bottom: 1px solid #a3a0b5; font-size: 12pt;\" >Refreshed: ");
                sb.append(sdf.format(updatedDate));
                sb.append("</div>");
            }
        }
        
        sb.append("</div></body></html>");
        
       // The page is loaded as a string with no base URL, so only absolute links and image sources
       // resolve, such as the carrier icon URL.
       webView.loadDataWithBaseURL(null, sb.toString(), "text/html","utf-8", null);
    }
    
    /**
     * Null-safe HTML encoding, so characters such as <, > and & in JSON values show as text rather
     * than markup. Null passes through, and callers rely on this for their null checks.
     */
    private static String htmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    /**
     * When the app works offline, no fetch runs and message 4 goes straight to the handler, which
     * shows the offline notice and tries the saved data. Otherwise the progress bar shows and an
     * STAlternateFlightsGetter thread reports back to the handler.
     */
    private void handleAlternateFlightsButtonClicked() {
        
        if (myDelegate.isWorkOffline()) {
            handleAlternateFlightsButtonkHandler.sendEmptyMessage(4);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            STAlternateFlightsGetter safg = new STAlternateFlightsGetter(this, handleAlternateFlightsButtonkHandler,
                    getApplicationContext(), myDelegate.getCurrentTripId(), false);
            safg.start();
        }
    }
    
    /**
     * Created with the default constructor while the activity is constructed, so its messages run
     * on that thread and can touch views. Codes 1 and 3 open the alternate flights screen
     * directly. Any other code first loads saved data from "alternateFlights.txt" under the email
     * and trip id. It shows the notice for code 2 or 4, then opens the screen if saved data was
     * found.
     */
    private Handler handleAlternateFlightsButtonkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.INVISIBLE);
            
            if (msg.what == 1 || msg.what == 3) {
                showAlternateFlights();
            } else {
                
                JSONObject alternateFlightsObject = null;
                
                try {
                    alternateFlightsObject = STUtils.getFromFile("alternateFlights.txt", myDelegate.getEmail() + "_" + 
                            myDelegate.getCurrentTripId(), STFlightCurrent.this);
                } catch (Exception e) { // ignore if we can't set it
                }
                
                if (msg.what == 2) {
                    STUtils.displayCantConnectSavedDataMessage(STFlightCurrent.this);
                } else if (msg.what == 4) {
                    STUtils.displayOfflineMessage(STFlightCurrent.this);
                }
                
                // last resort to see if we can display the alternate flights anyway
                
                if (alternateFlightsObject != null) {
                    try {
                        
                        // The saved object is stored in the delegate before the screen is opened;
                        // any exception from either step is ignored.
                        myDelegate.setAlternateFlightsObject(alternateFlightsObject);
                        showAlternateFlights();
                    
                    } catch (Exception e) {
                        
                    }
                }
            }
        }
    };
    
    private void showAlternateFlights() {
        try {
            // Opened with request code 201; a failure to start it is logged and shown to the user
            // as an error instead of being thrown.
            startActivityForResult(new Intent(STFlightCurrent.this, STAlternateFlights.class), 201);
        } catch (Exception e) {
            STUtils.error(TAG, "Trouble loading STAlternateFlights class",e);
            STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
        }
    }
    
    
    /**
     * Fetches the trips again for the currently selected trip on a background STTripsGetter; the
     * result arrives in homeHandler.
     */
    public void refresh() {
        String selectedTrip = this.myDelegate.getCurrentTripId();
        
        progressBar.setVisibility(View.VISIBLE);
        
        STTripsGetter tripsGetter = new STTripsGetter(this, homeHandler, getApplicationContext(), 
                null, null, false, selectedTrip);
        
        tripsGetter.start();
    }
    
    /**
     * Code 1 marks the screen as refreshed and rebuilds the page, which adds the timestamp. Codes
     * 2 and 3 show the can't-connect message and 4 the offline message. Any other code only hides
     * the progress bar.
     */
    private final Handler homeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.INVISIBLE);
            
            if (msg.what == 1) {
                setRefreshed(true);
                setTheViews();
            } else if (msg.what == 2 || msg.what == 3) {
                STUtils.displayCantConnectMessage(STFlightCurrent.this); 
            } else if (msg.what == 4) {
                STUtils.displayOfflineMessage(STFlightCurrent.this); 
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The full main menu is used only when the delegate reports being in a trip and has a
        // current trip id; otherwise the no-trip menu is inflated.
        if (this.myDelegate.isInTrip() && this.myDelegate.getCurrentTripId() != null) {
            inflater.inflate(R.menu.main_menu, menu);
        } else {
            inflater.inflate(R.menu.notrip_menu, menu);
        }
        
        return true;
    }
    
    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }
    
    @Override
    public void closePage() {
        finish();
    }
    
    @Override
    public void closeApp() {
        // Returns CLOSE_APP with an empty intent so the calling activity can close in turn.
        setResult(STConstants.CLOSE_APP, new Intent());
        finish();
    }
    
    @Override
    public void backToStart() {
        // Returns BACK_TO_START to the calling activity before finishing.
        setResult(STConstants.BACK_TO_START);
        finish();
    }
}
