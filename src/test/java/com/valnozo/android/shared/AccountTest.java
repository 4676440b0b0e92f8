/*
 * Robolectric tests that walk the account screens as a user would: build activities, type into
 * fields, click buttons, give background requests time with Screens.waitForWorkers, then check the
 * latest dialog's message, the member record in StandInServer.STORE, the STDelegate and stored
 * preferences. The server keeps one STORE for the whole run, so each test signs in with its own
 * email and looks records up by it. Screens.next is given the screen expected to have started the
 * next one and that one's class, and the test goes on with the screen it returns.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The account jobs, each from the screen where the user starts it, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
		StandInServer.startIfNotRunning();
	}

	@Test
	public void registerWhileAnotherIsSignedInRefusesBadInputThenWelcomesTheNewMemberWithoutTheirTrips() throws Exception {
		// Another member is signed in with a trip first, so the final three rows, none of them a
		// trip, show the new member does not inherit it.
		Screens.signIn("amy@example.com");
		Screens.addTrip("amy@example.com", "BA2660,LGW,BCN," + Screens.day(3));
		ActivityController<STStart> start = Robolectric.buildActivity(STStart.class).setup();
		shadowOf(start.get()).clickMenuItem(R.id.menuMore);
		STMoreMenu more = Screens.next(start.get(), STMoreMenu.class);
		Screens.tap(list(more, R.id.stMoreMenuListView), "Switch user");
		// After the menu is left, the sign-in screen is expected to have been started by the start
		// screen, not by the menu.
		Screens.back(more, start.get());
		STSignin signin = Screens.next(start.get(), STSignin.class);
		signin.findViewById(R.id.stSigninRegisterButton).performClick();
		STSignup signup = Screens.next(signin, STSignup.class);
		// Submitting the empty form must raise a message whose first line is the missing-email
		// alert; startsWith leaves any lines after it unchecked.
		signup.findViewById(R.id.stSignupButton).performClick();
		assertTrue(dialog().startsWith(signup.getString(R.string.alert_Sign_up_no_email) + "\n"));
		type(signup, R.id.stSignupEmailEditText, "ann@example");
		type(signup, R.id.stSignupFirstNameEditText, "Ann");
		type(signup, R.id.stSignupLastNameEditText, "Lee");
		type(signup, R.id.stSignupMobileEditText, "0770");
		// A password of three spaces counts as none: with the short email and mobile it gives
		// exactly three alert lines, in the order email, mobile, password, each ending in a
		// newline, while the names typed above raise none.
		type(signup, R.id.stSignupPasswordEditText, "   ");
		signup.findViewById(R.id.stSignupButton).performClick();
		assertEquals(signup.getString(R.string.alert_Sign_up_bad_email) + "\n" + signup.getString(R.string.alert_Sign_up_invalid_mobile) + "\n"
				+ signup.getString(R.string.alert_Sign_up_no_password) + "\n", dialog());
		// Only the three bad fields are retyped; the names typed before stay.
		type(signup, R.id.stSignupEmailEditText, "ann@example.com");
		type(signup, R.id.stSignupPasswordEditText, "pw");
		type(signup, R.id.stSignupMobileEditText, "+44 7700 900456");
		signup.findViewById(R.id.stSignupButton).performClick();
		// Sign-up runs in the background, so the welcome page, the server record and the
		// delegate's email are checked only after the wait.
		Screens.waitForWorkers(1500);
		STSignup2 welcome = Screens.next(signup, STSignup2.class);
		assertTrue(page(welcome, R.id.stSignup2WebView).contains(welcome.getString(R.string.html_Sign_up_2a)));
		assertEquals("Ann", StandInServer.STORE.find("members", "email", "ann@example.com").getString("givenName"));
		assertEquals("ann@example.com", STDelegate.getInstance(welcome).getEmail());
		// The start screen was built under the old member; it is cycled through restart and resume
		// before its greeting and list are checked for the new one.
		start.pause().stop().restart().resume();
		assertEquals("Welcome back Ann.", text(start.get(), R.id.stStartTopBox));
		assertEquals(Arrays.asList("Add a trip", "Take a tour", "Switch user"), Screens.rows(list(start.get(), R.id.stStartListView)));
	}

	@Test
	public void signInRefusesAWrongPasswordThenSwitchesUser() throws Exception {
		// Two members are signed in, this one last, and the sign-in screen is expected to show
		// that last email prefilled.
		Screens.signIn("bea@example.com");
		Screens.signIn("al@example.com");
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		Screens.tap(list(start, R.id.stStartListView), "Switch user");
		STSignin signin = Screens.next(start, STSignin.class);
		assertEquals("al@example.com", text(signin, R.id.stSigninEmailEditText));
		// A wrong password must raise the validation alert and leave the sign-in screen open for a
		// second try.
		type(signin, R.id.stSigninPasswordEditText, "wrong");
		signin.findViewById(R.id.stSigninSigninButton).performClick();
		Screens.waitForWorkers(1500);
		assertEquals(signin.getString(R.string.validation_signin_error), dialog());
		type(signin, R.id.stSigninEmailEditText, "bea@example.com");
		type(signin, R.id.stSigninPasswordEditText, Screens.PASSWORD);
		signin.findViewById(R.id.stSigninSigninButton).performClick();
		Screens.waitForWorkers(1500);
		STStart again = Screens.next(signin, STStart.class);
		// The greeting's name is the one the update-details test finds prefilled for any member
		// made by Screens.signIn, not one typed here.
		assertEquals("Welcome back Jo.", text(again, R.id.stStartTopBox));
		assertEquals(Arrays.asList("Add a trip", "Take a tour", "Switch user"), Screens.rows(list(again, R.id.stStartListView)));
		// The switch is kept in the secure preference, and no Facebook token is stored under the
		// new member's id.
		assertEquals("bea@example.com", STUtils.getSecureStringPreference("ST_USER_EMAIL", again));
		assertNull(STUtils.getStringPreference("ST_FACEBOOK_TOKEN_" + STDelegate.getInstance(again).getMemberIdString(), again));
	}

	@Test
	public void updateDetailsStoresThemAndShowsThemNextTime() throws Exception {
		Screens.signIn("cy@example.com");
		STYourAccountMenu account = Screens.next(moreMenu("Your account"), STYourAccountMenu.class);
		Screens.tap(list(account, R.id.stYourAccountMenuListView), "Update details");
		STUpdateDetails details = Screens.next(account, STUpdateDetails.class);
		assertEquals("Jo", text(details, R.id.stUpdateDetailsFirstNameEditText));
		// A bad email alone, with the password given, must raise exactly the bad-email alert,
		// compared whole rather than by prefix.
		type(details, R.id.stUpdateDetailsEmailEditText, "cy2@example");
		type(details, R.id.stUpdateDetailsPasswordEditText, Screens.PASSWORD);
		details.findViewById(R.id.stUpdateDetailsButton).performClick();
		assertEquals(details.getString(R.string.alert_Sign_up_bad_email), dialog());
		type(details, R.id.stUpdateDetailsEmailEditText, "cy2@example.com");
		type(details, R.id.stUpdateDetailsFirstNameEditText, "Cyril");
		type(details, R.id.stUpdateDetailsPasswordEditText, Screens.PASSWORD);
		details.findViewById(R.id.stUpdateDetailsButton).performClick();
		Screens.waitForWorkers(1500);
		assertEquals(details.getString(R.string.phrase_details_updated), dialog());
		// The record is found by the new email, so the change reached the server; the delegate
		// must hold it too.
		assertEquals("Cyril", StandInServer.STORE.find("members", "email", "cy2@example.com").getString("givenName"));
		assertEquals("cy2@example.com", STDelegate.getInstance(details).getEmail());
		// The row is tapped again on the same account menu, and the fresh details screen must show
		// the saved email and name.
		Screens.tap(list(account, R.id.stYourAccountMenuListView), "Update details");
		STUpdateDetails next = Screens.next(account, STUpdateDetails.class);
		assertEquals("cy2@example.com", text(next, R.id.stUpdateDetailsEmailEditText));
		assertEquals("Cyril", text(next, R.id.stUpdateDetailsFirstNameEditText));
	}

	@Test
	public void feedbackIsSentAndTheServersIdShown() throws Exception {
		// The member returned by sign-in gives the id that the feedback record must carry, as a
		// string.
		JSONObject member = Screens.signIn("di@example.com");
		STFeedback feedback = Screens.next(appMenu("Send feedback"), STFeedback.class);
		assertEquals("Jo Bloggs", text(feedback, R.id.stFeedbackNameEditText));
		type(feedback, R.id.stFeedbackFeedbackEditText, "Di likes the tour");
		feedback.findViewById(R.id.stFeedbackButton).performClick();
		Screens.waitForWorkers(1500);
		JSONObject sent = StandInServer.STORE.find("feedback", "text", "Di likes the tour");
		assertEquals("" + member.getLong("id"), sent.getString("memberId"));
		// The confirmation is the alert text, a space, then the id the server gave the feedback
		// record.
		assertEquals(feedback.getString(R.string.alert_Feedback_received) + " " + sent.getLong("id"), dialog());
	}

	@Test
	public void tourFlipsAndPauses() throws Exception {
		STTour tour = Screens.next(appMenu("Take the tour"), STTour.class);
		ViewFlipper flipper = (ViewFlipper) tour.findViewById(R.id.viewFlipper1);
		// The flipper runs from the start; the first tap stops it, and the second both restarts it
		// and shows child 1.
		assertTrue(flipper.isFlipping());
		tour.findViewById(R.id.stPause).performClick();
		assertFalse(flipper.isFlipping());
		tour.findViewById(R.id.stPause).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(flipper.isFlipping());
	}

	@Test
	public void aboutTermsAndReview() throws Exception {
		STAbout about = Screens.next(appMenu("About"), STAbout.class);
		assertTrue(page(about, R.id.stWebView).contains("StreamThru Gatwick</b><br/>Version 1.0"));
		STTerms terms = Screens.next(appMenu("Terms and conditions"), STTerms.class);
		assertTrue(page(terms, R.id.stTermsWebView).contains("StreamThru Gatwick Service"));
		// The review row must start a view action on the app-store link resource.
		Intent review = shadowOf(appMenu("Review this app")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(about.getString(R.string.appStoreLink), review.getDataString());
	}

	/** STMoreMenu with the row tapped. */
	static STMoreMenu moreMenu(String row) {
		STMoreMenu more = Robolectric.buildActivity(STMoreMenu.class).setup().get();
		Screens.tap(list(more, R.id.stMoreMenuListView), row);
		return more;
	}

	/** More → This app, with the row tapped. */
	private static STAppMenu appMenu(String row) {
		STAppMenu app = Screens.next(moreMenu("This app"), STAppMenu.class);
		Screens.tap(list(app, R.id.stAppMenuListView), row);
		return app;
	}

	static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String page(Activity screen, int id) {
		// Reads the HTML last given to loadDataWithBaseURL, so a page loaded by address would not
		// show here.
		return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	private static String dialog() {
		// Only the most recent dialog is read, so a check made after a click that raised none
		// would see an earlier message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
