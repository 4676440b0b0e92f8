package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Shared steps of the screen tests: wait for the workers, follow a screen change, read a list. */
public class Screens {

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
}
