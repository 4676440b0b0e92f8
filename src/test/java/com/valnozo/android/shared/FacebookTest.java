/*
 * Robolectric tests of the Facebook parts of a trip: connecting through the login page,
 * disconnecting in settings, asking on the wall, replying in a thread, and opening community
 * questions from three menus. tripMenu fills the shared STDelegate with a signed-in member and a
 * current trip before any screen is built; login plays the login page's redirect into the connect
 * screen; otherMember and ask let a second member act by calling the server's API address straight
 * from the test. Results are checked on list rows, on loaded pages and in StandInServer.STORE.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Each trip string is flights joined by semicolons, each a flight number, origin code,
	 * destination code and Screens.day value; two members get the same string when one must see
	 * the other's questions.
	 */
	private static final String BARCELONA = "BA2660,LGW,BCN," + Screens.day(2) + ";BA2661,BCN,LGW," + Screens.day(6);
	private static final String AMSTERDAM = "BA2762,LGW,AMS," + Screens.day(2);
	private static final String DUBLIN = "FR113,LGW,DUB," + Screens.day(2);

	private STDelegate delegate;

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
		delegate = STDelegate.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aWallWithoutATokenConnectsThroughFacebooksLoginThenOpens() throws Exception {
		// Not connected: the token is cleared, so the Facebook row must go through the login
		// before the wall.
		STYourTripMenu menu = tripMenu("fb.connect@example.com", "BA2938,LGW,EDI," + Screens.day(2), false);
		tap(menu, R.id.stYourTripMenuListView, "Facebook");
		Screens.back(login(menu), menu);
		// After the login returns, a dialog's positive button is pressed and the background work
		// awaited before the wall is expected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(1500);
		Screens.next(menu, STFBViewControllerFilteredWall.class);
		assertEquals("T0K3N", StandInServer.STORE.find("members", "email", "fb.connect@example.com").getString("fbat"));
	}

	@Test
	public void settingsConnectFacebookThroughItsLoginAndDisconnectIt() throws Exception {
		Screens.signIn("fb.settings@example.com");
		STSettings settings = Robolectric.buildActivity(STSettings.class).setup().get();
		settings.findViewById(R.id.facebookConnectToggle).performClick();
		Screens.back(login(settings), settings);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(1500);
		assertEquals("T0K3N", StandInServer.STORE.find("members", "email", "fb.settings@example.com").getString("fbat"));
		settings.findViewById(R.id.facebookConnectToggle).performClick();
		Screens.waitForWorkers(1500);
		// Disconnecting removes the token field from the server record altogether and clears the
		// stored preference.
		assertFalse(StandInServer.STORE.find("members", "email", "fb.settings@example.com").has("fbat"));
		assertNull(STUtils.getStringPreference("ST_FACEBOOK_TOKEN_" + delegate.getMemberIdString(), settings));
	}

	@Test
	public void aQuestionAskedOnTheWallIsShownThereAndRefreshBringsOthersQuestions() throws Exception {
		// The other member is made first, with the same flights, so the question they ask later
		// belongs on this wall.
		String other = otherMember("fb.ask.other@example.com", AMSTERDAM);
		ActivityController<STFBViewControllerFilteredWall> wall = wall("fb.ask@example.com", AMSTERDAM);
		click(wall.get(), R.id.stFBFilteredWallButton);
		post(wall, STFBAskQuestionViewController.class, R.id.stFBAskQuestionEditText, "Is the metro open late?", R.id.stFBAskQuestionButton);
		assertEquals(Arrays.asList("Is the metro open late?"), Screens.rows(list(wall.get(), R.id.stFBFilteredWallListView)));
		ask(other, "Where to eat near the Rijksmuseum?");
		click(wall.get(), R.id.stRefresh);
		Screens.waitForWorkers(1500);
		// After refresh the other member's later question comes first, ahead of the one posted
		// here.
		assertEquals(Arrays.asList("Where to eat near the Rijksmuseum?", "Is the metro open late?"),
				Screens.rows(list(wall.get(), R.id.stFBFilteredWallListView)));
	}

	@Test
	public void aReplyInAThreadGoesToItsPostAndStaysThereAfterTheWallReorders() throws Exception {
		String other = otherMember("fb.thread.other@example.com", DUBLIN);
		// The other member's question is already there, so it is row 0 when the wall opens.
		ask(other, "Which pub has music tonight?");
		ActivityController<STFBViewControllerFilteredWall> wall = wall("fb.thread@example.com", DUBLIN);
		list(wall.get(), R.id.stFBFilteredWallListView).performItemClick(null, 0, 0);
		// open builds the thread from the intent the wall started, so whatever the wall put in it
		// reaches the thread.
		ActivityController<STFBThreadViewController> thread = open(wall.get(), STFBThreadViewController.class);
		click(thread.get(), R.id.stReply);
		post(thread, STFBPostCommentViewController.class, R.id.stFBPostCommentEditText, "Try Temple Bar", R.id.stFBPostCommentButton);
		// A new question after the reply changes the wall's order; the thread must still show its
		// own post, then the reply.
		ask(other, "Is the airport bus quicker than the train?");
		click(thread.get(), R.id.stRefresh);
		Screens.waitForWorkers(1500);
		assertEquals(Arrays.asList("Which pub has music tonight?", "Try Temple Bar"), Screens.rows(list(thread.get(), R.id.stFBThreadListView)));
		// Row 1 is the reply, and its second text line names the replying member.
		assertEquals("Jo Bloggs", ((Map<?, ?>) list(thread.get(), R.id.stFBThreadListView).getAdapter().getItem(1)).get("text2"));
	}

	@Test
	public void communityQuestionsListTheTripsPlacesAndOpenTheirQuestionsPage() throws Exception {
		ask(otherMember("fb.cq.other@example.com", BARCELONA), "How long is security at Gatwick?");
		STYourTripMenu menu = tripMenu("fb.cq@example.com", BARCELONA, false);
		tap(menu, R.id.stYourTripMenuListView, "Community questions");
		STCommunityQuestionsGenericView entities = Screens.next(menu, STCommunityQuestionsGenericView.class);
		ExpandableListView groups = (ExpandableListView) entities.findViewById(R.id.stcq_ELV);
		// Group 1 holds the airport entities; its child 0 is the one opened next.
		assertEquals("About the airport", ((Map<?, ?>) groups.getExpandableListAdapter().getGroup(1)).get("key1"));
		assertEquals("London Gatwick (LGW)", ((Map<?, ?>) groups.getExpandableListAdapter().getChild(1, 0)).get("key2"));
		groups.expandGroup(1);
		// With group 1 expanded and group 0 closed, flat positions are group 0 at 0, group 1 at 1,
		// its first child at 2, so position 2 opens that child.
		groups.performItemClick(null, 2, 0);
		// The questions page is fetched from the server to check it names the airport and holds
		// the other member's question; html doubles as the failure message.
		String url = page(entities), html = read(url);
		assertTrue(html, html.contains("Questions about London Gatwick (LGW)") && html.contains("How long is security at Gatwick?"));

		tap(menu, R.id.stYourTripMenuListView, "Airport guide");
		STAirportList airport = Screens.next(menu, STAirportList.class);
		ListView guide = list(airport, R.id.stAirportListListView);
		// The last row before any footers is at count minus footers minus 1, and it must be the
		// Questions row.
		assertEquals("Questions", ((Map<?, ?>) guide.getItemAtPosition(guide.getCount() - guide.getFooterViewsCount() - 1)).get("text1"));
		guide.performItemClick(null, guide.getCount() - guide.getFooterViewsCount() - 1, 0);
		assertEquals(entity(url), entity(page(airport)));

		groups.expandGroup(0);
		// Group 0 is now expanded, so flat position 1 is its first child rather than group 1.
		groups.performItemClick(null, 1, 0);
		url = page(entities);
		assertTrue(read(url).contains("Questions about Barcelona"));
		tap(menu, R.id.stYourTripMenuListView, "Travel guide");
		STDestGuideHome city = Screens.next(menu, STDestGuideHome.class);
		list(city, R.id.stDestGuide_LV_Questions).performItemClick(null, 0, 0);
		// The city guide's first question row must ask for the same entity as that child did.
		assertEquals(entity(url), entity(page(city)));
	}

	/** The address the questions screen that from opened loads. */
	private static String page(Activity from) {
		// The questions screen loads an address, so the last loaded URL is read rather than loaded
		// HTML.
		return shadowOf((WebView) Screens.next(from, STCommunityQuestionsView.class).findViewById(R.id.stCommunityQuestionsWebView)).getLastLoadedUrl();
	}

	/** The entity a questions page is asked for: "&cqt=...&reId=...". */
	private static String entity(String url) {
		// Keeps only cqt and reId, which must sit next to each other in that order:
		// ?x=1&cqt=A&reId=7&y=2 gives &cqt=A&reId=7. With no match the whole address comes back
		// unchanged.
		return url.replaceAll(".*(&cqt=[^&]*&reId=[^&]*).*", "$1");
	}

	/** A signed-in member's trip with those flights, its menu shown; with a Facebook token when connected. */
	private STYourTripMenu tripMenu(String email, String flights, boolean connected) throws Exception {
		// The delegate is filled before the menu is built, so the menu is created with this trip
		// current; a null token leaves the member unconnected.
		Screens.signIn(email);
		delegate.setCurrentTripId(Screens.addTrip(email, flights));
		delegate.setInTrip(true);
		delegate.setFacebookAccessToken(connected ? "T0K3N" : null);
		return Robolectric.buildActivity(STYourTripMenu.class).setup().get();
	}

	/** The wall opened from the trip menu by a connected member. */
	private ActivityController<STFBViewControllerFilteredWall> wall(String email, String flights) throws Exception {
		STYourTripMenu menu = tripMenu(email, flights, true);
		tap(menu, R.id.stYourTripMenuListView, "Facebook");
		return open(menu, STFBViewControllerFilteredWall.class);
	}

	/** Another member, connected, with a trip with those flights: the start of their wall calls to the server. */
	private static String otherMember(String email, String flights) throws Exception {
		JSONObject member = Screens.signIn(email);
		// The address carries the member's email, id, trip id and token; ask appends an action and
		// a message to it.
		return "http://localhost:" + StandInServer.PORT + "/st/api?b=1&me=" + URLEncoder.encode(email, "utf-8") + "&m=" + member.getLong("id")
				+ "&t=" + Screens.addTrip(email, flights) + "&fbat=T0K3N";
	}

	/** The other member asks a question on their trip's wall (a=41). */
	private static void ask(String other, String question) throws Exception {
		STUtils.getJSONFromUrl(other + "&a=41&msg=" + URLEncoder.encode(question, "utf-8"));
	}

	/** Facebook's login, opened from that screen, hands its redirect to the connect screen, which stores the token. */
	private STFBConnectViewController login(Activity from) throws InterruptedException {
		STFBConnectViewController connect = Screens.next(from, STFBConnectViewController.class);
		WebView page = (WebView) connect.findViewById(R.id.stFBConnectWebView);
		// The connect screen's page client is handed the login success address, token in its
		// fragment, as if the login page had just finished there.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.facebook.com/connect/login_success.html#access_token=T0K3N&expires_in=0");
		// Polls in steps of waitForWorkers(100) until the screen finishes, giving up after 600
		// steps, after which the checks below run anyway.
		for (int waited = 0; waited < 600 && !connect.isFinishing(); waited++) {
			Screens.waitForWorkers(100);
		}
		assertEquals(914, shadowOf(connect).getResultCode());
		// The token is kept under the member's id, the key the settings test finds empty after
		// disconnecting.
		assertEquals("T0K3N", STUtils.getStringPreference("ST_FACEBOOK_TOKEN_" + delegate.getMemberIdString(), connect));
		return connect;
	}

	/** Types the text on the screen the parent opened, posts it, and comes back to the parent. */
	private void post(ActivityController<? extends Activity> parent, Class<? extends Activity> screen, int field, String text, int button)
			throws Exception {
		Activity form = Screens.next(parent.get(), screen);
		// The parent is paused and stopped while the form covers it, then restarted and resumed
		// once the form has finished, as when the user comes back.
		parent.pause().stop();
		((EditText) form.findViewById(field)).setText(text);
		click(form, button);
		Screens.waitForWorkers(1500);
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		parent.restart().resume();
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
		// Takes the next intent the screen started, checks its target class, and builds that
		// screen from it so the intent's extras reach it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static void tap(Activity screen, int id, String row) throws Exception {
		Screens.tap(list(screen, id), row);
		Screens.waitForWorkers(1500);
	}

	private static void click(Activity screen, int id) {
		((Button) screen.findViewById(id)).performClick();
	}

	private static String read(String url) throws Exception {
		// The \A delimiter makes the whole body one token; an empty body makes next throw.
		java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		return page.next();
	}
}
