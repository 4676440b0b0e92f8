/*
 * Drives the destination guide end to end under Robolectric. Each test signs in through Screens,
 * adds a Barcelona trip, opens it from the start list and then moves from screen to screen by
 * reading the intent that the last screen started. After every tap or menu choice the test waits
 * with Screens.waitForWorkers, because the screens fill their lists from worker threads that post
 * back to the main looper. The helpers at the bottom read list rows by adapter key and flatten the
 * map's STItemizedOverlay items, so the assertions compare plain strings.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valnozo.android.shared.ar.ARCameraSurface;
import com.valnozo.android.shared.ar.ARData;
import com.valnozo.android.shared.ar.AugmentedViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Clears the STDelegate singleton, which keeps the signed-in member and trips from whichever
	 * test ran before; without this, a test could start already signed in as another member.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.resetDelegate();
	}

	@Test
	public void guideListsTheTripsPlacesThenACategoryASubCategoryAndAPlacesPage() throws Exception {
		// Each test signs in with its own email, so the trip added here is not mixed into another
		// test's member.
		STDestGuideHome home = guide("guide@example.com");
		assertEquals("Guide to Barcelona", text(home, R.id.stTitleBar));
		// Screens.rows reads each adapter item's "text1" value, so the count is the number of rows
		// the guide's data list holds.
		assertEquals(11, Screens.rows(list(home, R.id.stDestGuide_LV_DataList)).size());
		ListView categories = list(home, R.id.stDestGuide_LV_CategoriesList);
		// The category list keeps each label under "text", not "text1", which is why texts is used
		// here rather than Screens.rows.
		assertEquals(Arrays.asList("Eat and drink", "Sights", "Hotels", "Entertainment", "Shopping"), texts(categories, "text"));
		click(categories, 0);
		// Screens.next fails unless the last activity the home screen started is this class, then
		// builds it from that intent; the same class also serves the sub-category level below.
		STDestGuideLevel1 eat = Screens.next(home, STDestGuideLevel1.class);
		assertEquals(Arrays.asList("Cal Pep", "Bar del Pla", "Els Quatre Gats"), Screens.rows(list(eat, R.id.stDestGuide_LV_DataList)));
		click(list(eat, R.id.stDestGuide_LV_CategoriesList), 0);
		STDestGuideLevel1 tapas = Screens.next(eat, STDestGuideLevel1.class);
		assertEquals("Tapas bars", text(tapas, R.id.stDestGuide_TV_DataTitle));
		// Row 1 is the second entry of the sub-category's data list.
		click(list(tapas, R.id.stDestGuide_LV_DataList), 1);
		STDestGuideLevel3 level3 = Screens.next(tapas, STDestGuideLevel3.class);
		WebView page = (WebView) level3.findViewById(R.id.stDestGuidePOI_WebView);
		assertEquals("http://localhost:18088/guide/place?id=bcn6", shadowOf(page).getLastLoadedUrl());
		// Reporting full progress runs the page's load-complete handling; the assertion checks
		// that the screen stays open afterwards.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertFalse(level3.isFinishing());

		((Spinner) home.findViewById(R.id.stDestGuideHomeSpinner)).setSelection(1);
		// Choosing the spinner's second entry reloads the guide for the other city; 3000 ms gives
		// the workers time to fetch it and post it back.
		Screens.waitForWorkers(3000);
		assertEquals("Guide to London", text(home, R.id.stTitleBar));
		assertEquals(Arrays.asList("British Museum", "Borough Market", "The Savoy"), Screens.rows(list(home, R.id.stDestGuide_LV_DataList)));
	}

	@Test
	public void mapShowsThePlacesWithCoordinatesFiltersByCategoryAndOffersAPlacesPage() throws Exception {
		STDestGuideHome home = guide("map@example.com");
		// clickMenuItem hands the menu id to the activity, as a tap on that option would.
		shadowOf(home).clickMenuItem(R.id.menuViewMap);
		STMapTileActivity map = Screens.next(home, STMapTileActivity.class);
		MapView view = (MapView) map.findViewById(R.id.MV_st_ar_maptile);
		// items counts every STItemizedOverlay item, so this is the number of places placed on the
		// map, which can be lower than the number of list rows.
		assertEquals(10, items(view).size());
		shadowOf(map).clickMenuItem(R.id.menu_eat);
		// The category option rebuilds the overlays, so items is read again after the wait instead
		// of reusing the earlier result.
		Screens.waitForWorkers(3000);
		List<STOverlayItem> eat = items(view);
		assertEquals("Cal Pep", eat.get(0).getTitle());
		assertEquals(3, eat.size());

		// tap matches items by reference, so it must receive an object that items returned from
		// createItem.
		tap(view, eat.get(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Placa de les Olles 8, Barcelona", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(100);
		STWebViewActivity page = Screens.next(map, STWebViewActivity.class);
		WebView webView = (WebView) page.findViewById(R.id.WV_main);
		assertEquals("http://localhost:18088/guide/place?id=bcn5", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(page.isFinishing());
	}

	@Test
	public void viewfinderShowsThePlacesAroundTheFixWhereTheCameraPoints() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before any screen starts, so getDefaultSensor finds them
		// when the events below look them up.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.3809);
		here.setLongitude(2.1100);
		STDestGuideHome home = guide("viewfinder@example.com");
		// The fix is simulated once the guide is open; choosing the spinner's third entry then
		// loads the guide for that position, as the title assertion shows.
		shadowOf(locations).simulateLocation(here);
		Screens.waitForWorkers(100);
		((Spinner) home.findViewById(R.id.stDestGuideHomeSpinner)).setSelection(2);
		Screens.waitForWorkers(3000);
		assertEquals("Guide to your location", text(home, R.id.stTitleBar));
		shadowOf(home).clickMenuItem(R.id.menuARview);
		AugmentedViewActivity ar = Screens.next(home, AugmentedViewActivity.class);
		ViewGroup content = (ViewGroup) ar.findViewById(android.R.id.content);
		// Child 0 of the content frame is the camera surface. Its SurfaceHolder callbacks are
		// called by hand with a 480x800 size, and the assertion checks that the preview was
		// started on the shadow camera.
		ARCameraSurface camera = (ARCameraSurface) content.getChildAt(0);
		camera.surfaceCreated(camera.getHolder());
		camera.surfaceChanged(camera.getHolder(), 0, 480, 800);
		assertTrue(shadowOf(camera.getCamera()).isPreviewing());

		// A second fix after the viewfinder opens lets it build its markers around that position
		// before the first marker is checked.
		shadowOf(locations).simulateLocation(here);
		Screens.waitForWorkers(200);
		assertEquals("Camp Nou", ARData.getMarkers().get(0).getPoi().getName());
		// held upright with the camera to the east: gravity along y, north to the left and down
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 9.81f, 0 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { -20, -40, 0 }).build());
		((SeekBar) ((FrameLayout) content.getChildAt(1)).getChildAt(0)).setProgress(150);
		// Child 3 is the view that receives the touches below; drawing it once into an offscreen
		// bitmap of its own size runs its drawing code before the touches.
		View controls = content.getChildAt(3);
		controls.draw(new Canvas(Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888)));
		// A down event followed by an up event at the horizontal centre, 38% of the height from
		// the top, makes one tap; both events use time 0 and no meta state.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, controls.getWidth() / 2f, controls.getHeight() * 0.38f, 0));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title joins the place name, its distance as shown and the miles abbreviation taken
		// from resources.
		assertEquals("Camp Nou 0.66 " + ar.getString(R.string.abbreviation_miles), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(100);
		// The positive button starts the place's page; the test reads that intent's "url" extra
		// instead of building the screen.
		assertEquals("http://localhost:18088/guide/place?id=bcn10", shadowOf(ar).getNextStartedActivity().getStringExtra("url"));

		// The shopping filter replaces the markers, leaving a single one once the workers have
		// answered.
		shadowOf(ar).clickMenuItem(R.id.menu_shop);
		Screens.waitForWorkers(3000);
		assertEquals(1, ARData.getMarkers().size());
		assertEquals("La Boqueria", ARData.getMarkers().get(0).getPoi().getName());
	}

	@Test
	public void trafficListsTheIncidentsNearTheAirportAndMapsOne() throws Exception {
		STTripHome home = tripHome("traffic@example.com");
		ListView rows = list(home, R.id.stTripHomeListView);
		// The traffic row is found by its subtitle under "text2"; if no row matches, indexOf gives
		// -1 and the click fails.
		click(rows, texts(rows, "text2").indexOf(home.getString(R.string.subtitle_Traffic_report)));
		STTraffic traffic = Screens.next(home, STTraffic.class);
		ListView incidents = list(traffic, R.id.stTrafficListView);
		assertEquals(Arrays.asList("M23 northbound between J9 and J8, one lane closed for resurfacing",
				"A23 London Road at Horley, accident, one lane blocked"), Screens.rows(incidents));
		click(incidents, 1);
		STTrafficIncident incident = Screens.next(traffic, STTrafficIncident.class);
		incident.findViewById(R.id.buttonMap).performClick();
		STMap map = Screens.next(incident, STMap.class);
		MapView view = (MapView) map.findViewById(R.id.mapview);
		// The first map item's snippet names the incident chosen at row 1.
		assertEquals("A23 London Road at Horley", items(view).get(0).getSnippet());
	}

	/** Signs in, adds a trip to Barcelona a month ahead and opens it from the trip list. */
	static STTripHome tripHome(String email) throws Exception {
		Screens.signIn(email);
		// Screens.day(30) gives the date thirty days from today as dd/MM/yyyy, the form the flight
		// string's last field takes.
		Screens.addTrip(email, "BA2660,LGW,BCN," + Screens.day(30));
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		ListView trips = list(start, R.id.stStartListView);
		// The trip row is matched by its "text1" city name.
		click(trips, Screens.rows(trips).indexOf("Barcelona"));
		return Screens.next(start, STTripHome.class);
	}

	/** The destination guide, opened from the trip home's guide row. */
	static STDestGuideHome guide(String email) throws Exception {
		STTripHome home = tripHome(email);
		ListView rows = list(home, R.id.stTripHomeListView);
		// The guide row is found by its "text1" matching the string resource, so the test follows
		// the app's own wording rather than fixed text.
		click(rows, texts(rows, "text1").indexOf(home.getString(R.string.text_Your_guide_to_)));
		return Screens.next(home, STDestGuideHome.class);
	}

	/** Taps a list's row and lets the workers it starts answer. */
	static void click(ListView list, int row) throws InterruptedException {
		// Unlike Screens.tap, this passes a real row view built by the adapter, with the row index
		// used as both position and id. It then waits 3000 ms so the screen the click starts can
		// load its data.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Screens.waitForWorkers(3000);
	}

	static ListView list(android.app.Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads one key from each adapter item, which must be a Map; a missing key is added as the
	 * string "null".
	 */
	static List<String> texts(ListView list, String key) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
		}
		return texts;
	}

	/** The items the map shows, overlay by overlay. */
	static List<STOverlayItem> items(MapView map) {
		List<STOverlayItem> items = new ArrayList<STOverlayItem>();
		// The LinkedHashSet drops an overlay that was added to the map more than once while
		// keeping first-seen order, so its items are not counted twice.
		for (Overlay overlay : new LinkedHashSet<Overlay>(map.getOverlays())) {
			// The instanceof test sits in the loop condition, so any other kind of overlay adds
			// nothing.
			for (int i = 0; overlay instanceof STItemizedOverlay && i < ((STItemizedOverlay) overlay).size(); i++) {
				items.add(((STItemizedOverlay) overlay).createItem(i));
			}
		}
		return items;
	}

	/** Hands a tap on the item to the app's overlay that holds it, as the map does. */
	static void tap(MapView map, STOverlayItem item) {
		// No de-duplication is needed here, because the first overlay that holds the item gets the
		// tap and the method returns; if no overlay holds it, nothing happens.
		for (Overlay overlay : map.getOverlays()) {
			for (int i = 0; overlay instanceof STItemizedOverlay && i < ((STItemizedOverlay) overlay).size(); i++) {
				// A match passes the index to onTap, as the map does for a hit on that item.
				if (((STItemizedOverlay) overlay).createItem(i) == item) {
					((STItemizedOverlay) overlay).onTap(i);
					return;
				}
			}
		}
	}
}
