/*
 * Exercises the trip list on STStart and the screens it leads to: opening a trip's home,
 * refreshing, working offline, reopening through result codes, adding a trip with the wizard, and
 * deleting one. Tests sign a member in through Screens and store trips on the StandInServer before
 * building STStart, so the list comes from there. openTrip keeps the STStart it builds in the
 * start field, which later steps of the same test use to go back to the list. pickDate fills any
 * date step through the dialog its button opens, and the main looper is idled after dialog clicks
 * so posted work runs before the asserts.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from a reset delegate.
		Screens.resetDelegate();
	}

	/**
	 * The list shows Add a trip, then one row per trip named by its destination city, then Delete
	 * trip.
	 */
	@Test
	public void theTripListShowsTheMembersTripsAndRefreshFetchesThemAgain() throws Exception {
		Screens.signIn("list@trips.test");
		Screens.addTrip("list@trips.test", "BA2660,LGW,BCN," + Screens.day(10));
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		ListView rows = (ListView) start.findViewById(R.id.stStartListView);
		assertEquals(Arrays.asList("Add a trip", "Barcelona", "Delete trip"), Screens.rows(rows));
		Screens.addTrip("list@trips.test", "EZY8851,LGW,AMS," + Screens.day(5));
		// The cached trips are cleared first, so refresh has to fetch from the server, where the
		// Amsterdam trip was just added.
		STDelegate.getInstance(start).setTripsJSON(null);
		start.findViewById(R.id.stRefresh).performClick();
		Screens.waitForWorkers(1500);
		// The new trip, out on day 5, comes before Barcelona on day 10.
		assertEquals(Arrays.asList("Add a trip", "Amsterdam", "Barcelona", "Delete trip"), Screens.rows(rows));
	}

	@Test
	public void aTripOpensOnItsHomeWithTheFlightHeaderTheRowsAndTheAlertThatSavedMessagesShow() throws Exception {
		STTripHome home = openTrip("open@trips.test", "EZY8519,LGW,BCN," + Screens.day(1) + ";BA2661,BCN,LGW," + Screens.day(4));
		// Opening the trip shows a Flight delayed alert. Dismissing it and idling the main looper
		// lets the home finish updating before its views are checked.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Flight delayed", shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.stTripHomeFlightSection).getVisibility());
		assertEquals("Delayed", ((Button) home.findViewById(R.id.stTripHomeFlightButton)).getText().toString());
		ListView rows = (ListView) home.findViewById(R.id.stTripHomeListView);
		assertEquals(Arrays.asList("To London Gatwick", "Save time at the airport", "0 items for today", "Airport guide", "Airport guide",
				"null", "2 traffic incidents near the airport", "Weather in Barcelona", "Weather at home", "Your guide to",
				"Events guide to", "Fast track security", "Facebook", "More"), Screens.rows(rows));
		// a listed flight opens that flight, the header the top one
		rows.performItemClick(null, 0, 0);
		// Row 0, To London Gatwick, opens STFlightCurrent on the return leg BA2661, while the
		// header button picks the outbound EZY8519.
		assertEquals(STFlightCurrent.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("BA2661", STDelegate.getInstance(home).getCurrentFlightJSON().getString("serviceNo"));
		home.findViewById(R.id.stTripHomeFlightButton).performClick();
		assertEquals("EZY8519", STDelegate.getInstance(home).getCurrentFlightJSON().getString("serviceNo"));
		// Saved messages, under Your account in the More menu, keep the delay notice that was
		// shown on opening.
		STYourAccountMenu account = Screens.next(AccountTest.moreMenu("Your account"), STYourAccountMenu.class);
		Screens.tap(AccountTest.list(account, R.id.stYourAccountMenuListView), "Saved messages");
		STAlerts alerts = Screens.next(account, STAlerts.class);
		assertTrue(shadowOf((WebView) alerts.findViewById(R.id.stWebView)).getLastLoadDataWithBaseURL().data
				.contains("EZY8519 to Barcelona: Expected 95 minutes late"));
	}

	@Test
	public void theTripHomeRefreshesItsRowsAndOfflineFallsBackToTheSavedHome() throws Exception {
		STTripHome home = openTrip("saved@trips.test", "FR113,LGW,DUB," + Screens.day(1) + ";FR114,DUB,LGW," + Screens.day(3));
		// Dropping the second flight from the server's trip changes what refresh brings back: the
		// first row becomes the check-in row.
		JSONObject trip = StandInServer.STORE.find("trips", "id", STDelegate.getInstance(home).getCurrentTripId());
		trip.getJSONArray("flights").remove(1);
		home.findViewById(R.id.stRefresh).performClick();
		Screens.waitForWorkers(1500);
		ListView rows = (ListView) home.findViewById(R.id.stTripHomeListView);
		assertEquals("Save time at the airport", Screens.rows(rows).get(0));
		rows.performItemClick(null, 0, 0);
		// For this flight, the check-in row opens the airline's check-in address in a browser
		// intent.
		assertEquals("https://www.ryanair.com/gb/en/check-in", shadowOf(home).getNextStartedActivity().getDataString());
		// offline, the trip opens on the home saved last time
		STDelegate.getInstance(home).setWorkOffline(true);
		((ListView) start.findViewById(R.id.stStartListView)).performItemClick(null, 1, 0);
		// Row 1 of the kept start list is the trip again. Offline, its home is built from what was
		// saved, and the alert says so.
		Screens.waitForWorkers(300);
		home = Screens.next(start, STTripHome.class);
		assertEquals(home.getString(R.string.alert_Offline_saved_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		rows = (ListView) home.findViewById(R.id.stTripHomeListView);
		// The saved home still begins with the same rows as the refreshed one.
		assertEquals(Arrays.asList("Save time at the airport", "0 items for today"), Screens.rows(rows).subList(0, 2));
	}

	@Test
	public void theLastTripReopensFromTheOptionsMenuOfADeeperScreen() throws Exception {
		STTripHome home = openTrip("reopen@trips.test", "BA2938,LGW,EDI," + Screens.day(2));
		ListView rows = (ListView) home.findViewById(R.id.stTripHomeListView);
		// The last row, More, opens STYourTripMenu.
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(STYourTripMenu.class.getName(), more.getComponent().getClassName());
		// Handing result 911 back from that menu makes the home finish with 911 too.
		shadowOf(home).receiveResult(more, 911, null);
		assertEquals(911, shadowOf(home).getResultCode());
		// STStart then receives result 911 for its STTripHome request and opens the last trip
		// again.
		shadowOf(start).receiveResult(new Intent(start, STTripHome.class), 911, null);
		Screens.waitForWorkers(1500);
		home = Screens.next(start, STTripHome.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.stTripHomeFlightSection).getVisibility());
		// The reopened home has the Edinburgh trip loaded into getHomeHomeJSON.
		assertEquals("Edinburgh", STDelegate.getInstance(home).getHomeHomeJSON().getString("destination"));
	}

	@Test
	public void aTripIsAddedThroughTheWizardWithItsReturnFlight() throws Exception {
		JSONObject member = Screens.signIn("add@trips.test");
		ActivityController<STStart> controller = Robolectric.buildActivity(STStart.class).setup();
		// Typing gatwick brings London Gatwick (LGW) first among the departure suggestions.
		STAddTrip1 first = addATrip(controller.get(), "gatwick", 7);
		AutoCompleteTextView from = (AutoCompleteTextView) first.findViewById(R.id.staddtrip1_ACTV_Departure_airport);
		assertEquals("London Gatwick (LGW)", from.getAdapter().getItem(0));
		from.setText("London Gatwick (LGW)");
		((AutoCompleteTextView) first.findViewById(R.id.staddtrip1_ACTV_Destination_airport)).setText("Barcelona El Prat (BCN)");
		first.findViewById(R.id.staddtrip1_B_Submit).performClick();
		Screens.waitForWorkers(1500);
		// STAddTrip4 lists the flights for day 7, and position 2 is VY7825 at 18:40.
		STAddTrip4 second = Screens.next(first, STAddTrip4.class);
		Spinner flights = (Spinner) second.findViewById(R.id.stAddTrip4Spinner);
		assertEquals("VY7825 18:40 Vueling", flights.getItemAtPosition(2));
		flights.setSelection(2);
		second.findViewById(R.id.stAddTrip4NextButton).performClick();
		STAddReturnTrip1 third = Screens.next(second, STAddReturnTrip1.class);
		// The return date is day 10. Its STAddReturnTrip4 step is accepted as offered, which adds
		// BA2661.
		pickDate(third, R.id.stAddReturnTrip1PickDate, 10);
		third.findViewById(R.id.stAddReturnTrip1NextButton).performClick();
		Screens.waitForWorkers(1500);
		STAddReturnTrip4 fourth = Screens.next(third, STAddReturnTrip4.class);
		fourth.findViewById(R.id.stAddReturnTrip4NextButton).performClick();
		STAddTrip5 last = Screens.next(fourth, STAddTrip5.class);
		// The summary lists both legs before Finish sends them.
		assertEquals(2, ((ListView) last.findViewById(R.id.stAddTrip5_LV_FlightList)).getAdapter().getCount());
		last.findViewById(R.id.stAddTrip5FinishButton).performClick();
		Screens.waitForWorkers(1500);
		// Finish ends the wizard with BACK_TO_CLOSE_ADDTRIP, and the server holds both flights in
		// order.
		assertEquals(STConstants.BACK_TO_CLOSE_ADDTRIP, shadowOf(last).getResultCode());
		JSONArray sent = StandInServer.STORE.find("trips", "memberId", member.getLong("id")).getJSONArray("flights");
		assertEquals("VY7825 LGW BCN " + Screens.day(7) + ", BA2661 BCN LGW " + Screens.day(10), leg(sent.getJSONObject(0)) + ", " + leg(sent.getJSONObject(1)));
		// Restarting STStart rebuilds its list, now with the new trip.
		controller.pause().stop().restart().resume();
		assertEquals(Arrays.asList("Add a trip", "Barcelona", "Delete trip"),
				Screens.rows((ListView) controller.get().findViewById(R.id.stStartListView)));
	}

	@Test
	public void whereIsMyFlightLeadsToTheNoFlightsPageToReportItOrStartOver() throws Exception {
		Screens.signIn("wimf@trips.test");
		STAddTrip1 first = addATrip(Robolectric.buildActivity(STStart.class).setup().get(), "London Gatwick (LGW)", 3);
		((AutoCompleteTextView) first.findViewById(R.id.staddtrip1_ACTV_Destination_airport)).setText("Edinburgh (EDI)");
		first.findViewById(R.id.staddtrip1_B_Submit).performClick();
		Screens.waitForWorkers(1500);
		STAddTrip4 second = Screens.next(first, STAddTrip4.class);
		Spinner flights = (Spinner) second.findViewById(R.id.stAddTrip4Spinner);
		// Position 1 of the flight spinner is the Where's my flight? entry, not a flight.
		assertEquals("Where's my flight?", flights.getItemAtPosition(1));
		flights.setSelection(1);
		second.findViewById(R.id.stAddTrip4NextButton).performClick();
		STNoFlights none = Screens.next(second, STNoFlights.class);
		none.findViewById(R.id.stNoFlightsButton).performClick();
		Intent report = shadowOf(none).getNextStartedActivity();
		assertEquals(STFeedback.class.getName(), report.getComponent().getClassName());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		// The report text names both airport codes and the date three days out, formatted as MMM
		// dd, yyyy in the default locale.
		assertEquals("I couldn't find my flight from LGW to EDI on " + new SimpleDateFormat("MMM dd, yyyy").format(day.getTime()) + ".",
				report.getStringExtra("msg1"));
		none.findViewById(R.id.stNoFlightsButton2).performClick();
		// The second button starts over: result 903, and the list of flights being added is
		// emptied.
		assertEquals(903, shadowOf(none).getResultCode());
		assertEquals(0, STDelegate.getInstance(none).getAddFlightsList().size());
	}

	@Test
	public void aTripIsDeletedFromTheDeleteTripScreen() throws Exception {
		Screens.signIn("delete@trips.test");
		Screens.addTrip("delete@trips.test", "FR113,LGW,DUB," + Screens.day(3));
		Screens.addTrip("delete@trips.test", "BA2938,LGW,EDI," + Screens.day(6));
		ActivityController<STStart> controller = Robolectric.buildActivity(STStart.class).setup();
		ListView rows = (ListView) controller.get().findViewById(R.id.stStartListView);
		assertEquals(Arrays.asList("Add a trip", "Dublin", "Edinburgh", "Delete trip"), Screens.rows(rows));
		// Row 3 is Delete trip, after Add a trip and the two trips.
		rows.performItemClick(null, 3, 0);
		STDeleteTrips delete = Screens.next(controller.get(), STDeleteTrips.class);
		((ListView) delete.findViewById(R.id.stdeletetrips_LV_Trips)).performItemClick(null, 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 of the delete list is the Edinburgh trip, and the confirmation names it.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("(To Edinburgh on "));
		// a session the server no longer knows gets an error reply: the trips stay and nothing closes
		STDelegate delegate = STDelegate.getInstance(delete);
		// Keeps the real session so it can be restored after the failing attempt.
		String memberId = delegate.getMemberIdString(), uuid = delegate.getUuid();
		delegate.setMemberIdString("0");
		delegate.setUuid("stale");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(1500);
		// The error reply shows alert_Cant_connect, both trips stay cached, and the screen keeps
		// RESULT_CANCELED.
		assertEquals(delete.getString(R.string.alert_Cant_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, delegate.getTripsJSON().length());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(delete).getResultCode());
		// With the session restored, the same pick now deletes the trip.
		delegate.setMemberIdString(memberId);
		delegate.setUuid(uuid);
		((ListView) delete.findViewById(R.id.stdeletetrips_LV_Trips)).performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(1500);
		// A successful delete ends the screen with result 902.
		assertEquals(902, shadowOf(delete).getResultCode());
		controller.pause().stop().restart().resume();
		// rows still belongs to the restarted STStart, which now lists only Dublin.
		assertEquals(Arrays.asList("Add a trip", "Dublin", "Delete trip"), Screens.rows(rows));
	}

	/**
	 * The STStart built by openTrip, kept for steps that go back to the trip list. It is null
	 * until openTrip runs.
	 */
	private STStart start;

	/** Signs in, adds the trip on the server and opens it from the start screen's list. */
	private STTripHome openTrip(String email, String flights) throws Exception {
		Screens.signIn(email);
		Screens.addTrip(email, flights);
		// Stored in the field. Row 1 is the first trip, after the Add a trip row.
		start = Robolectric.buildActivity(STStart.class).setup().get();
		((ListView) start.findViewById(R.id.stStartListView)).performItemClick(null, 1, 0);
		// Waits for the trip home's data before the home is picked up.
		Screens.waitForWorkers(1500);
		return Screens.next(start, STTripHome.class);
	}

	/** From the start screen's Add a trip row: the first step with a date and the departure typed. */
	private STAddTrip1 addATrip(STStart start, String departure, int fromToday) throws Exception {
		((ListView) start.findViewById(R.id.stStartListView)).performItemClick(null, 0, 0);
		// Row 0, Add a trip, opens the first wizard step.
		STAddTrip1 first = Screens.next(start, STAddTrip1.class);
		pickDate(first, R.id.staddtrip1_B_Choose_Departure_Date, fromToday);
		((AutoCompleteTextView) first.findViewById(R.id.staddtrip1_ACTV_Departure_airport)).setText(departure);
		// The long wait lets the departure suggestions load for the typed text.
		Screens.waitForWorkers(3000);
		return first;
	}

	/**
	 * Joins a stored flight as serviceNo, from, to and date with single spaces, for example VY7825
	 * LGW BCN followed by the day-7 string.
	 */
	private static String leg(JSONObject flight) throws Exception {
		return flight.getString("serviceNo") + " " + flight.getString("from") + " " + flight.getString("to") + " " + flight.getString("date");
	}

	/**
	 * Opens the date dialog from the button and sets it to today plus fromToday days. Calendar.add
	 * rolls over month and year ends, and both Calendar.MONTH and updateDate count months from 0.
	 * Idling the main looper lets the date-set handling run before the caller goes on.
	 */
	private static void pickDate(Activity screen, int button, int fromToday) {
		screen.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

}
