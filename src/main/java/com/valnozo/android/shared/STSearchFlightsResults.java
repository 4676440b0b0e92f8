/*
 * Shows a flight schedule read from the shared delegate's schedule JSON as HTML in a web view, and
 * lets the user pick another day with a seek bar and search again. onCreate runs getTheData,
 * getTheViews and setTheViews in that order: the first fills the date, airport codes and service
 * list, the second looks up the widgets, and the third builds the seek bar and the HTML from both.
 * Pressing the button starts STFlightsScheduleGetter with the chosen day, the two airport codes
 * and submitButtonClickHandler to reply to. On a success code a fresh instance of this screen
 * opens, which re-reads the schedule from the delegate.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STSearchFlightsResults extends STScreen {
	private static final String TAG = STSearchFlightsResults.class.getSimpleName();

	// data
	private STDelegate myDelegate;

	/**
	 * Raw parseable date from the schedule, used as the seek bar's first label and parsed into
	 * passedCalendar.
	 */
	private String date;
	/**
	 * Shown in the title and the first button text; falls back to date when "dateUni" is missing.
	 */
	private String displayDate;
	/**
	 * The schedule's day at midnight; its distance from today sets the seek bar's starting
	 * position.
	 */
	private Calendar passedCalendar;
	/**
	 * One JSON object per service; null when the key is missing, which makes the page show the
	 * no-results message.
	 */
	private JSONArray serviceNumbers_plus;
	private String fromIata;
	private String toIata;
	
	/**
	 * Today at midnight, the zero point the seek bar counts days from.
	 */
	private Calendar now;
	private Calendar seekbarCalendar;
	/**
	 * Date sent with the next search; starts equal to date and becomes yyyy-MM-dd text once the
	 * seek bar moves.
	 */
	private String seekbarDate;
	
	// views
	private TextView titleView;	
	private SeekBar seekBar;
	private TextView seekBarText;
	private WebView webView;
	private Button button;


	// handler methods
	private Handler submitButtonClickHandler = new Handler() {
		// The progress bar is hidden first, so it never stays visible after any reply.
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			// Codes 1 and 3 open a new results screen, 2 shows the cannot-connect-with-saved-data
			// message, 4 (also sent by handleSubmitButtonClicked when offline) the offline
			// message, and any other code a generic error.
			if (msg.what != 1 && msg.what != 3) {
				if (msg.what == 2) {
					STUtils.displayCantConnectSavedDataMessage(STSearchFlightsResults.this);
				} else if (msg.what == 4) {
					STUtils.displayOfflineMessage(STSearchFlightsResults.this);
				} else {
					STUtils.displayQuickMessage(STSearchFlightsResults.this, STSearchFlightsResults.this.getString(R.string.alert_title_Error));
				}
			} else {
				showFlightSchedule();
			}
		}
	};

	// life cycle
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stsearchflightsresults);
		getTheData();
		getTheViews();
		setTheViews();
	}

	/** Get the data ready for this screen. */
	private void getTheData() {
		// Get hold of the delegate
		myDelegate = STDelegate.getInstance(getApplicationContext());
		// Each optional field is read in its own try block, so a missing key resets only that
		// field and the rest are still read.
		JSONObject flightsScheduleObject = myDelegate.getFlightsScheduleObject();
		if (flightsScheduleObject != null) {
			try {
				serviceNumbers_plus = flightsScheduleObject.getJSONArray("serviceNumbers_plus");
			} catch (JSONException je) {
				serviceNumbers_plus = null;
			}
			
			// These date fields might not be on the object
			date = "";
			try {
				date = flightsScheduleObject.getString("parseableDate");
			} catch (JSONException je) {
				date = "";
			}
			// Used when "parseableDateFmt" is absent; the empty catch below keeps this default.
			String dateFormat = "yyyy-MM-dd";
			try {
				dateFormat = flightsScheduleObject.getString("parseableDateFmt");
			} catch (JSONException je) {
				
			}
			try {
				displayDate = flightsScheduleObject.getString("dateUni");
			} catch (JSONException je) {
				displayDate = date;
			}
			seekbarDate = date;
			passedCalendar = new GregorianCalendar();
			try {
				// Time fields are cleared so the day count against today, also at midnight, covers
				// whole days. If date is empty or doesn't fit the pattern, the catch falls back to
				// today at midnight, so the seek bar starts at 0.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				passedCalendar.setTime(sdf.parse(date));
				passedCalendar.set(Calendar.HOUR_OF_DAY, 0);
				passedCalendar.set(Calendar.MINUTE, 0);
				passedCalendar.set(Calendar.SECOND, 0);
				passedCalendar.set(Calendar.MILLISECOND, 0);
			} catch (Exception e) {
				passedCalendar = new GregorianCalendar();
				passedCalendar.set(Calendar.HOUR_OF_DAY, 0);
				passedCalendar.set(Calendar.MINUTE, 0);
				passedCalendar.set(Calendar.SECOND, 0);
				passedCalendar.set(Calendar.MILLISECOND, 0);

			}

			fromIata = "";
			try {
				fromIata = flightsScheduleObject.getString("fromIATA");
			} catch (JSONException je) {
				fromIata = "";
			}

			toIata = "";
			try {
				toIata = flightsScheduleObject.getString("toIATA");
			} catch (JSONException e) {
				toIata = "";
			}
		} else {
			// With no schedule object, only passedCalendar is set (to the current moment, time
			// included); date, displayDate and the airport codes stay null.
			STUtils.error(TAG, "flightsScheduleObject is null");
			passedCalendar = new GregorianCalendar();
		}
	}

	private void getTheViews() {
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		button = (Button) findViewById(R.id.stSearchFlightsResults_B_Submit);
		titleView = (TextView) findViewById(R.id.stTitleBar);
		seekBar = (SeekBar) findViewById(R.id.stSearchFlightsResults_SB);
		seekBarText = (TextView) findViewById(R.id.stSearchFlightsResults_TV_Progress);
		webView = (WebView) findViewById(R.id.stSearchFlightsResults_WV);
		// Scroll bars are drawn over the content, so they take no width from the page.
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	private void setTheViews() {
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		// Stays hidden until onProgressChanged runs, which is the only place that shows it.
		button.setVisibility(View.INVISIBLE);
		titleView.setText(getString(R.string.phrase_Flights_on) + " " + displayDate);
		
		//  here we set up the seek bar
		now = new GregorianCalendar();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		// Stays 0 when the schedule's day is today or earlier. If STUtils.daysBetween gives 45,
		// the maximum becomes 45 and the thumb sits at the right end; a gap of 10 keeps the
		// existing maximum and puts the thumb at 10.
		long daysGap = 0;
		if (now.getTimeInMillis() < passedCalendar.getTimeInMillis()) {
			daysGap = STUtils.daysBetween(now, passedCalendar);
		}
		if (daysGap > 30) {
			seekBar.setMax((int)daysGap);
			seekBar.setSecondaryProgress((int)daysGap);
		}
		// Set before the listener is attached, so this first position doesn't fire
		// onProgressChanged; the button stays hidden and seekbarDate stays equal to date.
		seekBar.setProgress((int)daysGap);
		seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			// Progress counts days from today's midnight, e.g. progress 3 gives the day three days
			// after today. seekbarDate always uses yyyy-MM-dd, whatever parseableDateFmt the
			// schedule gave; a failure leaves the earlier label, button text and seekbarDate in
			// place.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekbarCalendar = new GregorianCalendar();
				seekbarCalendar.set(Calendar.HOUR_OF_DAY, 0);
				seekbarCalendar.set(Calendar.MINUTE, 0);
				seekbarCalendar.set(Calendar.SECOND, 0);
				seekbarCalendar.set(Calendar.MILLISECOND, 0);
				seekbarCalendar.add(Calendar.DAY_OF_MONTH, progress);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					seekbarDate = STUtils.getFormattedString(sdf, seekbarCalendar);
					SimpleDateFormat sdfUni = new SimpleDateFormat("MMM dd, yyyy");
					String seekBarDisplayDate = STUtils.getFormattedString(sdfUni, seekbarCalendar);
					seekBarText.setText(seekBarDisplayDate);
					button.setText(getString(R.string.phrase_Search_on) + " " + seekBarDisplayDate);
					button.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					
				}
			}
		}));
		
		// The label shows the raw parseable date until the user moves the bar.
		seekBarText.setText(date);
		button.setText(getString(R.string.phrase_Search_on) + " " +displayDate);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSubmitButtonClicked();
			}
		});

		// Set up the web view
		setTheWebView();
	}

	/**
	 * Builds the whole page in one buffer: the theme's CSS, then an "inner" div with one
	 * subTitle/section pair per service, then a bottom rule in the theme's separator colour.
	 */
	private void setTheWebView() {
		StringBuffer sb = new StringBuffer();
		STTheme defaultTheme = myDelegate.getDefaultTheme();
		sb.append(defaultTheme.getCSS());
		sb.append("<div class=\"inner\">");
		if (serviceNumbers_plus != null && serviceNumbers_plus.length() > 0) {
			// A list entry that isn't a JSON object is logged and skipped; the other services
			// still render.
			for (int i = 0; i < serviceNumbers_plus.length(); i++) {
				try {
					JSONObject service = serviceNumbers_plus.getJSONObject(i);
					// Get the fields we want to display
					String serviceNo = "";
					String codesharedFlightNumber = "";
					try {
						serviceNo = service.getString("serviceNo");
					} catch (JSONException je) {
						serviceNo = "";
					}
					// Special handling for codeshared flights - comma separated
					if (serviceNo != null) {
						// E.g. "X1,Y2" gives serviceNo "X1" and codesharedFlightNumber "Y2"; with
						// more commas, everything after the first one goes to the codeshare text.
						if (serviceNo.indexOf(",") != -1) {
							try {
								String origServiceNo = serviceNo;
								serviceNo = serviceNo.substring(0, serviceNo.indexOf(","));
								codesharedFlightNumber = origServiceNo.substring(origServiceNo.indexOf(",") + 1);
							} catch (Exception e) {
								codesharedFlightNumber = "";
							}
						}
					}

					String frmTerminal = "";
					try {
						frmTerminal = service.getString("frmTerminal");
					} catch (JSONException je) {
						frmTerminal = "";
					}
					String toTerminal = "";
					try {
						toTerminal = service.getString("toTerminal");
					} catch (JSONException je) {
						toTerminal = "";
					}
					// Times arrive as strings; a missing or non-numeric value becomes 0, so that
					// part of the time is shown as zero.
					int hourOfDep = 0;
					try {
						hourOfDep = Integer.parseInt(service.getString("hour"));
					} catch (JSONException | NumberFormatException je) {
						hourOfDep = 0;
					}
					int minOfDep = 0;
					try {
						minOfDep = Integer.parseInt(service.getString("minutes"));
					} catch (JSONException | NumberFormatException je) {
						minOfDep = 0;
					}
					int hourOfArr = 0;
					try {
						hourOfArr = Integer.parseInt(service.getString("arHour"));
					} catch (JSONException | NumberFormatException je) {
						hourOfArr = 0;
					}
					int minOfArr = 0;
					try {
						minOfArr = Integer.parseInt(service.getString("arMinute"));
					} catch (JSONException | NumberFormatException je) {
						minOfArr = 0;
					}
					String duration = "";
					try {
						duration = service.getString("duration");
					} catch (JSONException je) {
						duration = "";
					}
					// A positive dayDiff adds "+1" with the singular day word, or "+2" and up with
					// the plural, after the duration.
					int daysGap = 0;
					try {
						daysGap = Integer.parseInt(service.getString("dayDiff"));
					} catch (JSONException | NumberFormatException je) {
						daysGap = 0;
					}
					String airline = "";
					try {
						airline = service.getString("carrier");
					} catch (JSONException je) {
						airline = "";
					}
					StringBuffer title = new StringBuffer();
					title.append(airline);
					// The title is the carrier, plus "(HH:MM serviceNo)" only when a service
					// number is present.
					if (serviceNo != null && !serviceNo.equals("")) {
						title.append(" (").append(STUtils.pad(hourOfDep)).append(":").append(STUtils.pad(minOfDep)).append(" ").append(serviceNo).append(")");

					}
					StringBuffer codeshareSB = new StringBuffer();
					if (codesharedFlightNumber != null && !codesharedFlightNumber.equals("")) {
						codeshareSB.append(getString(R.string.phrase_Codeshared_by)).append(":").append(codesharedFlightNumber);
					}
					StringBuffer departsSB = new StringBuffer();
					departsSB.append(getString(R.string.subtitle_Departs)).append(" ").append(fromIata);
					// A terminal of "0" is treated like a missing one and left out; the same holds
					// for the arrival terminal.
					if (frmTerminal != null && !frmTerminal.equals("") && !frmTerminal.equals("0")) {
						departsSB.append(" ").append(frmTerminal);
					}
					departsSB.append(" ").append(getString(R.string.text_at)).append(" ").append(STUtils.pad(hourOfDep)).append(":").append(STUtils.pad(minOfDep));

					StringBuffer arrivesSB = new StringBuffer();
					arrivesSB.append(getString(R.string.subtitle_Arrives)).append(" ").append(toIata);
					if (toTerminal != null && !toTerminal.equals("") && !toTerminal.equals("0")) {
						arrivesSB.append(" ").append(toTerminal);
					}
					arrivesSB.append(" ").append(getString(R.string.text_at)).append(" ").append(STUtils.pad(hourOfArr)).append(":").append(STUtils.pad(minOfArr));


					StringBuffer durationSB = new StringBuffer();
					// The duration label appears only when the carrier is known; the day suffix
					// below is added either way.
					if (airline != null && !airline.equals("")) {
						durationSB.append(getString(R.string.word_Duration)).append(":").append(duration);
					}
					if (daysGap > 0) {
						durationSB.append(" ").append("+").append(daysGap);
						if (daysGap == 1) {
							durationSB.append(" ").append(getString(R.string.word_day));
						} else {
							durationSB.append(" ").append(getString(R.string.word_days));
						}
					}

					sb.append("<div class=\"subTitle\">");
					sb.append(title);
					sb.append("</div>");
					sb.append("<div class=\"section\">");
					// The codeshare line is appended even when empty, so such sections start with
					// a blank line.
					sb.append(codeshareSB);
					sb.append("<br/>");
					sb.append(departsSB);
					sb.append("<br/>");
					sb.append(arrivesSB);
					sb.append("<br/>");
					sb.append(durationSB);
					sb.append("</div>");
				} catch (JSONException e) {
					STUtils.error(TAG, "Error getting service " + i, e);
				}
			}
		} else {
			//there are no results ....
			sb.append("<div style=\"margin-bottom: 10pt\">");
			// Reached when the service list is null or empty.
			sb.append(getString(R.string.phrase_No_results_found));
			sb.append("</div>");
		}
		// Bottom bar
		sb.append("<div style=\"height:10pt; border-bottom: 1px solid ");
		sb.append(defaultTheme.getHex_tableCellSeparatorColor());
		sb.append("\">&nbsp;</div>");
		sb.append("</div></body></html>");
		webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	// utilities
	private void handleSubmitButtonClicked() {
		// Offline mode goes through the same handler with code 4, so hiding the progress bar and
		// showing the message share one path.
		if (myDelegate.isWorkOffline()) {
			// Work offline
			submitButtonClickHandler.sendEmptyMessage(4);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			// Searches the day picked on the seek bar, or the original date if the bar was never
			// moved.
			STFlightsScheduleGetter sfsg = new STFlightsScheduleGetter(this, submitButtonClickHandler, getApplicationContext(), seekbarDate, fromIata, toIata);			
			sfsg.start();			
		}
	}

	private void showFlightSchedule() {
		try {
			// Opens another instance of this screen with request code 201 rather than refreshing
			// this one; the new instance builds itself from the delegate's schedule object.
			Intent myIntent = new Intent(this, STSearchFlightsResults.class);
			startActivityForResult(myIntent, 201);
		} catch (Exception e) {
			STUtils.error(TAG, "Trouble loading STSearchFlightsResults class", e);
			// TODO beef up error message
			STUtils.displayDebugMessage(this, getString(R.string.alert_title_Error));
		}
	}


	// overrides to external objects
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The trip menu needs both the in-trip flag and a non-null trip id; otherwise the no-trip
		// menu is used.
		if (myDelegate.isInTrip() && myDelegate.getCurrentTripId() != null) {
			// We are in a trip so call the standard menu
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			// We are not in a trip
			inflater.inflate(R.menu.notrip_menu, menu);			
		}
		return(true);
	}

	// overrides to superclass
	@Override
	public void closePage() {
		finish();
	}

	@Override
	public void closeApp() {
		// Result codes tell the launching activity to close as well or to return to the start;
		// closeApp attaches an empty Intent, backToStart none.
		this.setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}

	@Override
	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		finish();
	}	

}
