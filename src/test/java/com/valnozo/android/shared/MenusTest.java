/*
 * Walks the options menu and the screens of the More menu. Each finished screen's result is handed
 * back to the screen that started it with Screens.back, because these menus move on through result
 * codes rather than by starting one another directly. The exit test checks that the exit result
 * travels from the app menu down to the splash and that every screen finishes on the way.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The options menu (Home, More, Exit), the More menu's rows, and Exit down to the splash. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
	}

	@Test
	public void optionsMenuAndMoreMenuRows() throws Exception {
		Screens.signIn("fay@example.com");
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		Screens.tap(AccountTest.list(start, R.id.stStartListView), "Take a tour");
		STTour tour = Screens.next(start, STTour.class);
		Menu menu = new RoboMenu(tour);
		// The menu is built on a RoboMenu by calling onCreateOptionsMenu directly, so its three
		// items can be read in order.
		tour.onCreateOptionsMenu(menu);
		assertEquals("Home More Exit", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());
		shadowOf(tour).clickMenuItem(R.id.menuMore);
		// The More option finishes the tour with a result, and the start screen responds by
		// opening the More menu; that is why next reads from start.
		Screens.back(tour, start);
		STMoreMenu more = Screens.next(start, STMoreMenu.class);
		assertEquals(Arrays.asList("Tools", "Settings", "Your account", "Switch user", "This app"),
				Screens.rows(AccountTest.list(more, R.id.stMoreMenuListView)));
		Screens.tap(AccountTest.list(more, R.id.stMoreMenuListView), "Tools");
		STToolsMenu tools = Screens.next(more, STToolsMenu.class);
		assertEquals(Arrays.asList("Currency converter", "Search flights"), Screens.rows(AccountTest.list(tools, R.id.stToolsMenuListView)));
		shadowOf(tools).clickMenuItem(R.id.menuHome);
		// The Home option finishes the tools screen with result code 902.
		assertEquals(902, shadowOf(tools).getResultCode());
		Screens.tap(AccountTest.list(more, R.id.stMoreMenuListView), "Settings");
		assertEquals(STSettings.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		Screens.tap(AccountTest.list(more, R.id.stMoreMenuListView), "Switch user");
		// The Switch user result, once handed to the start screen, makes it open the sign-in
		// screen.
		Screens.back(more, start);
		Screens.next(start, STSignin.class);
	}

	@Test
	public void exitClosesEveryScreenDownToTheSplash() throws Exception {
		STSplash splash = Robolectric.buildActivity(STSplash.class).setup().get();
		Screens.waitForWorkers(3500);
		STStart start = Screens.next(splash, STStart.class);
		Screens.tap(AccountTest.list(start, R.id.stStartListView), "Take a tour");
		STTour tour = Screens.next(start, STTour.class);
		shadowOf(tour).clickMenuItem(R.id.menuMore);
		Screens.back(tour, start);
		STMoreMenu more = Screens.next(start, STMoreMenu.class);
		Screens.tap(AccountTest.list(more, R.id.stMoreMenuListView), "This app");
		STAppMenu app = Screens.next(more, STAppMenu.class);
		shadowOf(app).clickMenuItem(R.id.menuExit);
		// Each back call hands the exit result one level down, so every screen in the chain
		// finishes in turn.
		Screens.back(app, more);
		Screens.back(more, start);
		Screens.back(start, splash);
		assertTrue(app.isFinishing() && more.isFinishing() && start.isFinishing() && splash.isFinishing());
	}
}
