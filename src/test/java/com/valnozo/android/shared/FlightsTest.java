/*
 * Robolectric tests of the flight screens. The getters are started directly on a plain Activity
 * with a handler on the main looper, which keeps the what of the last message it handles in
 * sent[0]; the screens are then built and their lists and pages checked. openTrip puts a signed-in
 * member inside a new trip through the shared STDelegate before any of this.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The flight jobs, each from its first flights screen (the trip menu and trip home that lead there
 * belong to the trips work): the entry screens' fetches run as those screens run them.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightsTest {

	private STDelegate delegate;
	/**
	 * One slot the handler writes and the tests read after a wait; it stays 0 until a message is
	 * handled.
	 */
	private final int[] sent = { 0 };
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			sent[0] = msg.what;
		}
	};

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
		delegate = STDelegate.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void tripFlightsListOpenRefreshAlternatesAndOfflineFile() throws Exception {
		String trip = openTrip("flights-list@example.com", "EZY8519,LGW,BCN," + Screens.day(10) + ";BA2661,BCN,LGW," + Screens.day(17));
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// The getter is given a plain Activity and must have sent 1 once the wait is over.
		new STFlightsGetter(menu, handler, menu, trip).start();
		Screens.waitForWorkers(1500);
		assertEquals(1, sent[0]);
		// The list is built after the fetch and must show one row per flight, outward then return.
		STFlights flights = Robolectric.buildActivity(STFlights.class, new Intent().putExtra("passedAlert", 401)).setup().get();
		ListView list = (ListView) flights.findViewById(R.id.stFlightsListView);
		assertEquals(Arrays.asList("to Barcelona El Prat", "to London Gatwick"), Screens.rows(list));
		list.performItemClick(null, 0, 0);
		STFlight flight = Screens.next(flights, STFlight.class);
		assertTrue(html(flight, R.id.stFlight_WV).contains("EZY8519"));
		flight.findViewById(R.id.stRefresh).performClick();
		// Refresh gets a longer wait before the page must show the refreshed line.
		Screens.waitForWorkers(2500);
		assertTrue(html(flight, R.id.stFlight_WV).contains("Refreshed: "));
		flight.findViewById(R.id.stFlight_B_AlternateFlights).performClick();
		Screens.waitForWorkers(1500);
		Screens.next(flight, STAlternateFlights.class);
		// Offline, the getter must send 4 instead, and the trip kept in flightsData.txt under
		// email, underscore, trip id must still hold both flights.
		delegate.setWorkOffline(true);
		new STFlightsGetter(menu, handler, menu, trip).start();
		Screens.waitForWorkers(500);
		assertEquals(4, sent[0]);
		assertEquals(2, STUtils.getFromFile("flightsData.txt", "flights-list@example.com_" + trip, menu).getJSONObject("trip")
				.getJSONArray("flights").length());
	}

	@Test
	public void delayedCurrentFlightOffersAlternatesAndMore() throws Exception {
		openTrip("flights-current@example.com", "EZY8519,LGW,BCN," + Screens.day(12));
		STFlightCurrent current = Robolectric.buildActivity(STFlightCurrent.class).setup().get();
		current.findViewById(R.id.stRefresh).performClick();
		Screens.waitForWorkers(1500);
		// The refreshed page must report the flight delayed before alternates are asked for.
		assertTrue(html(current, R.id.stFlightCurrent_WV).contains("Delayed"));
		current.findViewById(R.id.stFlightCurrent_B_AlternateFlights).performClick();
		Screens.waitForWorkers(1500);
		STAlternateFlights alternates = Screens.next(current, STAlternateFlights.class);
		// Rows read flight, time and the date in EEE d MMM yyyy form for the same Screens.day.
		assertEquals(Arrays.asList("BA2660 at 07:15 on " + Screens.day(12, "EEE d MMM yyyy"), "VY7825 at 18:40 on " + Screens.day(12, "EEE d MMM yyyy")),
				Screens.rows((ListView) alternates.findViewById(R.id.stAlternateFlights_LV_DataList)));
		alternates.findViewById(R.id.stAlternateFlights_B_More).performClick();
		Screens.waitForWorkers(1500);
		// More opens a second alternates screen whose first row is another flight, with text3
		// giving its distance from the airport.
		ListView more = (ListView) Screens.next(alternates, STAlternateFlights.class).findViewById(R.id.stAlternateFlights_LV_DataList);
		assertEquals("BA478 at 14:10 on " + Screens.day(12, "EEE d MMM yyyy"), Screens.rows(more).get(0));
		assertTrue(((java.util.Map<?, ?>) more.getAdapter().getItem(0)).get("text3").toString().startsWith("25 miles from London Gatwick"));
	}

	@Test
	public void scheduleSearchThenAnotherDay() throws Exception {
		Screens.signIn("flights-search@example.com");
		STSearchFlightsForm form = Robolectric.buildActivity(STSearchFlightsForm.class).setup().get();
		AutoCompleteTextView from = (AutoCompleteTextView) form.findViewById(R.id.stSearchFlights_ACTV_Departure_airport);
		from.setText("Gatw");
		// Suggestions for the partial name come from a background fetch, so the field is set to
		// the first one only after a longer wait.
		Screens.waitForWorkers(3500);
		from.setText(from.getAdapter().getItem(0).toString());
		((TextView) form.findViewById(R.id.stSearchFlights_ACTV_Destination_airport)).setText("Barcelona El Prat (BCN)");
		form.findViewById(R.id.stSearchFlights_B_Submit).performClick();
		Screens.waitForWorkers(1500);
		STSearchFlightsResults results = Screens.next(form, STSearchFlightsResults.class);
		assertEquals("Flights on " + Screens.day(0, "EEE d MMM yyyy"), ((TextView) results.findViewById(R.id.stTitleBar)).getText().toString());
		assertTrue(html(results, R.id.stSearchFlightsResults_WV).contains("easyJet (13:05 EZY8519)"));
		((SeekBar) results.findViewById(R.id.stSearchFlightsResults_SB)).setProgress(2);
		// With the seek bar at 2, submitting must open results titled for Screens.day(2), where
		// the first search was titled for day 0.
		results.findViewById(R.id.stSearchFlightsResults_B_Submit).performClick();
		Screens.waitForWorkers(1500);
		STSearchFlightsResults later = Screens.next(results, STSearchFlightsResults.class);
		assertEquals("Flights on " + Screens.day(2, "EEE d MMM yyyy"), ((TextView) later.findViewById(R.id.stTitleBar)).getText().toString());
	}

	@Test
	public void airportGuideDownToAPlaceAndRewind() throws Exception {
		openTrip("flights-airport@example.com", "BA2660,LGW,BCN," + Screens.day(20));
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// The getter runs and is waited on before the first list screen is built.
		new STAirportGetter(menu, handler, menu, "-1", "", 0, "-1").start();
		Screens.waitForWorkers(1000);
		STAirportList top = Robolectric.buildActivity(STAirportList.class).setup().get();
		STAirportList level = top;
		// Each string is the rows expected one level down after tapping row 0 of the level above,
		// joined with commas.
		String[] expected = { "Fashion, Books and news, Duty free", "North Terminal, South Terminal", "Jetstream Clothing" };
		for (String rows : expected) {
			((ListView) level.findViewById(R.id.stAirportListListView)).performItemClick(null, 0, 0);
			Screens.waitForWorkers(1000);
			level = Screens.next(level, STAirportList.class);
			assertEquals(rows, TextUtils.join(", ", Screens.rows((ListView) level.findViewById(R.id.stAirportListListView))));
		}
		((ListView) level.findViewById(R.id.stAirportListListView)).performItemClick(null, 0, 0);
		Screens.waitForWorkers(1000);
		// Row 0 of the third level opens the place itself.
		STAirportFinal place = Screens.next(level, STAirportFinal.class);
		assertTrue(html(place, R.id.stAirportFinalWebView).contains("Opening hours:</b><br/>05:00 - 21:00"));
		place.findViewById(R.id.stRewind).performClick();
		// The place's rewind result code is handed back to the level that opened it, which must
		// then finish.
		shadowOf(level).receiveResult(place.getIntent(), shadowOf(place).getResultCode(), null);
		assertTrue(level.isFinishing());
		// The top list, given result code 904, must stay open.
		shadowOf(top).receiveResult(new Intent(top, STAirportList.class), 904, null);
		assertTrue(!top.isFinishing());
	}

	/** Signs in, adds the trip and makes it the open one, as opening it from the start screen does. */
	private String openTrip(String email, String flights) throws Exception {
		Screens.signIn(email);
		String trip = Screens.addTrip(email, flights);
		// The trip is made current only after it exists, and the returned id is what the getters
		// and the cache key use.
		delegate.setCurrentTripId(trip);
		delegate.setInTrip(true);
		return trip;
	}

	private static String html(Activity screen, int webView) {
		// Reads the HTML last given to loadDataWithBaseURL.
		return shadowOf((WebView) screen.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}
}
