package com.valnozo.android.shared;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, with the stand-in server (unless one runs): STSplash, which hands over to STStart, whose rows are
 * printed. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		standin.StandInServer.startIfNotRunning();
		STSplash splash = Robolectric.buildActivity(STSplash.class).setup().get();
		Screens.waitForWorkers(3500);
		STStart start = Screens.next(splash, STStart.class);
		System.out.println(((TextView) start.findViewById(R.id.stStartTopBox)).getText());
		for (String row : Screens.rows((ListView) start.findViewById(R.id.stStartListView))) {
			System.out.println("  " + row);
		}
	}
}
