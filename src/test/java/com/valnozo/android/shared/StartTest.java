/*
 * Checks the first-run path: with the delegate reset and no member signed in, the splash screen
 * hands over to STStart, whose list offers only the newcomer rows.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
	}

	@Test
	public void splashWithNoUserHandsOverToStartWithTheNewcomerRows() throws Exception {
		STSplash splash = Robolectric.buildActivity(STSplash.class).setup().get();
		// Gives the splash's background work 3500 ms to finish before STStart is looked up.
		Screens.waitForWorkers(3500);
		STStart start = Screens.next(splash, STStart.class);
		assertEquals(Arrays.asList("Sign in", "Register", "Take a tour"),
				Screens.rows((android.widget.ListView) start.findViewById(R.id.stStartListView)));
	}
}
