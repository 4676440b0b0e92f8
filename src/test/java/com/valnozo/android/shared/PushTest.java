/*
 * Checks push notifications, the notification settings, the daily alarm and promotion screens
 * against the server run by StandInServer. A push goes through GCMBroadcastReceiver, which starts
 * a service. runPushService then takes that started intent and runs the service's onHandleIntent
 * on the test thread. open finds the posted notification by its payload and builds
 * STNotificationView from that notification's saved intent. Changes on the server are checked by
 * re-reading the member record from StandInServer.STORE, and Screens.waitForWorkers follows each
 * step that sends a request.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Data;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
	}

	@Test
	public void firstUseDialogTurnsPushOnWithTheChosenAccountAndSettingsTurnItOff() throws Exception {
		// signIn returns the member as it was at sign-in, so member(member) re-reads the stored
		// record each time a server change is checked.
		JSONObject member = Screens.signIn("push.onoff@example.com");
		addAccounts("jo@gmail.com", "jo.work@gmail.com");
		Robolectric.buildActivity(STStart.class).setup();
		// Picks item 2 of the first-use dialog that the start screen opens; the checks below
		// expect the second account added above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The service intent carries the registration id, which the server is then expected to
		// hold under "c2dmAK".
		String regId = runPushService().getStringExtra("registration_id");
		Screens.waitForWorkers(1500);
		assertEquals("jo.work@gmail.com", member(member).getString("c2dmA"));
		assertEquals(regId, member(member).getString("c2dmAK"));

		STSettings settings = Robolectric.buildActivity(STSettings.class).setup().get();
		// Turning the toggle off leaves another service intent that must also be run by hand
		// before the server shows push as off and the key as removed.
		settings.findViewById(R.id.epnToggle).performClick();
		runPushService();
		Screens.waitForWorkers(1500);
		assertFalse(member(member).getBoolean("c2dmON"));
		assertFalse(member(member).has("c2dmAK"));
	}

	@Test
	public void aPushShowsANotificationThatOpensItsOwnMessage() throws Exception {
		// This push carries promotion 1 and a question id with its type; the second push leaves
		// every optional extra null.
		push("Which gate for BA2660?", "community", promo(1).toString(), "77", "airport");
		push("No type given", null, null, null, null);
		STNotificationView view = open("Which gate for BA2660?");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Fast track security", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		// The dialog's icon is loaded by a worker, so it is checked only after the wait.
		Screens.waitForWorkers(1000);
		assertNotNull(((ImageView) dialog.findViewById(R.id.iconView)).getDrawable());
		dialog.findViewById(R.id.promoTable).performClick();
		assertEquals(STPromo.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		dialog.findViewById(R.id.cqText).performClick();
		Intent question = shadowOf(view).getNextStartedActivity();
		assertEquals(STCommunityQuestionsView.class.getName(), question.getComponent().getClassName());
		// The question id is pushed as the string "77" and read back here as a long extra; -1 is
		// the default that would mean it is missing.
		assertEquals(77L, question.getLongExtra("reId", -1));
		assertEquals("airport", question.getStringExtra("cqt"));
		dialog.findViewById(R.id.ib_fbshare).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(view).getNextStartedActivity().getAction());
		dialog.findViewById(R.id.ib_settings).performClick();
		// The settings button opens the splash, which after its delay hands over to the settings
		// screen.
		STSplash splash = Screens.next(view, STSplash.class);
		Screens.waitForWorkers(3500);
		assertNotNull(Screens.next(splash, STSettings.class));

		// A push without a type shows its payload as HTML in the web view, which webData reads
		// back.
		view = open("No type given");
		assertTrue(webData(ShadowDialog.getLatestDialog(), R.id.webView_notifications_content).contains("No type given"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_Open_Streamthru).performClick();
		assertEquals(STStart.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		// The notification is opened again for the dismiss check, because the previous screen was
		// already used to start another one.
		view = open("No type given");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_Dismiss).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void theOtherVariantsPushServicesShowAMessageToo() throws Exception {
		for (Class<? extends GCMBaseIntentService> variant : java.util.Arrays.<Class<? extends GCMBaseIntentService>>asList(
				com.valnozo.android.streamthru.GCMIntentService.class, com.valnozo.android.streamthru.schiphol.GCMIntentService.class)) {
			// The message goes straight to each variant's service with type "flight", skipping the
			// receiver.
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "From " + variant.getName())
					.putExtra("messagetype", "flight");
			// buildService(...).create() runs the service's onCreate before onHandleIntent is
			// called directly.
			Robolectric.buildService(variant, message).create().get().onHandleIntent(message);
			open("From " + variant.getName());
			assertTrue(webData(ShadowDialog.getLatestDialog(), R.id.webView_notifications_content).contains("From " + variant.getName()));
		}
	}

	@Test
	public void settingsKeepTheirChoicesAndSendThemToTheServer() throws Exception {
		JSONObject member = Screens.signIn("push.settings@example.com");
		Screens.addTrip("push.settings@example.com", "BA2660,LGW,BCN," + Screens.day(2));
		addAccounts("jo@gmail.com", "jo.work@gmail.com");
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		ListView rows = (ListView) start.findViewById(R.id.stStartListView);
		// The row is found by its "text1" title; the view passed is null and the id is 0.
		rows.performItemClick(null, Screens.rows(rows).indexOf("Set up notifications"), 0);
		STSettings settings = Screens.next(start, STSettings.class);
		((Spinner) settings.findViewById(R.id.epnSpinner)).setSelection(1);
		// With the spinner on its second entry, turning push on is expected to register the second
		// account added.
		settings.findViewById(R.id.epnToggle).performClick();
		runPushService();
		Screens.waitForWorkers(1500);
		assertEquals("jo.work@gmail.com", member(member).getString("c2dmA"));

		settings = Robolectric.buildActivity(STSettings.class).setup().get();
		// A fresh settings screen loads the community-push flag from the server, and the wait lets
		// that reply arrive before the flag is read.
		Screens.waitForWorkers(1000);
		assertFalse(member(member).getBoolean("canSendCommunityPush"));
		settings.findViewById(R.id.ecpnToggle).performClick();
		Screens.waitForWorkers(1500);
		assertTrue(member(member).getBoolean("canSendCommunityPush"));

		settings.findViewById(R.id.offlineToggle).performClick();
		settings.findViewById(R.id.locationToggle).performClick();
		// After the offline and location toggles, the delegate is cleared so the splash must
		// rebuild it from stored preferences, which shows the choices were kept.
		Screens.resetDelegate();
		Robolectric.buildActivity(STSplash.class).setup();
		assertTrue(STDelegate.getInstance(app()).isWorkOffline());
		assertTrue(STDelegate.getInstance(app()).isNoGPS());
		// The wait lets the splash's workers finish within this test.
		Screens.waitForWorkers(3500);
	}

	@Test
	public void theDailyAlarmGoesToItsReceiverAtTheChosenTime() throws Exception {
		Screens.signIn("push.daily@example.com");
		Robolectric.buildActivity(STStart.class).setup();
		STSettings settings = Robolectric.buildActivity(STSettings.class).setup().get();
		assertTrue(((ToggleButton) settings.findViewById(R.id.dailyNotificationsToggle)).isChecked());
		settings.findViewById(R.id.dailyNotificationsTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// The picker is set to the current hour and minute, and the preference stores them as four
		// digits, so 9:05 becomes "0905".
		picker.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(String.format("%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), STUtils.getStringPreference("ST_ALARM_SET", app()));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Compares minutes of the day, hour times 60 plus minute: 14:30 gives 870 on both sides,
		// whatever day the alarm falls on.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// Because the chosen minute is the current one, this checks that the alarm was not
		// scheduled in the past.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The pending intent's saved intent must target STAlarmReceiver.
		assertEquals(STAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aPromotionSentBySmsIsAcknowledged() throws Exception {
		openTrip("push.sms@example.com");
		STPromo promo = promoScreen(1);
		assertEquals("Send me the offer by SMS", ((TextView) promo.findViewById(R.id.stPromoButton)).getText().toString());
		promo.findViewById(R.id.stPromoButton).performClick();
		Screens.waitForWorkers(1500);
		// The expected message combines the given name and mobile number sent at sign-in with the
		// promotion's title.
		assertEquals("Thanks Jo, your offer \"Fast track security\" is on its way by SMS to +447700900123.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void promotionsShowABarcodeDialAndOpenTheirPage() throws Exception {
		Screens.signIn("push.promos@example.com");
		STPromo barcode = promoScreen(2);
		// Promotion 2 shows a barcode page whose URL appears in the HTML loaded into the web view,
		// and it has no action button.
		assertTrue(webData(barcode.getWindow().getDecorView(), R.id.stPromoWebView)
				.contains("http://localhost:18088/barcode/barcode?headless=true&type=EAN13&data=5012345678900"));
		assertEquals(android.view.View.GONE, barcode.findViewById(R.id.stPromoButton).getVisibility());
		STPromo call = promoScreen(3);
		// Promotion 3's button starts a dial intent with a tel: URI rather than placing the call.
		call.findViewById(R.id.stPromoButton).performClick();
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+31205550123", dial.getDataString());
		STPromo web = promoScreen(4);
		String url = shadowOf((WebView) web.findViewById(R.id.stPromoWebView)).getLastLoadedUrl();
		// Promotion 4 loads a URL that ends in its id, and read fetches that URL to check the page
		// text.
		assertTrue(url, url.endsWith("&promoId=4"));
		assertTrue(read(url).contains("Lounge pass"));
	}

	@Test
	public void theEventsGuideOpensInItsViewer() throws Exception {
		openTrip("push.web@example.com");
		STYourTripMenu menu = Robolectric.buildActivity(STYourTripMenu.class).setup().get();
		ListView rows = (ListView) menu.findViewById(R.id.stYourTripMenuListView);
		rows.performItemClick(null, Screens.rows(rows).indexOf("Events guide"), 0);
		STUrlViewer events = Screens.next(menu, STUrlViewer.class);
		String url = shadowOf((WebView) events.findViewById(R.id.stWebView)).getLastLoadedUrl();
		// The viewer must load exactly the URL the delegate holds for events.
		assertEquals(STDelegate.getInstance(app()).getEventsURL(), url);
		assertTrue(read(url).contains("Magic Fountain show"));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static JSONObject member(JSONObject member) {
		// Looks the member up by id in the store's "members" table; optLong yields 0 when the id
		// is absent.
		return StandInServer.STORE.find("members", "id", member.optLong("id"));
	}

	private static void addAccounts(String... names) {
		for (String name : names) {
			// Each name becomes an account of type "com.google" in the shadow account manager.
			shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
		}
	}

	/** Signs in, adds a trip from Gatwick and opens it from the start screen (a=16 home). */
	private static void openTrip(String email) throws Exception {
		Screens.signIn(email);
		Screens.addTrip(email, "BA2660,LGW,BCN," + Screens.day(2));
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		((ListView) start.findViewById(R.id.stStartListView)).performItemClick(null, 1, 0);
		// The tap on row 1, with a null view, opens the trip; the 3500 ms wait lets its requests
		// finish.
		Screens.waitForWorkers(3500);
	}

	/** Runs the push service the GCM stand-in started last, as Android would; returns the intent it got. */
	private static Intent runPushService() throws Exception {
		// getNextStartedService takes the next started service intent off the shadow's queue; if
		// none was started, the intent is null and getComponent throws.
		Intent intent = shadowOf(app()).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<GCMBaseIntentService> service = (Class<GCMBaseIntentService>) Class.forName(intent.getComponent().getClassName());
		// create runs onCreate, and then onHandleIntent runs synchronously on the test thread.
		Robolectric.buildService(service, intent).create().get().onHandleIntent(intent);
		return intent;
	}

	private static void push(String payload, String type, String promojo, String cqId, String cqType) throws Exception {
		// The receiver gets a RECEIVE intent shaped like one from GCM; null extras stay null,
		// which the no-type push depends on.
		new GCMBroadcastReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload)
				.putExtra("messagetype", type).putExtra("promojo", promojo).putExtra("cqId", cqId).putExtra("cqType", cqType));
		runPushService();
	}

	/** Taps the status-bar notification that shows the payload. */
	private static STNotificationView open(String payload) {
		NotificationManager manager = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
		// Every posted notification is checked. The first one whose content intent carries the
		// payload under "passedNotification" is opened; otherwise the test fails with the payload
		// named.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			if (payload.equals(intent.getStringExtra("passedNotification"))) {
				return Robolectric.buildActivity(STNotificationView.class, intent).setup().get();
			}
		}
		throw new AssertionError("no notification shows " + payload);
	}

	private static JSONObject promo(int id) throws Exception {
		// Promotion ids start at 1, so id 1 reads array element 0.
		return Data.get("promos.json").getJSONArray("promos").getJSONObject(id - 1);
	}

	/** Pushes the promotion, taps its notification and its promotion row. */
	private static STPromo promoScreen(int id) throws Exception {
		// The payload "Offer <id>" differs for each promotion, so open finds this push and not an
		// earlier one.
		push("Offer " + id, "promo", promo(id).toString(), null, null);
		STNotificationView view = open("Offer " + id);
		ShadowDialog.getLatestDialog().findViewById(R.id.promoTable).performClick();
		return Screens.next(view, STPromo.class);
	}

	private static String webData(Object from, int id) {
		// Accepts either a Dialog or a View; anything else fails the cast.
		android.view.View view = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.view.View) from).findViewById(id);
		// Returns the HTML passed to the web view's last loadDataWithBaseURL call.
		return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
	}

	private static String read(String url) throws Exception {
		// Spaces become '+' so the URL parses. The "\\A" delimiter makes the whole stream a single
		// token, and an empty body makes next throw.
		Scanner in = new Scanner(new URL(url.replace(' ', '+')).openStream(), "UTF-8").useDelimiter("\\A");
		String page = in.next();
		in.close();
		return page;
	}
}
