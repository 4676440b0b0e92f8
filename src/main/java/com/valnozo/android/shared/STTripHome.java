/*
 * Builds the trip home screen from the delegate's home JSON and routes taps on it to other
 * screens. A "top" entry either fills a clickable header (a flight, drawn as HTML in a WebView) or
 * becomes the first row (an itinerary). Each entry of the "bottoms" array that the code recognises
 * becomes a further row, and a closing "more" row follows. Every row is added to `list` together
 * with a `UserChoice` in `choices`, so a tapped position indexes straight into `choices`. Taps
 * either start activities or start background getters whose Handlers read msg.what (1 success, 2
 * or 3 connection trouble, 4 offline) and may fall back to data saved on the device. Result codes
 * from child screens are passed up by finishing this one.
 */
package com.valnozo.android.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STTripHome extends STScreen {

	private static final String 	TAG = STTripHome.class.getSimpleName();

	/**
	 * Source of all shared state read here: home JSON, theme, current trip, e-mail, seen alerts,
	 * and the flight, weather, itinerary, traffic and promo data handed to other screens. It is
	 * assigned at the start of onCreate, before setTheViews reads it.
	 */
	private STDelegate 				myDelegate;
	
	private STListView 				combinedListView;
	private Button 					refreshButton;
	private Button 					flightMoreButton;
	/**
	 * Row maps for the adapter, keyed "image", "text1", "text2" and "text3". Each branch that adds
	 * a row also adds its `UserChoice` right after it, so index i here matches `choices.get(i)` in
	 * handleChoice.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Adapter over `list`. setTheViews and goToHome create a new one each time they rebuild,
	 * because `list` is replaced too.
	 */
	private HomeAdapter 			bottomAa;
	private LinearLayout 			headerView;
	/**
	 * Reset to false before each rebuild and set true only by getBTFlight for a top flight. The
	 * rebuild reads it after populateTopList to show or hide the header.
	 */
	private boolean 				isThereAHeader = false;
	private LinearLayout			mainView;
	private FrameLayout				wholeView;
	/**
	 * Kept after populateList so that a tapped flight row can fetch its JSON again, using the
	 * bottoms index stored as the choice id.
	 */
	private JSONArray 				bottomsArray;
	
	/**
	 * Tap actions, parallel to `list`. A choice's id and fields carry what the action needs, such
	 * as a bottoms index, an airport id or a check-in URL.
	 */
	private ArrayList<UserChoice>   choices;
	/** The top flight, shown in the header, which the header opens. */
	private JSONObject				topFlight;
	private WebView 				flightWebView;
	private View 					stSeparator;
	
	private ScrollView				scrollView;
	/**
	 * Time of the last successful load. It is set in onCreate and on a successful refresh only, so
	 * rebuilds from saved data leave it unchanged. onRestart compares it with the clock to offer a
	 * refresh.
	 */
	private	Date					lastLoaded;
	
	/**
	 * Trip id captured at each rebuild. refresh requests this trip, and homeHandler uses it both
	 * to name the saved-data file and to check that offline data belongs to this trip.
	 */
	private String					selectedTrip;
	
	private ImageView 				fadeImage;
	private LinearLayout			fadeImageHolder;
	
	/**
	 * Text of the most recently shown alert. The dialog's Save button reads it through
	 * saveListener after the dialog has been shown.
	 */
	private String					alertMessage;
	
	/**
	 * Negative ("Save") button of the unseen-alert dialog built in setTheViews. It stores the
	 * alert text under the user's e-mail.
	 */
	DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			STUtils.saveMessage(alertMessage, STTripHome.this, myDelegate.getEmail());
		}
	};

	/**
	 * The whole setup runs inside one try block. Any exception is logged, and every step after the
	 * failing one is skipped.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
			// Must come first: setTheViews and the fade-image check further down both read the
			// delegate.
			myDelegate = STDelegate.getInstance(getApplicationContext());
	        setContentView(R.layout.sttriphome);
	       
	    	// An indeterminate spinner. It is shown while a getter runs, and each getter's Handler
	    	// hides it again.
	    	progressBar = (ProgressBar)findViewById(R.id.stTripHomeProgress);
	    	progressBar.setIndeterminate(true);
	    	
	    	scrollView = (ScrollView)findViewById(R.id.scrollView);    	
			refreshButton = (Button) findViewById(R.id.stRefresh);
			refreshButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						refresh();
					}
			});
			
			flightMoreButton = (Button) findViewById(R.id.stTripHomeFlightButton);
			flightMoreButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						flightClicked();
					}
			});
			
			mainView = (LinearLayout)findViewById(R.id.mainView);
			wholeView = (FrameLayout)findViewById(R.id.stTripHomeLayout);			
			combinedListView = (STListView) findViewById(R.id.stTripHomeListView);
			// handleChoice disables the list while a choice is being handled. This line, onRestart
			// and the Handlers turn it back on.
			combinedListView.setEnabled(true);
			
	    	headerView = (LinearLayout)findViewById(R.id.stTripHomeFlightSection);	    	
	    	flightWebView = (WebView)findViewById(R.id.stTripHomeWebView);	
			flightWebView.setVerticalScrollBarEnabled(false);
			flightWebView.setHorizontalScrollBarEnabled(false);
			stSeparator = findViewById(R.id.stSeparator);
			
			fadeImage = (ImageView)findViewById(R.id.FadeImage);
	        fadeImageHolder = (LinearLayout)findViewById(R.id.FadeImageHolder);	   	     		        		        
			
			// Runs only after every view lookup above, because it themes and fills
			// combinedListView, headerView, mainView, wholeView and stSeparator.
			setTheViews();

			combinedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Positions below zero are dropped here. A position past the end of `choices`
					// throws inside handleChoice and is swallowed there.
					if (position >=0)
						handleChoice(position);
				}
			});
			
	        // A screen that starts this one can ask for one of two saved-data notices through the
	        // "passedAlert" extra. Bundle.getInt returns 0 when the key is absent, so the code
	        // compares that 0 with the two constants like any other value.
	        Bundle extras = getIntent().getExtras();
			if (extras != null) {
		        int whichAlert= extras.getInt("passedAlert");
		        if (whichAlert > -1) {
					if (whichAlert == STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE) {
						STUtils.displayCantConnectSavedDataMessage(this);

					}
					else if (whichAlert == STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE) {
						STUtils.displayOfflineSavedDataMessage(this);
					} 
					
		        }
			}
			
			lastLoaded = new Date();
			
			// The splash image is shown only when there is a theme and it names a fade image.
			// Otherwise both the image and its holder are hidden straight away.
			if (myDelegate.getCurrentTheme() == null || myDelegate.getCurrentTheme().getFadeImageName() == null) {				
				fadeImage.setVisibility(View.GONE);
				fadeImageHolder.setVisibility(View.GONE);
			} else {				
				fadeImage.setImageBitmap(STUtils.getImageFromLocalOfRemote(this, myDelegate.getCurrentTheme().getFadeImageName(), 4000L));
				// Fades from fully opaque to transparent. With a 2000 ms start offset and a 3000
				// ms duration, the image holds for 2 s, fades for 3 s, and is hidden by the end
				// listener at about 5 s.
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setRepeatCount(0);
				animation.setDuration(3000);
				animation.setStartOffset(2000);
				animation.setAnimationListener(new Animation.AnimationListener() {
                   @Override
                    public void onAnimationEnd(Animation animation) {
                       fadeImage.setVisibility(View.GONE);
                       fadeImageHolder.setVisibility(View.GONE);
                   }

                   @Override
                   public void onAnimationRepeat(Animation animation) {
                    	fadeImage.setVisibility(View.GONE);
                    }

                   @Override
                   public void onAnimationStart(Animation animation) {
                   }
                 });
				// setAnimation attaches the animation without starting it, so it begins when the
				// view is next drawn.
				fadeImage.setAnimation(animation);				
			}			
			
		} catch (Exception e) {
			STUtils.error(TAG, "failed to onCreate", e);
		}
		
	}

	/**
	 * Rebuilds the whole screen from the delegate. The steps, in order: detach the old adapter,
	 * create a new list, choices and adapter, reset the header flag, fill the top and then the
	 * bottoms, apply the theme, attach the adapter, set the header visibility, and finally show
	 * any alert not yet seen. goToHome repeats most of these steps without the separator, top bar
	 * or alert handling.
	 */
	public void setTheViews() {
		
		// Detaches the previous adapter before its backing list is swapped for a new one.
		combinedListView.setAdapter(null);
        progressBar.setVisibility(View.INVISIBLE);        
        list = new ArrayList<HashMap<String, String>>();
        isThereAHeader = false;
        
		
		int resID = R.layout.list_row_icon_3line;
	 	// Maps each row key to a view in the row layout: image to iconView, text1 to titleText,
	 	// text2 to standoutText, and text3 to detailText.
	 	bottomAa = new HomeAdapter(
	 			this,
				list,
				resID,
				new String[] {"image", "text1", "text2", "text3"},
				new int[] {R.id.iconView, R.id.titleText, R.id.standoutText, R.id.detailText}, this);
		
		choices = new ArrayList<UserChoice>();
		
		selectedTrip = myDelegate.getCurrentTripId();
		
		// The top entry is filled first, so a top itinerary row comes before the bottoms rows.
		// Filling the top also sets isThereAHeader for a top flight.
		populateTopList();
		populateList();
		
		STTheme t = myDelegate.getCurrentTheme();
		if (t != null) {		
			if (stSeparator != null) {
				stSeparator.setBackgroundColor(t.getTableCellSeparatorColor());
			}

			combinedListView.setTheme(t, true);
			mainView.setBackgroundColor(t.getTableCellBackgroundColor());
			wholeView.setBackgroundColor(t.getTableCellBackgroundColor());
			// Top bar colouring sits in its own try block with an empty catch, so a failure there
			// leaves the colours already applied to the list and backgrounds in place.
			try {
				TableLayout tl = (TableLayout)findViewById(R.id.stTopBar);
				tl.setBackgroundColor(t.getNavBarColor());
				ImageView topIV = (ImageView)findViewById(R.id.header_IV);
				topIV.setVisibility(t.getStellaVisibility());
			} catch (Exception e) {

			}
		}
		else
		{
			// With no theme, the header image is simply shown.
			ImageView topIV = (ImageView)findViewById(R.id.header_IV);
			topIV.setVisibility(View.VISIBLE);	
		} 

        combinedListView.setAdapter(bottomAa);
		// Must follow populateTopList: only getBTFlight called for the top entry sets the flag
		// that reveals the header.
		if (!isThereAHeader) {
	 		headerView.setVisibility(View.GONE);
	 	} else {
	 		headerView.setVisibility(View.VISIBLE);
	 	}
		
		//
		// display any alert that has not been seen yet
		//
		JSONObject alertJSONObject = null;
		try {
			// getJSONObject throws when the home JSON has no "alert" object. The outer catch then
			// skips everything below, including the loading of the seen-alert IDs.
			alertJSONObject = myDelegate.getHomeJSON().getJSONObject("alert");
			
			String email = myDelegate.getEmail();
			String cleanEmail = STUtils.cleanEmailToCreateId(email);
			// Seen alert IDs are stored per user, under the cleaned e-mail followed by
			// "_alertIDs".
			String emailPlus = cleanEmail + "_" + "alertIDs";
			String alertIDs = STUtils.getStringPreference(emailPlus, this);
			if (alertIDs != null) {
				myDelegate.setAlertsSeen(alertIDs);
			} else {
				myDelegate.setAlertsSeen("");
			}


			if (alertJSONObject != null) {
				int alertID = alertJSONObject.getInt("id");
				String lastAlertsSeen = myDelegate.getAlertsSeen();	
				// IDs are stored wrapped in bars, as in "|12||34|". Searching for "|3|" therefore
				// does not match the 3 inside "|34|", so alert 3 still counts as unseen.
				if (lastAlertsSeen.indexOf("|" + alertID + "|") == -1) {
					
					alertMessage = alertJSONObject.getString("message");
					String priority = alertJSONObject.getString("priority");
											
					try {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(priority);
						adb.setMessage(alertMessage);
						// OK has no listener and only closes the dialog. Save stores the message
						// through saveListener.
						adb.setPositiveButton(getString(R.string.button_OK), null);
						adb.setNegativeButton(getString(R.string.button_Save), saveListener);
						adb.show();							
					} catch (Exception e) {
						STUtils.error(TAG, e.toString());
					}
					
					// Keeps the stored string short. Once it is longer than 90 characters, its
					// first 50 characters are dropped before the new ID is added. A 95-character
					// string, for example, keeps its last 45 characters and then gains "|id|".
					if (lastAlertsSeen.length() > 90) {
						lastAlertsSeen = lastAlertsSeen.substring(50);
					}
					
					myDelegate.setAlertsSeen(lastAlertsSeen + "|" + alertID + "|");
					// Persisted at once, so the same alert is not shown again on the next rebuild
					// or app start.
					STUtils.setStringPreference(emailPlus, myDelegate.getAlertsSeen(), this);
				}
			}
			
		} catch (Exception e) {
			//ignore
		} 
		
	}

	/**
	 * Runs when the user comes back from a child screen. The header views are looked up again and
	 * the screen is rebuilt from the delegate's current data, which child screens may have
	 * changed.
	 */
	public void onRestart() {
		
		headerView = null;
		flightWebView = null;
		headerView = (LinearLayout)findViewById(R.id.stTripHomeFlightSection);
		flightWebView = (WebView)findViewById(R.id.stTripHomeWebView);
		flightWebView.setVerticalScrollBarEnabled(false);
		flightWebView.setHorizontalScrollBarEnabled(false);	
		
		setTheViews();
		// Turns the list back on after handleChoice disabled it to start the child screen.
		combinedListView.setEnabled(true);	


		if (!myDelegate.isWorkOffline() && lastLoaded != null) {
			Date now = new Date();
			// Suggests a refresh when the data is over 10 minutes old (600000 ms) and the app is
			// not in offline mode. For example, returning 11 minutes after the last load gives
			// 660000 ms, so the message shows.
			if (now.getTime() - lastLoaded.getTime() > 600000) {
				STUtils.displayMessage(
						this,
						getString(R.string.refresh_dialog_title),
						getString(R.string.refresh_dialog_content));
			}
		}

		// Called after the rebuild, as the last step.
		super.onRestart();
	}
	
	
	/**
	 * Builds the row map for a flight JSON. Called with isTop set, it also records topFlight,
	 * renders the header HTML, wires the header clicks and sets isThereAHeader, and then returns
	 * null, because the header stands in for the row.
	 */
	private HashMap<String, String> getBTFlight(JSONObject jObject, boolean isTop) {
		// The header opens the top flight; a listed flight is opened from its own row.
		if (isTop) {
			topFlight = jObject;
		}
		
		HashMap<String, String> temp = new HashMap<String, String>();
		StringBuffer text1 = new StringBuffer();
		StringBuffer text2 = new StringBuffer();
		StringBuffer text3 = new StringBuffer();
		
		STTheme t = myDelegate.getCurrentTheme();
		
		//
		// need title and subtitle
		// 
		String from, to;
		// The title needs both "from" and "to"; if either is missing, getString throws and the
		// title becomes "Your flight". Short pairs give "from to to": "London" (6) and "Paris" (5)
		// total 11, which is under 16. Longer pairs give only the destination, as in "To
		// Singapore" for "Los Angeles" and "Singapore" (20).
		try {
			from = jObject.getString("from");
			to = jObject.getString("to");
			if (from != null && to != null) {
				if (from.length() + to.length() < 16) {
					text1.append(from);
					text1.append(" ");
					text1.append(getString(R.string.text_to));
					text1.append(" ");
					text1.append(to);
				} else {
					text1.append(getString(R.string.label_To));
					text1.append(" ");
					text1.append(to);
				}
			}
		} catch (Exception e) {
			text1.append(getString(R.string.text_Your_flight));
		}
		
		String serviceNo = null;
		try {
			// A missing key throws and leaves serviceNo null, so the subtitle reads "Your flight"
			// rather than "Flight <number>".
			serviceNo = jObject.getString("serviceNo");
		} catch (JSONException e) {
			// no flight number
		}
		
		if (serviceNo != null) {
			text2.append(getString(R.string.text_Flight));
			text2.append(" ");
			text2.append(serviceNo);
		} else {
			text2.append(getString(R.string.text_Your_flight));
		}
		
		String status = null;
		try {
			status = jObject.getString("status");
		} catch (JSONException e) {
			// no flight status
		}
		
		String message = null;
		try {
			message = jObject.getString("message");
		} catch (JSONException e) {
			// no flight message
		}
		
		// Chooses the detail line. If neither status nor message exists, it reads "More
		// information". If status exists and differs from message, the status is shown. Otherwise
		// the message is shown, which covers an equal status or a missing status. For example,
		// status "Delayed" with message "Delayed 20 min" shows "Delayed".
		if (message == null && status == null) {
			text3.append(getString(R.string.subtitle_More_information));
		} else if (status != null && !status.equals(message)) {
			text3.append(status);
			// Only the top flight sets the header button text.
			if (isTop) {
				// Only the top flight changes the header button's text, so flights listed as rows
				// leave it as it was.
				flightMoreButton.setText(status);
			}
		} else {
			text3.append(message);
			if (isTop) {
				flightMoreButton.setText(message);
			}
		}
				
		// Resets the arrow to its normal image on every call, clearing the highlighted image that
		// flightClicked sets.
		flightMoreButton.setBackgroundResource(R.drawable.orange_arrow);
				
		// Header HTML: a title, a bold flight line, and a two-row table that is clipped to 70pt.
		// The first row holds labels and the second holds values. A column appears only when its
		// field exists, with gate preferred over terminal and estimated arrival over scheduled
		// arrival, so each label sits above its own value.
		if (isTop) {
		
			StringBuffer content = new StringBuffer();
			
			String estimatedArr = null;
			try {
				estimatedArr = jObject.getString("estimatedArr");
			} catch (JSONException e) {
			}
			
			String scheduledArr = null;
			try {			
				scheduledArr = jObject.getString("scheduledArr");
			} catch (JSONException e) {
			}
			
			String depTerminalName = null;
			try {			
				depTerminalName = jObject.getString("departureTerminalName");
			} catch (JSONException e) {
			}
			
			String departureGate = null;
			try {			
				departureGate = jObject.getString("departureGate");
			} catch (JSONException e) {
			}
			
			String scheduledDeparture = null;
			try {			
				scheduledDeparture = jObject.getString("scheduledDeparture");
			} catch (JSONException e) {
			}
			
			// The theme's hex colours are placed in the HTML so that the WebView matches the
			// native header background set here.
			headerView.setBackgroundColor(t.getTableCellBackgroundColor());
			content.append("<html><body style='background-color:");
			content.append(t.getHex_tableCellBackgroundColor());
			content.append("; overflow:hidden'>");
			content.append("<div style=\"color:");
			content.append(t.getHex_tableCellTitleColor());
			content.append("\">");
			content.append(text1.toString());
			content.append("</div>");
			content.append("<div style=\"font-weight: bold; font-size: 16pt; color:");
			content.append(t.getHex_tableCellStandoutColor());
			content.append("\">");
			content.append(text2.toString());
			content.append("</div>");
			content.append("<div  style='height:70pt; overflow:hidden; text-align: center'><table align='center' style=\"color:");
			content.append(t.getHex_tableCellTitleColor());
			content.append(";background-color:");
			content.append(t.getHex_tableCellBackgroundColor());
			content.append("\"><tr>");
			
			if (scheduledDeparture != null) {
				content.append("<td style='padding: 5pt 5pt 5pt 0;text-align:center; vertical-align:top'>");
				content.append("<div style='font-size:12pt; font-weight:bold'>");
				content.append(getString(R.string.subtitle_Departs));
				content.append("</div>");
				content.append("</td>");
			}
			if (departureGate != null) {
				content.append("<td style='padding: 5pt 5pt 5pt 0;text-align:center; vertical-align:top'>");
				content.append("<div style='font-size:12pt; font-weight:bold'>");
				content.append(getString(R.string.subtitle_Gate));
				content.append("</div>");
				content.append("</td>");					
			} else if (depTerminalName != null) {
				content.append("<td style='padding: 5pt 5pt 5pt 0;text-align:center; vertical-align:top'>");
				content.append("<div style='font-size:12pt; font-weight:bold'>");
				content.append(getString(R.string.subtitle_Terminal));
				content.append("</div>");
				content.append("</td>");					
			}
				
			if (estimatedArr != null) {
				content.append("<td style='padding: 5pt 0 5pt 0;text-align:center; vertical-align:top'>");
				content.append("<div style='font-size:12pt; font-weight:bold'>");
				content.append(getString(R.string.subtitle_Estimated_arrival));
				content.append("</div>");
				content.append("</td>");					
			} else if (scheduledArr != null) {
				content.append("<td style='padding: 5pt 0 5pt 0;text-align:center; vertical-align:top'>");
				content.append("<div style='font-size:12pt; font-weight:bold'>");
				content.append(getString(R.string.subtitle_Arrives));
				content.append("</div>");
				content.append("</td>");					
			}
			
			content.append("</tr><tr>");

			if (scheduledDeparture != null) {
				content.append("<td nowrap='nowrap' style='font-size:18pt;padding: 0pt 5pt 2pt 0;text-align:center; vertical-align:top'>");
				content.append(scheduledDeparture);
				content.append("</td>");
			}
			
			if (departureGate != null) {
				content.append("<td nowrap='nowrap' style='font-size:18pt;padding: 0pt 5pt 2pt 0;text-align:center; vertical-align:top'>");
				content.append(departureGate);
				content.append("</td>");					
			} else if (depTerminalName != null) {
				content.append("<td nowrap='nowrap' style='font-size:18pt;padding: 0pt 5pt 2pt 0;text-align:center; vertical-align:top'>");
				content.append(depTerminalName);
				content.append("</td>");					
			}
			
			if (estimatedArr != null) {
				content.append("<td nowrap='nowrap' style='font-size:18pt;padding: 0pt 0 2pt 0;text-align:center; vertical-align:top'>");
				content.append(estimatedArr);
				content.append("</td>");					
			} else if (scheduledArr != null) {
				content.append("<td nowrap='nowrap' style='font-size:18pt;padding: 0pt 0 2pt 0;text-align:center; vertical-align:top'>");
				content.append(scheduledArr);
				content.append("</td>");					
			}
			
			content.append("</tr></table></div>");
			content.append("</body></html>");
							
		      // The HTML is loaded from a string with no base URL.
		      flightWebView.loadDataWithBaseURL(null, content.toString(), "text/html", "utf-8", null);
		      flightWebView.setClickable(true);
		      // The WebView and the header container both open the top flight, so a tap anywhere
		      // on the header has the same effect.
		      flightWebView.setOnClickListener(
		    	new View.OnClickListener() {
		    	    public void onClick(View v) {
		    	    	flightClicked();
		    	    }
		    	});
		      headerView.setClickable(true);
		      headerView.setOnClickListener(
			    	new View.OnClickListener() {
			    	    public void onClick(View v) {
			    	    	flightClicked();
			    	    }
			    	});
		      isThereAHeader = true;
		      
		}
		
			
		temp.put("text1",text1.toString());
		temp.put("text2",text2.toString());
		temp.put("text3",text3.toString());
		
		// The image value is a drawable resource id written as decimal text. getIdentifier returns
		// 0 when no such drawable exists. Promo rows use a "url__" prefix and check-in rows use
		// "get__" instead.
		temp.put("image", "" + getResources().getIdentifier("home_flight", "drawable", getPackageName()));

    	// the top flight is shown in the header, not in the list
    	if (isTop)
    		temp = null;
    	
    	// Null for the top flight. populateTopList checks for null, and populateList always passes
    	// false, so it gets a map.
    	return temp;
		
	}
	
	/**
	 * Builds the itinerary row. text1 reads "<n> items for today" when "itineraryItems" exists and
	 * is empty otherwise. For the top entry, text3 lists each item on its own line; for other rows
	 * it holds the fixed "view, add, delete" hint.
	 */
	private HashMap<String, String> getBTItinerary(JSONObject jObject, boolean isTop) {

		HashMap<String, String> temp = new HashMap<String, String>();
		String subtitle1, subtitle3;
		
		JSONArray itinArray = null;
		try {
			itinArray = jObject.getJSONArray("itineraryItems");
		} catch (JSONException e) {
			//ignore
		}
		
		if (itinArray != null) {
			subtitle1 = itinArray.length() + " " + getString(R.string.text_items_for_today);				
			temp.put("text1", subtitle1);
		} else {
			subtitle1 = "";
			temp.put("text1", subtitle1);

		}
		temp.put("text2", getString(R.string.subtitle_Your_itinerary));
		
		
		if (isTop
				&& itinArray != null) {
			//
			// list each item, prefixed with its time when one is set
			//
			StringBuffer itinBuf = new StringBuffer();
			for (int i = 0; i < itinArray.length(); i++) {
				try {
					JSONObject iObject = itinArray.getJSONObject(i);
					if (iObject != null) {
						String value = iObject.getString("value");
						try {
							int hr = iObject.getInt("hr");
							int min = iObject.getInt("min");
							// A time prefix needs both hr and min at 0 or more and not both zero.
							// hr 7 with min 5 gives "07:05 Breakfast", while 0:00 gives just
							// "Breakfast". If hr or min is missing, getInt throws and the item
							// appears without a time.
							if (hr >-1 && min > -1 &&(hr != 0 || min != 0) ) {
								if (hr > 9) {
									itinBuf.append(hr);
									} else {
										itinBuf.append("0");	
										itinBuf.append(hr);
									}
								itinBuf.append(":");
								if (min > 9) {
									itinBuf.append(min);
									} else {
										itinBuf.append("0");	
										itinBuf.append(min);
									}
								itinBuf.append(" ");
							}
						} catch (Exception e) {
							// no time for this item
						}
						// Reached only if "value" was read. A missing "value" throws before this
						// point, and the outer catch drops that item from the text.
						itinBuf.append(value);
						itinBuf.append("\n");
					}
				} catch (JSONException e) {
					// shouldn't happen
				}
			}
			subtitle3 = itinBuf.toString();
			temp.put("text3", subtitle3);
		} else {
			subtitle3 = getString(R.string.subtitle_View_add_delete);
			temp.put("text3", subtitle3);
		}
		
		temp.put("image", "" + getResources().getIdentifier("home_itinerary", "drawable", getPackageName()));
		
		return temp;
	}
	
	
	/**
	 * Events row: a fixed title, the "cityName" field or "Your destination" as subtitle, and an
	 * empty detail line.
	 */
	private HashMap<String, String> getBTEvents(JSONObject jObject, boolean isFirstTime) {

		String currentDestination = null;
		
		currentDestination = STUtils.getStringFromJSON(jObject, "cityName", null);
		
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("text1", getString(R.string.text_Events_guide_to_));
		if (currentDestination != null) {
			temp.put("text2", currentDestination);
		} else {
			temp.put("text2", getString(R.string.text_Your_destination));
		}
		
		temp.put("text3", "");
		
		temp.put("image", "" + getResources().getIdentifier("home_eventsguide", "drawable", getPackageName()));
    	
		return temp;
		
	}
	

	
	/**
	 * Handles the "top" object of the home JSON. It returns -1 when there is no home object, no
	 * top, an events guide or an unknown type, 0 for a flight and 2 for an itinerary. A top flight
	 * adds no row, since getBTFlight returns null for it. Errors while reading the top are logged,
	 * and the value set so far is returned.
	 */
	private int populateTopList() {
		int count = -1;
		
		JSONObject homeHomeObject = myDelegate.getHomeHomeJSON();
	     if (homeHomeObject == null) {
	    	 return -1; 
	     } 
	     STUtils.debug(TAG, homeHomeObject.toString());
	     
	     JSONObject jObject = null;
	     try {
	    	 jObject = homeHomeObject.getJSONObject("top");
	     } catch (Exception e) {
	    	 // nope
	     }
	     if (jObject != null) {
		     try {
		    	 STUtils.debug(TAG, jObject.toString());
		    	 
		    	HashMap<String, String> temp = null;
		    	UserChoice choice = null;

		    	String type = jObject.getString("type");
		    	
		    	STUtils.debug(TAG, "type = " + type);

		    	if (type.equals("bt_flight")) {
		    		 STUtils.debug(TAG, jObject.toString());
		    		 temp = getBTFlight(jObject, true);
		    		 if (temp != null) {
			    		 list.add(temp);
				    	 choice = new UserChoice(UserChoiceType.FLIGHT, -1);
				    	 choices.add(choice);
		    		 }
		    		 count = 0;
		    		 } else 
		    	if (type.equals("bt_eventGuide")) {
		    		 count = -1;
		    		 // events guide is not shown on top
		    		 } else 
	    		if (type.equals("bt_itinerary")) {
		    		 STUtils.debug(TAG, jObject.toString());
		    		 temp = getBTItinerary(jObject, true);
		    		 // Unlike the flight case, a top itinerary becomes a real row, so it takes
		    		 // position 0 in the list.
		    		 list.add(temp);
			    	 choice = new UserChoice(UserChoiceType.ITINERARY, -1);
			    	 choices.add(choice);
		    		 count = 2;
		    		 }
		     } catch (Exception e) {
		    	 STUtils.error(TAG, "Problem reading top", e);
		     }
	    }
	    
		return count;
	}
	
	/**
	 * Used by the header button, the WebView and the header itself. It opens whatever flight the
	 * last top getBTFlight call stored.
	 */
	private void flightClicked() {
		flightClicked(topFlight);
	}

	/** Opens the given flight, which becomes the delegate's current flight. */
	private void flightClicked(JSONObject flight) {
		
		try {
			myDelegate.setCurrentFlightJSON(flight);

			STTheme t = myDelegate.getCurrentTheme();
			headerView.setBackgroundColor(t.getTableCellHighlightBackgroundColor());
			flightMoreButton.setBackgroundResource(R.drawable.orange_arrow_on);
       		Intent newIntent = new Intent(this, STFlightCurrent.class);
    		this.startActivityForResult(newIntent, 201);
			
		} catch (Exception e) {
			STUtils.error(TAG, "trouble loading STFlightCurrent class", e); 

		}
		
	}
	
	
	/**
	 * Turns each recognised entry of "bottoms" into a row and its UserChoice, then appends the
	 * "more" row. If there is no home object, nothing is added, and the list is empty apart from
	 * any top itinerary row.
	 */
	private void populateList() {

		// "image" = used for graphic
		// "text1" = used for title
		// "text2" = used for subtitle
		// "text3" = used for details
        
        JSONObject homeHomeObject = myDelegate.getHomeHomeJSON();

        if (homeHomeObject != null) {
        	STUtils.debug(TAG, homeHomeObject.toString());
        
        	try {        		
        		// getJSONArray throws when "bottoms" is missing, which skips the whole loop. The
        		// "more" row is still added, because it comes after the catch.
        		bottomsArray = homeHomeObject.getJSONArray("bottoms");
        		String destination = null;
        		try {        		
        			destination = homeHomeObject.getString("destination");
        		} catch (Exception e) {
        			//ignore
        		}
        		
        		String destinationCurrent = null;
        		try {        		
        			destinationCurrent = homeHomeObject.getString("destinationCurrent");
        		} catch (Exception e) {
        			//ignore
        		}
  
        		HashMap<String, String> temp = null;
    	    	UserChoice choice = null;

        		if (bottomsArray != null) {
        			
		        	for (int i = 0; i < bottomsArray.length(); i++) {
		    			// An exception inside the loop, such as a getString on a missing key, ends
		    			// it. Rows added before it stay, and later entries are skipped.
		    			JSONObject jObject = bottomsArray.getJSONObject(i);
		    			if (jObject != null) {     				    				
		    				temp = new HashMap<String, String>();
		    				
		    				String type = jObject.getString("type");
		    				
		    				// Airport rows for both origin and destination. The terminal id
		    				// defaults to -1 and the direction to "departures"; both are kept on
		    				// the choice for the airport getter.
		    				if (type.equals("bt_airport") ||
		    					type.equals("bt_airportDest")) {
					    				temp.put("text1", getString(R.string.title_Airport_Guide));
					    				String airport = jObject.getString("airport");
					    				if (airport != null) {
					    					temp.put("text2", airport);
					    				} else {
					    					temp.put("text2", "");
					    				}
					    				temp.put("text3", getString(R.string.subtitle_Shops_etc));
					    				
					    				temp.put("image", "" + getResources().getIdentifier("home_airportguide", "drawable", getPackageName()));
					    				list.add(temp);
					    				long tId;
					    				try {
					    					tId = jObject.getLong("tId");
					    					
					    				} catch (Exception e) {
					    					tId = -1;
					    				}
					    				String direction;
					    				try {
					    					direction = jObject.getString("direction");
					    				} catch (Exception e) {
					    					direction = "departures";
					    				}
					    				choice = new UserChoice(UserChoiceType.AIRPORT, tId);
					    				choice.setField("direction", direction);
					    		    	choices.add(choice);
		    				
		    				} else if (type.equals("bt_destWeather")) {	
		    					
		    					// Title "Weather in <city>" when "cityName" exists. The subtitle
		    					// joins maxC and the description: "21" and "Sunny" give "21°C
		    					// Sunny".
		    					StringBuffer titleStringBuffer = new StringBuffer(getString(R.string.title_Weather));
								String cityName = STUtils.getStringFromJSON(jObject, "cityName", null);
								if (cityName != null) {
									titleStringBuffer.append(" ");
									titleStringBuffer.append(getString(R.string.text_in));
									titleStringBuffer.append(" ");
									titleStringBuffer.append(cityName);
								}
								
								
		    					String weatherIcon = jObject.getString("desc");
		    					String maxC = jObject.getString("maxC");		    					
		    					StringBuffer subTitleStringBuffer = new StringBuffer();
		    					 
		    					
								if (maxC != null) {
									subTitleStringBuffer.append(maxC);
									subTitleStringBuffer.append("\u00b0C ");
								}
		    					
								String displayDesc = jObject.getString("displayDesc");
								subTitleStringBuffer.append(displayDesc);
									 			
								
								temp.put("text1", titleStringBuffer.toString());
								temp.put("text2", subTitleStringBuffer.toString());
		    					temp.put("text3", getString(R.string.text_View_next_5_days));
			    				// The "desc" code goes to STUtils.getWeatherImageFor, and the name
			    				// it returns is looked up as a drawable.
			    				temp.put("image", "" + getResources().getIdentifier(STUtils.getWeatherImageFor(weatherIcon), "drawable", getPackageName()));
			    				list.add(temp);
			    				choice = new UserChoice(UserChoiceType.WEATHER, -1);
			    		    	choices.add(choice);
		    				
		    				} else if (type.equals("bt_homeWeather")) {	
		    					
		    					String weatherIcon = jObject.getString("desc");
		    					String displayDesc = jObject.getString("displayDesc");
		    					String maxC = jObject.getString("maxC");
		    					StringBuffer subTitleStringBuffer = new StringBuffer();
		    					 
								if (maxC != null) {
									subTitleStringBuffer.append(maxC);
									subTitleStringBuffer.append("\u00b0C ");
								}
								subTitleStringBuffer.append(displayDesc);

		    					temp.put("text1", getString (R.string.text_Weather_at_home));
								temp.put("text2", subTitleStringBuffer.toString());
		    					temp.put("text3", getString (R.string.text_Weather_at_home));
			    				temp.put("image", "" + getResources().getIdentifier(STUtils.getWeatherImageFor(weatherIcon), "drawable", getPackageName()));
			    				list.add(temp);
			    				// Uses the same WEATHER choice as destination weather, so both
			    				// rows start the same weather getter.
			    				choice = new UserChoice(UserChoiceType.WEATHER, -1);
			    		    	choices.add(choice);
		    				
		    				} else if (type.equals("bt_destGuide")) {	
		    					temp.put("text1", getString(R.string.text_Your_guide_to_));
		    					// Uses "destinationCurrent" from the home object, not a field of
		    					// this entry.
		    					if (destinationCurrent != null) {
		    						temp.put("text2", destinationCurrent);
		    					} else {
		    						temp.put("text2", "");
		    					}
		    					temp.put("text3", getString(R.string.text_Where_to_go_));
			    				temp.put("image", "" + getResources().getIdentifier("home_travelguide", "drawable", getPackageName()));
			    				list.add(temp);
			    				choice = new UserChoice(UserChoiceType.TRAVEL_GUIDE, -1);
			    		    	choices.add(choice);
		    				
		    				} else if (type.equals("bt_eventGuide")) {	
		    					String eventsURL = myDelegate.getEventsURL();
		    					// Without an events URL there is no row and no choice, so later
		    					// positions shift up by one.
		    					if (eventsURL != null) {	
			    					temp = getBTEvents(jObject, false);
		    						list.add(temp);
		    						choice = new UserChoice(UserChoiceType.EVENTS, -1);
		    		    			choices.add(choice);
		    					}
		    					
		    				} else if (type.equals("bt_flight")) {	
		    					temp = getBTFlight(jObject, false);
		    					list.add(temp);
	    						// The id is the flight's index in bottoms, so its row opens it.
	    						choice = new UserChoice(UserChoiceType.FLIGHT, i);
	    		    			choices.add(choice);
		    					
		    				} else if (type.equals("bt_itinerary")) {	
		    					temp = getBTItinerary(jObject, false);
		    					list.add(temp);
		    					choice = new UserChoice(UserChoiceType.ITINERARY, -1);
			    		    	choices.add(choice);

		    				
		    				} else if (type.equals("bt_parkingReminder")) {	 
		    					// Parking row details depend on "action". With "show" and a saved
		    					// car file, text3 reads "not saved" when there is no location and
		    					// no photo, and "Find your car" otherwise. With "show" and no
		    					// file, text3 is not set at all. With "ask", it offers a reminder.
		    					String action = jObject.getString("action");
		    					temp.put("text2",getString(R.string.title_Parking));
		    					
		    					if (action != null && action.equals("show")) {		    					
			    					// The car file is keyed by e-mail and trip id, the same key
			    					// handleChoice uses to pick the parking screen.
			    					JSONObject carJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
			    					if (carJSONObject != null){
			    						boolean hasLocation = STUtils.getBoolFromJSON(carJSONObject, "hasLocation", false);
			    						String photoFileName = STUtils.getStringFromJSON(carJSONObject, "photoFile", "");
			    						
			    						if (!hasLocation &&
			    							(photoFileName == null ||
			    							(photoFileName != null && photoFileName.equals("")))){
    										temp.put("text3", getString(R.string.text_Car_location_not_saved));
			    						} else {
			    							temp.put("text3", getString(R.string.text_Find_your_car));
			    						}	    						
			    					}	    		    					
		    					} else if (action != null && action.equals("ask")) {	
		    						temp.put("text3", getString(R.string.text_We_can_remind_you));
		    					}
		    					temp.put("image", "" + getResources().getIdentifier("home_parking", "drawable", getPackageName()));
			    				list.add(temp);
		    					choice = new UserChoice(UserChoiceType.PARKING, -1);
		    		    		choices.add(choice);
		    				} else if (type.equals("bt_promo")) {	  

		    					// The whole promo JSON is handed to the delegate, since the promo
		    					// screen started from handlePromoChoice has no other input here.
		    					myDelegate.setPromoJSON(jObject);
		    							
		    					String pTag = STUtils.getStringFromJSON(jObject, "pTag", "");
		    					String pTag2 = STUtils.getStringFromJSON(jObject, "pTag2", "");
		    					String pTag3 = STUtils.getStringFromJSON(jObject, "pTag3", "");
		    					
		    					// url__ means we need to load over web
		    					String pIcon = STUtils.getStringFromJSON(jObject, "pIcon", "");
		    					
		    					StringBuffer fullImageURL = new StringBuffer();
		    					// Icons not starting with "http" get the app's web domain and
		    					// service path in front.
		    					if (pIcon.indexOf("http") != 0) {
		    						fullImageURL.append(getString(R.string.WEB_DOMAIN));
		    						fullImageURL.append("/stream-service-member/");
		    					}	    						
		    					// For example, a pIcon of "img/p.png" becomes WEB_DOMAIN +
		    					// "/stream-service-member/img/p.png", while a pIcon starting with
		    					// "http" is used unchanged.
		    					fullImageURL.append(pIcon);
		    					temp.put("text1", pTag);
		    					temp.put("text2", pTag2);
		    					temp.put("text3", pTag3);
		    					temp.put("image", "url__" + fullImageURL.toString());
			    				list.add(temp);
		    					choice = new UserChoice(UserChoiceType.PROMO, -1);
		    		    		choices.add(choice);
			    			} else if (type.equals("bt_traffic")) {	 

		    					JSONArray incidentsArray = STUtils.getArrayFromJSON(jObject, "trafficEvents");
		    					// Stores the incidents and the airport coordinates in the delegate
		    					// for STTraffic. The count below is read back from the delegate,
		    					// so a null array counts as zero.
		    					myDelegate.setTrafficJSON(incidentsArray);
		    					
		    					JSONObject metaData = STUtils.getObjectFromJSON(jObject, "metaData");
		    					if (metaData != null) {
		    						myDelegate.setAirportLatitude( metaData.getString("latitude"));
		    						myDelegate.setAirportLongitude( metaData.getString("longitude"));
		    						
		    					}
		    					int numOfIssues = 0;
		    					if (myDelegate.getTrafficJSON() != null) {
		    						numOfIssues = myDelegate.getTrafficJSON().length();
		    					}
		    					if (numOfIssues > 0) {
		    						// Three incidents give "3 traffic incidents near". Zero gives
		    						// the "no hold-ups" title and an empty detail line.
		    						temp.put("text1",numOfIssues + " " + getString(R.string.text_traffic_incidents_near));
		    						temp.put("text3", getString(R.string.details_traffic));
		    					} else {
		    						temp.put("text1", getString(R.string.text_Traffic_no_hold_ups));
		    						temp.put("text3", "");
		    					}

		    					temp.put("text2",getString(R.string.subtitle_Traffic_report));
		    					temp.put("image", "" + getResources().getIdentifier("home_traffic", "drawable", getPackageName()));
		    					list.add(temp);
		    					choice = new UserChoice(UserChoiceType.TRAFFIC, -1);
		    					choices.add(choice);
			    			} else if (type.equals("bt_facebook") && getString(R.string.showFacebook).equals("true")) {	  
		    					
		    					String fbHead = STUtils.getStringFromJSON(jObject, "iPhonefbHPanelHeader", "");
		    					String fbContent = STUtils.getStringFromJSON(jObject, "iPhonefbHPanelMain", "");
		    					String fbFooter = STUtils.getStringFromJSON(jObject, "message", "");
		    					temp.put("text1", fbHead);
		    					temp.put("text2", fbContent);
		    					temp.put("text3", fbFooter);
		    					temp.put("image", "" + getResources().getIdentifier("home_fb", "drawable", getPackageName()));
			    				list.add(temp);
		    					choice = new UserChoice(UserChoiceType.FACEBOOK, -1);
		    		    		choices.add(choice);
			    			} else if (type.equals("bt_checkIn")) {	  
		    					
		    					// Falls back to the generic check-in title when the entry has
		    					// none.
		    					String checkInTitle = STUtils.getStringFromJSON(jObject, "checkInTitle", null);
		    					if (checkInTitle == null) {
		    						checkInTitle = getString(R.string.subtitle_Checkin);
		    					}
		    							
		    					String checkInURL = STUtils.getStringFromJSON(jObject, "checkInURL", null);
		    					String carrierIcon = STUtils.getStringFromJSON(jObject, "carrierIcon", null);
		    					String checkInSubtitle = getString(R.string.subtitle_Save_time);
		    					String checkInFlightNo = STUtils.getStringFromJSON(jObject, "serviceNo", null);
		    					if (checkInFlightNo != null) {
		    						// Gives "for flight <number>". Without a service number, text3
		    						// is stored as null.
		    						checkInFlightNo = getString(R.string.text_for_flight) + " " + checkInFlightNo;
		    					}
		    					temp.put("text1", checkInSubtitle);		    					
		    					temp.put("text2",checkInTitle);
		    					temp.put("text3", checkInFlightNo);
		    					if (carrierIcon == null) {
		    						temp.put("image", "" + getResources().getIdentifier("checkin", "drawable", getPackageName()));
		    					} else {

			// pick the carrier icon size for the screen density
						        	DisplayMetrics dm = new DisplayMetrics();
						        	getWindowManager().getDefaultDisplay().getMetrics(dm);					        	
					        	    String size = "";
					        	    switch (dm.densityDpi) {
					        	    	case DisplayMetrics.DENSITY_LOW:
					        	    		size = "36";
					        	    		break;
					        	    	case DisplayMetrics.DENSITY_MEDIUM:
					        	    		size = "";
					        	    		break;
					        	    	case DisplayMetrics.DENSITY_HIGH:
					        	    		size = "82";
					        	    		break;
					        	    	default:
					        	    }
		    						// The density suffix goes between the icon name and ".png".
		    						// For example, icon "abc" on a high-density screen gives
		    						// "get__abc82.png", and on a medium-density or unlisted
		    						// density gives "get__abc.png".
		    						temp.put("image", "get__" + carrierIcon + size + ".png");
		    					}
			    				list.add(temp);
			    				choice = new UserChoice(UserChoiceType.CHECKIN, -1);
			    				// handleChoice later opens this URL with ACTION_VIEW.
			    				choice.setField("checkInURL", checkInURL);
		    		    		choices.add(choice);
			    			} else {
		    					// An unrecognised type adds neither a row nor a choice, so `list`
		    					// and `choices` stay aligned.
		    					STUtils.error(TAG,"Failed to display bo of type " + type, null);
		    				}
		    			}
		        	}
        		}  
        	} catch (Exception e) {
        		STUtils.error(TAG, "populateList error", e);
        	}
	     
        	//more is always the last one 
        	HashMap<String, String> temp;
	    	UserChoice choice;
    		temp = new HashMap<String, String>();
    		temp.put("text1", getString(R.string.subtitle_more));
    		temp.put("text2", getString(R.string.text_more));
    		temp.put("text3", getString(R.string.details_more));
    		temp.put("image", "" + getResources().getIdentifier("more", "drawable", getPackageName()));
			list.add(temp);
			// Leads to the trip menu through goToYourTripMenu.
			choice = new UserChoice(UserChoiceType.TRIP_MORE, -1);
			choices.add(choice);

		}
        
        STUtils.debug(TAG, "list size is " + list.size());

	}
	
	/**
	 * Dispatches a tapped row by its UserChoice type. The list is disabled first. Branches that
	 * start a getter leave it disabled until the getter's Handler enables it. Branches that start
	 * a screen leave it for onRestart. Offline, check-in and promo branches enable it at once. Any
	 * exception, including a position past the end of `choices`, is swallowed by the empty catch.
	 */
	private void handleChoice(int position) {
		STUtils.debug(TAG, "position = " + position);

		   
		// Logs the type of every choice, for debugging only.
		for (Iterator<UserChoice> iter = choices.iterator(); iter.hasNext(); ) {
			UserChoice next = iter.next();
			STUtils.debug(TAG, next.getType().name());
		}
		
		   try {
			   UserChoice choice = choices.get(position);
			   
			   if (choice != null) {
				   combinedListView.setEnabled(false);
				   if (choice.getType().equals(UserChoiceType.FLIGHT)) {
					   // The choice id is the entry's index in bottomsArray, so this fetches the
					   // same JSON the row was built from.
					   flightClicked(bottomsArray.getJSONObject((int) choice.getId()));
				   }else if (choice.getType().equals(UserChoiceType.EVENTS)) {
					   if (myDelegate.isWorkOffline()) {
							// The events page needs a connection, so offline mode shows a message
							// and re-enables the list instead.
							STUtils.displayOfflineMessage(this);
							combinedListView.setEnabled(true);
						} else {
                    		Intent newIntent = new Intent(this, STUrlViewer.class);

                    		Bundle bundle = new Bundle();
                    		bundle.putString("url", myDelegate.getEventsURL());
		    				newIntent.putExtras(bundle); 
                    		this.startActivityForResult(newIntent, 201);
						}
				   }  else if (choice.getType().equals(UserChoiceType.ITINERARY)) {
					   if (myDelegate.isWorkOffline()) {
							STUtils.displayOfflineMessage(this);
							combinedListView.setEnabled(true);
						} else {
							progressBar.setVisibility(View.VISIBLE);
				       		// The result arrives in itineraryHandler, which can fall back to the
				       		// saved itinerary.
				       		STItineraryGetter itineraryGetter = new STItineraryGetter(this, itineraryHandler, getApplicationContext(), myDelegate.getCurrentTripId(), -1, null, null);
				    		itineraryGetter.start();

						}
				   }  else if (choice.getType().equals(UserChoiceType.TRIP_MORE)) {
					   goToYourTripMenu();
				   }  else if (choice.getType().equals(UserChoiceType.WEATHER)) {

					   	// There is no offline check here; weatherHandler handles code 4 by trying
					   	// saved weather.
					   	progressBar.setVisibility(View.VISIBLE);
			    		STWeatherGetter weatherGetter = new STWeatherGetter(this, weatherHandler, getApplicationContext(), myDelegate.getCurrentTripId());
			    		weatherGetter.start();

				   } else if (choice.getType().equals(UserChoiceType.TRAVEL_GUIDE)) {	
					   					
						if (myDelegate.isWorkOffline()) {
							STUtils.displayOfflineMessage(this);
							combinedListView.setEnabled(true);
						} else {
						   	progressBar.setVisibility(View.VISIBLE);
				    		// The result arrives in destGuideHandler, which can fall back to saved
				    		// points of interest.
				    		STDestGuideGetter poiGetter = new STDestGuideGetter(destGuideHandler, getApplicationContext(),
				    				  myDelegate.getCurrentTripId(), 0, "", "", String.valueOf(-1), 1, "", "", null);
				    		poiGetter.start();
						}						
					} else if (choice.getType().equals(UserChoiceType.AIRPORT)) {	
						
					   	progressBar.setVisibility(View.VISIBLE);
						String direction = choice.getField("direction");
						long tId = choice.getId();
			    		// Passes the terminal id (as text) and direction stored when the row was
			    		// built; -1 and "departures" are the defaults when the entry lacked them.
			    		STAirportGetter airportGetter = new STAirportGetter(this, airportHandler, getApplicationContext(), tId + "", direction, 0, "-1");
			    		airportGetter.start();
					}  else if (choice.getType().equals(UserChoiceType.PARKING)) {
					   	
							// Uses the same file and the same "no location and no photo" rule as
							// the row text. With no file or nothing saved, STLocation opens to
							// store a location; otherwise STCplHasLoc opens.
							JSONObject carJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
					    	if (carJSONObject != null){
					    		boolean hasLocation = STUtils.getBoolFromJSON(carJSONObject, "hasLocation", false);
					    		String photoFileName = STUtils.getStringFromJSON(carJSONObject, "photoFile", "");
					    	
					    		if (!hasLocation &&
					    			(photoFileName == null ||
					    			(photoFileName != null && photoFileName.equals("")))){

				            		Intent newIntent = new Intent(this, STLocation.class);
						    		Bundle bundle = new Bundle();
						    		bundle.putString("action", "store");
						    		newIntent.putExtras(bundle);
				    				this.startActivityForResult(newIntent, 201);
				    				
					    		} else {
					    			Intent newIntent = new Intent(this, STCplHasLoc.class);
					    			this.startActivityForResult(newIntent, 201);
					   			
					    		}	    		    					
					    	} else {
			            		Intent newIntent = new Intent(this, STLocation.class);
					    		Bundle bundle = new Bundle();
					    		bundle.putString("action", "store");
					    		newIntent.putExtras(bundle);
			    				this.startActivityForResult(newIntent, 201);
			    			}
					}  else if (choice.getType().equals(UserChoiceType.TRAFFIC)) {
						Intent newIntent = new Intent(this, STTraffic.class);
						this.startActivityForResult(newIntent, 201);
					} else if (choice.getType().equals(UserChoiceType.FACEBOOK)) {
						handleButtonClickFacebook();					   
					} else if (choice.getType().equals(UserChoiceType.CHECKIN)) {	
						
						// Enabled at once, because this branch hands the URL to whatever app the
						// system picks for ACTION_VIEW.
						combinedListView.setEnabled(true);												
						String checkInURL = choice.getField("checkInURL");
						// The URL arrives HTML-escaped. "&amp;" becomes "&" so the query string
						// parses. A null URL throws into the silent catch, and nothing opens.
						checkInURL= checkInURL.replace("&amp;", "&");
						
				    	Intent i = new Intent(Intent.ACTION_VIEW);
				    	i.setData(Uri.parse(checkInURL));
				    	startActivity(i);
				    	
					}	else if (choice.getType().equals(UserChoiceType.PROMO)) {	

						combinedListView.setEnabled(true);												
						handlePromoChoice();
					}

			   }			   
			   
		   } catch (Exception e) {

		   }	
	}
	
	 /**
	  * Opens the promo screen, which reads the promo JSON stored during populateList.
	  */
	 private void handlePromoChoice() {
		 Intent newIntent = new Intent(this, STPromo.class);
		 startActivityForResult(newIntent, 201);
		 combinedListView.setEnabled(true);		 
	 }
	
	/**
	 * Airport getter result. 1 opens the airport list; 2 or 3 shows the can't-connect message; 4
	 * shows the offline message. Any other code only hides the spinner.
	 */
	private Handler airportHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);

			if (msg.what == 1) {
				combinedListView.setEnabled(true);
				goToAirport();
			} else if (msg.what == 2 || msg.what == 3) {
				STUtils.displayCantConnectMessage(STTripHome.this);
				combinedListView.setEnabled(true);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STTripHome.this);
				combinedListView.setEnabled(true);
			}
		}
	};
	
	/**
	 * Weather getter result. 1 opens weather with no notice. Any other code first loads
	 * weatherData.txt for this user and trip into the delegate, replacing what was there, even
	 * with null. Then codes 2 or 3 and code 4 open the saved data with the matching notice, or
	 * show a plain message when nothing was saved.
	 */
	private Handler weatherHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);

			if (msg.what == 1) {
				combinedListView.setEnabled(true);
				goToWeather(STConstants.PASS_NO_MESSAGE);
			} else {
				// fall back to the weather saved on the device
				JSONObject previousSavedObject = null;
				try {
					previousSavedObject = STUtils.getFromFile("weatherData.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STTripHome.this);
				} catch (Exception e) {
					//ignore
				}
				myDelegate.setWeatherJSON(previousSavedObject);

				if (msg.what == 2 || msg.what == 3) {
					if (myDelegate.getWeatherJSON() == null) {
						STUtils.displayCantConnectMessage(STTripHome.this);
						combinedListView.setEnabled(true);
					} else {
						combinedListView.setEnabled(true);
						goToWeather(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
					}
				} else if (msg.what == 4) {
					if (myDelegate.getWeatherJSON() == null) {
						STUtils.displayOfflineMessage(STTripHome.this);
						combinedListView.setEnabled(true);
					} else {
						combinedListView.setEnabled(true);
						goToWeather(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
					}
				}
			}
		}
	};
	
	/**
	 * Destination guide result. 1 and 3 open the guide and pass msg.what itself as the notice
	 * code. Otherwise poisData.txt is read. Code 2 shows the saved-data notice and code 4 the
	 * offline message. The guide then opens from the saved "pois" array, or the can't-connect
	 * message appears when no file was found.
	 */
	private Handler destGuideHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			combinedListView.setEnabled(true);

			if (msg.what == 1 || msg.what == 3) {
				goToDestGuide(msg.what);
			} else {
				// fall back to the guide saved on the device
				JSONObject previousSavedObject = null;
				try {
					previousSavedObject = STUtils.getFromFile("poisData.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STTripHome.this);
				} catch (Exception e) {
					//ignore
				}
				if (msg.what == 2) {
					STUtils.displayCantConnectSavedDataMessage(STTripHome.this);
				} else if (msg.what == 4) {
					STUtils.displayOfflineMessage(STTripHome.this);
					combinedListView.setEnabled(true);
				}
				if (previousSavedObject != null) {
					try {
						myDelegate.setPoisJSON(previousSavedObject.getJSONArray("pois"));
						goToDestGuide(msg.what);
					} catch (Exception e) {
						//ignore
					}
				} else {
					combinedListView.setEnabled(true);
					STUtils.displayCantConnectMessage(STTripHome.this);
				}
			}
		}
	};
	
	/**
	 * Itinerary result. 1 and 3 open the itinerary with no notice. Otherwise the "dates" array
	 * from itineraryData.txt is stored in the delegate when present. Code 2 or 4 then opens it
	 * with the matching saved-data notice, or shows a plain message when nothing was saved.
	 */
	private Handler itineraryHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			combinedListView.setEnabled(true);

			if (msg.what == 1 || msg.what == 3) {
				goToItinerary(STConstants.PASS_NO_MESSAGE);
			} else {
				// fall back to the itinerary saved on the device
				JSONObject previousSavedObject = null;
				try {
					previousSavedObject = STUtils.getFromFile("itineraryData.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), STTripHome.this);
				} catch (Exception e) {
					//ignore
				}
				boolean haveSaved = false;
				if (previousSavedObject != null && STUtils.getArrayFromJSON(previousSavedObject, "dates") != null) {
					myDelegate.setItineraryJSON(STUtils.getArrayFromJSON(previousSavedObject, "dates"));
					haveSaved = true;
				}
				if (msg.what == 2) {
					if (haveSaved) {
						goToItinerary(STConstants.PASS_CANTCONNECT_SAVEDDATA_MESSAGE);
					} else {
						STUtils.displayCantConnectMessage(STTripHome.this);
						combinedListView.setEnabled(true);
					}
				} else if (msg.what == 4) {
					if (haveSaved) {
						goToItinerary(STConstants.PASS_OFFLINE_SAVEDDATA_MESSAGE);
					} else {
						STUtils.displayOfflineMessage(STTripHome.this);
						combinedListView.setEnabled(true);
					}
				}
			}
		}
	};
	
	/**
	 * Every child screen here is started with request code 201. onActivityResult ignores the
	 * request code and acts only on the result code.
	 */
	private void goToWeather(int messageType) {
		
		   try {
			   
	        	Intent newIntent = new Intent(this, STWeather.class);   
	    		Bundle bundle = new Bundle();
	    		// Uses the same "passedAlert" key this screen reads in onCreate to pick a
	    		// saved-data notice.
	    		bundle.putInt("passedAlert", messageType);
	    		newIntent.putExtras(bundle);
	    		this.startActivityForResult(newIntent, 201);
			   
		   } catch (Exception e) {
			   STUtils.error(TAG, "trouble loading weather class", e);	
		   }
	}
	

	
	private void goToAirport() {
		   
		   try {
           
	            	Intent newIntent = new Intent(this, STAirportList.class); 
		    		Bundle bundle = new Bundle();
		    		// Starts the airport list at level 0.
		    		bundle.putInt("level", 0);
		    		newIntent.putExtras(bundle);
		    		this.startActivityForResult(newIntent, 201);
			   
		   } catch (Exception e) {
			   STUtils.error(TAG, "trouble loading airport list class", e);	
		  
		   }
		   
	   }
	   
	private void goToDestGuide(int messageType) {
		   
		   try {
	        	
	        	Intent newIntent = new Intent(this, STDestGuideHome.class);    
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("passedAlert", messageType);
	    		newIntent.putExtras(bundle);
	    		this.startActivityForResult(newIntent, 201); 
			   
		   } catch (Exception e) {
			   STUtils.error(TAG, "trouble loading STDestGuideHome class", e);	
			   STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
		   }
		   
	}
	
	private void goToItinerary(int messageType) {
		   
		   try {
	        	
	        	Intent newIntent = new Intent(this, STItineraryHome.class);    
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("passedAlert", messageType);
	    		newIntent.putExtras(bundle);
	    		this.startActivityForResult(newIntent, 201); 
			   
		   } catch (Exception e) {
			   STUtils.error(TAG, "trouble loading STItineraryHome class", e);	
			   STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
		   }
		   
	}
	
	private void goToYourTripMenu() {
		   
		   try {
        	
        	Intent newIntent = new Intent(this, STYourTripMenu.class);    
    		 
    		this.startActivityForResult(newIntent, 201); 
		   
	   } catch (Exception e) {
		   STUtils.error(TAG, "trouble loading STYourTripMenu class", e);	
	   }
	   
   }

	/**
	 * OK button of the Facebook-connect success dialog. It runs the Facebook fetch again now that
	 * the account is connected.
	 */
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			
		public void onClick(DialogInterface dialogInterface, int i) {
			handleButtonClickFacebook();
		}
	};
	
	/**
	 * Starts the Facebook getter. facebookHandler hides the spinner and decides which screen
	 * follows.
	 */
	private void handleButtonClickFacebook() {
		
		progressBar.setVisibility(View.VISIBLE);
	    
	    STFBGetter fbg = new STFBGetter(this, facebookHandler);			
	    fbg.start();
	    
	}
	// facebook stuff ===================================================
	private Handler facebookHandler = new Handler() {
		public void handleMessage(Message msg) {	
			progressBar.setVisibility(View.INVISIBLE);
			combinedListView.setEnabled(true);

			if (msg.what == 1 || msg.what == 3) { 
				try {
					goToFacebookWall();
				} catch (Exception e) {
					 
				}
			} else if (msg.what == 2) { 
				STUtils.displayCantConnectMessage(STTripHome.this);
			} else if (msg.what == 4) { 
				STUtils.displayOfflineMessage(STTripHome.this);
			} else if (msg.what == 7) {  
				goToFacebookConnect();
			}

		}
	};
	
	private void goToFacebookConnect() {
		Intent newIntent = new Intent(this, STFBConnectViewController.class);
		this.startActivityForResult(newIntent, 201);
	 }
	
	private void goToFacebookWall() {
		Intent newIntent = new Intent(this, STFBViewControllerFilteredWall.class);
		this.startActivityForResult(newIntent, 201);
	 }

	// home method ==========================================================
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
	    MenuInflater inflater = getMenuInflater();  
	    inflater.inflate(R.menu.main_menu, menu);  
	    return true;  
	}
	
	// refresh methods
										 
	public void refresh() {
		//
		// they hit refresh
		//
		progressBar.setVisibility(View.VISIBLE);
		
	    // Requests the trip in selectedTrip, not whatever the delegate holds now. homeHandler
	    // receives the outcome.
	    STTripsGetter tripsGetter = new STTripsGetter(this, homeHandler, getApplicationContext(), null, null, false, selectedTrip);
	    tripsGetter.start();

	}
	
	/**
	 * Refresh result. 1 records the load time and rebuilds. Other codes load homeData.txt for this
	 * user and trip into the delegate. Codes 2 and 3 rebuild with a saved-data notice, or only
	 * warn when nothing was saved. Code 4 rebuilds only when the home object's "id" equals
	 * selectedTrip.
	 */
	private Handler homeHandler = new Handler() {
        public void handleMessage(Message msg) {
        	progressBar.setVisibility(View.INVISIBLE);
        	combinedListView.setEnabled(true);

    		if (msg.what == 1) {  
    			lastLoaded = new Date();
    			goToHome();
    		} else {	 
        		JSONObject previousSavedObject = STUtils.getFromFile("homeData.txt", myDelegate.getEmail() + "_" + selectedTrip, STTripHome.this);
        		myDelegate.setHomeJSON(previousSavedObject, STTripHome.this);
        		
                     if (msg.what == 2 || msg.what == 3) {    
                    	 if (myDelegate.getHomeJSON() == null) {    				 
                    		 STUtils.displayCantConnectMessage(STTripHome.this);
                      	} else {
                      		STUtils.displayCantConnectSavedDataMessage(STTripHome.this);
                      		goToHome();
                      	}

                      } else if (msg.what == 4) {
                     	 
                      	if (myDelegate.getHomeHomeJSON() == null) {    				 
                      		STUtils.displayOfflineMessage(STTripHome.this);
                      	} else {
                      		
                      		JSONObject homeTrip = myDelegate.getHomeHomeJSON();
                      		// "nomatch" stands in for a missing id, so a home object without "id"
                      		// fails the trip check unless selectedTrip is that same text.
                      		String tripId = "nomatch";
                      		try {
                      			tripId= homeTrip.getString("id");
                      		} catch (JSONException e) {
                      			
                      		}
                      		if (tripId.equals(selectedTrip)) {                     			 
                    			STUtils.error(TAG, "in homeHandler about to show displayOfflineSavedDataMessage");
                      			STUtils.displayOfflineSavedDataMessage(STTripHome.this);
                      			goToHome();
                      		} else {
                      			STUtils.displayOfflineMessage(STTripHome.this);
                      			
                      		}
                      	} 

                      }
    		}
		}
    };
    
	/**
	 * Rebuilds the list after a refresh: new list, choices and adapter, top then bottoms, theme,
	 * then header visibility. It then scrolls back to the top. It skips the separator and top bar
	 * colours and the alert check that setTheViews performs.
	 */
	public void goToHome() {
		int resID = R.layout.list_row_icon_3line;
		list = new ArrayList<HashMap<String, String>>();
		choices = new ArrayList<UserChoice>();
		isThereAHeader = false;
		 	bottomAa = new HomeAdapter(
		 			this,
					list,
					resID,
					new String[] {"image", "text1", "text2", "text3"},
					new int[] {R.id.iconView, R.id.titleText, R.id.standoutText, R.id.detailText}, this);
		
		selectedTrip = myDelegate.getCurrentTripId();
		
		populateTopList();
		populateList();
		
		STTheme t = myDelegate.getCurrentTheme();
		if (t != null) {		
			combinedListView.setTheme(t, true);
			mainView.setBackgroundColor(t.getTableCellBackgroundColor());
			wholeView.setBackgroundColor(t.getTableCellBackgroundColor());
		}

        combinedListView.setAdapter(bottomAa);
		if (!isThereAHeader) {
	 		headerView.setVisibility(View.GONE);
	 	} else {
	 		headerView.setVisibility(View.VISIBLE);
	 	}
		
		
		// Posted to the scroll view's queue, so the scroll runs after the current rebuild step has
		// returned.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);				
			}
		});
		progressBar.setVisibility(View.INVISIBLE);

	}
	
	@Override
	public void backToStartOpenTripHome() {
		// Handles the request to return to the trip home by reloading the current trip through
		// refresh.
		refresh();
	}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Acts on the result code only. Every navigation code finishes this screen and hands
			// the same code to its parent, so the request travels up the stack; CLOSE_APP also
			// attaches an empty Intent. A Facebook-connect success instead shows a dialog whose OK
			// runs the Facebook fetch again.
			switch (resultCode) {
			case STConstants.CLOSE_APP: 
				Intent newIntent = new Intent();  
				this.setResult(STConstants.CLOSE_APP, newIntent);
				this.finish();
				break;
			case STConstants.BACK_TO_START: 
				this.setResult(STConstants.BACK_TO_START);
				this.finish();
				break;
			case STConstants.BACK_TO_START_OPEN_MORE: 
				this.setResult(STConstants.BACK_TO_START_OPEN_MORE);
				this.finish();
				break;
			case STConstants.BACK_TO_START_OPEN_LOGIN: 
				this.setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
				this.finish();
				break;
			case STConstants.BACK_TO_START_OPEN_TRIP_HOME: 
				this.setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
				this.finish();
				break;
			case STConstants.BACK_TO_START_OPEN_ITINERARY: 
				this.setResult(STConstants.BACK_TO_START_OPEN_ITINERARY); 
				this.finish();
				break;
			case STConstants.BACK_FROM_FACEBOOK_CONNECT_SUCCESS: 
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.subtitle_Success));
				adb.setMessage(getString(R.string.alert_Facebook_connect_success));
				adb.setPositiveButton(getString(R.string.button_OK), okClickListener);
				adb.show();
				break;
			default:
				break;
			}
			
			// The superclass is called after every case, including those that have just called
			// finish.
			super.onActivityResult(requestCode, resultCode, data);
		}
	
}
