package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Shared steps of the screen tests: wait for the workers, follow a screen change, read a list. */
public class Screens {

	public static final String PASSWORD = "secret1";

	/** Forgets the STDelegate singleton that an earlier test filled. */
	public static void resetDelegate() throws Exception {
		Field instance = STDelegate.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Lets the worker threads (which sleep, then post to handlers) finish, then runs what they posted. */
	public static void waitForWorkers(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The screen that from started last, built and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The "text1" of each row a list shows. */
	public static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("text1")));
		}
		return titles;
	}

	/**
	 * Registers the member with the stand-in server (a=06) unless known, and leaves the app signed
	 * in as that member, as STSignin does: secure preferences and delegate. Returns the member.
	 */
	public static JSONObject signIn(String email) throws Exception {
		StandInServer.startIfNotRunning();
		JSONObject reply = call("06", "&gn=Jo&fn=Bloggs&mn=%2B447700900123", email);
		if (reply.has("errors")) {
			reply = call("16", "&tr=true&t=-1", email);
		}
		JSONObject member = reply.getJSONObject("member");
		STDelegate delegate = STDelegate.getInstance(RuntimeEnvironment.getApplication());
		STUtils.setSecureStringPreference("ST_USER_EMAIL", email, RuntimeEnvironment.getApplication());
		STUtils.setSecureStringPreference("ST_UUID", member.getString("uuid"), RuntimeEnvironment.getApplication());
		STUtils.setSecureStringPreference("ST_MEMBER_ID", "" + member.getLong("id"), RuntimeEnvironment.getApplication());
		delegate.setEmail(email);
		delegate.setUuid(member.getString("uuid"));
		delegate.setMemberIdString("" + member.getLong("id"));
		delegate.setMemberJSON(member);
		delegate.setTripsJSON(reply.optJSONArray("trips"));
		return member;
	}

	/**
	 * Adds a trip for the signed-in member through the stand-in server (a=08), flights given as
	 * the app sends them ("BA2660,LGW,BCN,dd/MM/yyyy;..."), and gives the delegate the new list.
	 * Returns the new trip's id.
	 */
	public static String addTrip(String email, String flights) throws Exception {
		JSONObject reply = call("08", "&fl=" + java.net.URLEncoder.encode(flights, "utf-8"), email);
		STDelegate.getInstance(RuntimeEnvironment.getApplication()).setTripsJSON(reply.getJSONArray("trips"));
		long newest = -1;
		for (int i = 0; i < reply.getJSONArray("trips").length(); i++) {
			newest = Math.max(newest, reply.getJSONArray("trips").getJSONObject(i).getLong("id"));
		}
		return "" + newest;
	}

	private static JSONObject call(String action, String params, String email) throws Exception {
		return STUtils.getJSONFromUrl("http://localhost:" + StandInServer.PORT + "/st/secure?a=" + action
				+ "&enme=" + java.net.URLEncoder.encode(STUtils.encrypt(email), "utf-8")
				+ "&enpw=" + java.net.URLEncoder.encode(STUtils.encrypt(PASSWORD), "utf-8") + params);
	}

	/** The day so many days from today, as the app sends it (dd/MM/yyyy) or in that format. */
	public static String day(int fromToday) {
		return day(fromToday, "dd/MM/yyyy");
	}

	public static String day(int fromToday, String format) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		return new SimpleDateFormat(format, Locale.UK).format(day.getTime());
	}

	/** Taps the row of the list whose "text1" is the title. */
	public static void tap(ListView list, String title) {
		int row = rows(list).indexOf(title);
		list.performItemClick(null, row, row);
	}

	/** Hands the result that from finished with back to to, the screen that started it. */
	public static void back(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}
}
