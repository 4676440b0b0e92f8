/*
 * Drives the trip tools through their screens under Robolectric. Each trip test starts from
 * inTrip, which signs a member in, stores a two-flight trip on the StandInServer and opens its
 * STTripHome. Helpers tap or click list rows and read their map-backed items, and message reads
 * the latest alert dialog, so each assertion depends on which dialog was shown last. Background
 * work gets time through Screens.waitForWorkers after each step that starts it, and fix feeds GPS
 * locations through the shadow LocationManager. JpegCamera replaces the camera shadow so that a
 * capture yields real JPEG bytes for the car park photo.
 */
package com.valnozo.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import standin.StandInServer;

/** Itinerary, weather, currency converter, car park locator and parking space, from where each starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TravelTest.JpegCamera.class)
public class TravelTest {

	/**
	 * The application context, used for string resources, the STDelegate singleton and system
	 * services.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test begins from a reset delegate rather than one left
		// by an earlier test.
		Screens.resetDelegate();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The trip's two flights come first, then the add-item row. An added hotel is listed as
	 * name/phone, and its detail page links the phone number. A flight can't be deleted, but the
	 * hotel can.
	 */
	@Test
	public void itineraryListsTheFlightsAddsShowsAndDeletesAnItem() throws Exception {
		// Opens the itinerary from the trip home row titled subtitle_Your_itinerary.
		STItineraryHome home = Screens.next(tap(inTrip("itinerary@example.com"), app.getString(R.string.subtitle_Your_itinerary)), STItineraryHome.class);
		assertEquals("[BA2660 London Gatwick to Barcelona El Prat, BA2661 Barcelona El Prat to London Gatwick, "
				+ app.getString(R.string.detail_addItem) + "]", details(home, R.id.stItineraryHome_LV_DataList).toString());

		home.findViewById(R.id.stPlus).performClick();
		STItineraryItemsAdd add = Screens.next(home, STItineraryItemsAdd.class);
		((Spinner) add.findViewById(R.id.stItineraryAdd_S_IITYPE)).setSelection(2);
		// Position 2 of the type spinner is the type whose row later carries icon_hotel. The short
		// wait lets work started by the selection finish before the fields are filled.
		Screens.waitForWorkers(300);
		((EditText) add.findViewById(R.id.stItineraryAdd_ET_IINAME)).setText("Hotel Arts");
		((EditText) add.findViewById(R.id.stItineraryAdd_ET_IITEL)).setText("+34932211000");
		// the server's row for the first flight comes back without its value
		for (JSONObject item : StandInServer.STORE.all("itinerary", "tripId", STDelegate.getInstance(app).getCurrentTripId())) {
			// Only rows whose value starts with BA2660 lose it, so the return flight's row stays
			// whole.
			if (item.optString("value").startsWith("BA2660")) {
				item.remove("value");
			}
		}
		// Submitting sends the hotel and leads to a fresh STItineraryHome, which must still build
		// its list around the row without a value.
		add.findViewById(R.id.stItineraryAdd_B_Submit).performClick();
		Screens.waitForWorkers(1500);
		home = Screens.next(add, STItineraryHome.class);
		List<String> rows = details(home, R.id.stItineraryHome_LV_DataList);
		// Name and phone are joined with a slash in the row's detail: Hotel Arts and +34932211000
		// give Hotel Arts/+34932211000.
		assertTrue(rows.toString(), rows.contains("Hotel Arts/+34932211000"));
		AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.stItineraryHome_LV_DataList);
		// The image key holds the drawable id as a string, hence the concatenation with an empty
		// string.
		assertEquals("" + R.drawable.icon_hotel, ((Map<?, ?>) list.getAdapter().getItem(rows.indexOf("Hotel Arts/+34932211000"))).get("image"));

		// Opening the row shows its detail page in a WebView. The HTML passed to
		// loadDataWithBaseURL must hold the name and a tel: link.
		click(home, R.id.stItineraryHome_LV_DataList, rows.indexOf("Hotel Arts/+34932211000"));
		Screens.waitForWorkers(500);
		STItineraryItemDetail detail = Screens.next(home, STItineraryItemDetail.class);
		String page = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Hotel Arts") && page.contains("href=\"tel:+34932211000\""));

		// The delete button opens STItineraryItemsDelete with the same list id, so details and
		// click work on it unchanged.
		home.findViewById(R.id.stDelete).performClick();
		STItineraryItemsDelete delete = Screens.next(home, STItineraryItemsDelete.class);
		click(delete, R.id.stItineraryHome_LV_DataList, details(delete, R.id.stItineraryHome_LV_DataList).indexOf("BA2661 Barcelona El Prat to London Gatwick"));
		// Picking a flight is refused with a validation alert rather than a confirmation.
		assertEquals(app.getString(R.string.validation_error_delete_flight), message());
		click(delete, R.id.stItineraryHome_LV_DataList, details(delete, R.id.stItineraryHome_LV_DataList).indexOf("Hotel Arts/+34932211000"));
		// Picking the hotel asks for confirmation. The positive button sends the deletion, and the
		// reopened list no longer has the hotel.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(1500);
		assertTrue(!details(Screens.next(delete, STItineraryHome.class), R.id.stItineraryHome_LV_DataList).contains("Hotel Arts/+34932211000"));
	}

	/**
	 * There is one block per city, destination first and then home, each with five days. Offline,
	 * the screen still builds both blocks from the saved forecast and says so.
	 */
	@Test
	public void weatherShowsEachCityAndTheSavedForecastOffline() throws Exception {
		STTripHome trip = inTrip("weather@example.com");
		STWeather weather = Screens.next(tap(trip, "Weather in Barcelona"), STWeather.class);
		LinearLayout blocks = (LinearLayout) weather.findViewById(R.id.stWeatherScrollInner);
		assertEquals("Barcelona", ((TextView) blocks.getChildAt(0).findViewById(R.id.stWeatherHeader)).getText().toString());
		assertEquals("London", ((TextView) blocks.getChildAt(1).findViewById(R.id.stWeatherHeader)).getText().toString());
		ListView days = (ListView) blocks.getChildAt(0).findViewById(R.id.stWeatherListView);
		assertEquals(5, days.getAdapter().getCount());
		// Each day's text3 reads like Max 24°C  (75°F): two spaces before the Fahrenheit part, and
		// an optional minus sign on either number.
		assertTrue(((Map<?, ?>) days.getAdapter().getItem(0)).get("text3").toString().matches("Max -?\\d+\u00b0C  \\(-?\\d+\u00b0F\\)"));

		// Offline, tapping the row again must show the saved-data alert.
		STDelegate.getInstance(app).setWorkOffline(true);
		weather = Screens.next(tap(trip, "Weather in Barcelona"), STWeather.class);
		assertEquals(app.getString(R.string.alert_Offline_saved_data), message());
		assertEquals(2, ((LinearLayout) weather.findViewById(R.id.stWeatherScrollInner)).getChildCount());
		// Back online before the test ends.
		STDelegate.getInstance(app).setWorkOffline(false);
	}

	/**
	 * The converter is reached through More and then Tools. It loads its rates from the server,
	 * hence the wait before it is looked up.
	 */
	@Test
	public void currencyConverterConvertsWithTheServerRatesAndKeepsTheChoice() throws Exception {
		STMoreMenu more = Robolectric.buildActivity(STMoreMenu.class).setup().get();
		Screens.tap((ListView) more.findViewById(R.id.stMoreMenuListView), app.getString(R.string.menu_tools));
		STToolsMenu tools = Screens.next(more, STToolsMenu.class);
		Screens.tap((ListView) tools.findViewById(R.id.stToolsMenuListView), app.getString(R.string.menu_currency));
		Screens.waitForWorkers(1000);
		STCurrencyConvertor convertor = Screens.next(tools, STCurrencyConvertor.class);
		((EditText) convertor.findViewById(R.id.stCurrencyConvertorFrom)).setText("100");
		// With the default pair, 100 GBP converts to 115.33 EUR at the server's rate.
		convertor.findViewById(R.id.stCurrencyConverterButton).performClick();
		assertEquals("115.33 EUR", ((TextView) convertor.findViewById(R.id.stCurrencyConvertorResult)).getText().toString());

		((Spinner) convertor.findViewById(R.id.stCurrencyConverterSpinner2)).setSelection(15);
		// Position 15 of the target spinner is JPY. The result is grouped with commas and kept to
		// two decimals, as in 20,306.67.
		convertor.findViewById(R.id.stCurrencyConverterButton).performClick();
		assertEquals("20,306.67 JPY", ((TextView) convertor.findViewById(R.id.stCurrencyConvertorResult)).getText().toString());
		// The chosen pair is stored in the string preferences ST_FROM_CURRENCY and ST_TO_CURRENCY,
		// which is what keeps the choice.
		assertEquals("GBP JPY", STUtils.getStringPreference("ST_FROM_CURRENCY", app) + " " + STUtils.getStringPreference("ST_TO_CURRENCY", app));
	}

	/**
	 * Native graphics mode lets Bitmap.compress in JpegCamera produce a real JPEG, whose EXIF GPS
	 * tags this test reads back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void carParkStoresTheFixWithAPhotoThenFindsAndNavigatesToTheCar() throws Exception {
		STTripHome trip = inTrip("carpark@example.com");
		// With no location stored yet, the Parking row opens STLocation in save mode, titled
		// title_Save_location once a fix arrives.
		STLocation store = Screens.next(tap(trip, app.getString(R.string.title_Parking)), STLocation.class);
		fix(51.1537, -0.1821);
		assertEquals(app.getString(R.string.title_Save_location), ((TextView) store.findViewById(R.id.stlocation_TV_Title)).getText().toString());

		// The photo menu item opens STCameraCapture. Its shutter button runs
		// JpegCamera.takePicture, and afterwards a dialog asks for a description.
		store.onOptionsItemSelected(new RoboMenuItem(R.id.menuPhoto));
		STCameraCapture camera = Screens.next(store, STCameraCapture.class);
		camera.findViewById(R.id.camera_click_button).performClick();
		Screens.waitForWorkers(500);
		AlertDialog describe = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) describe.findViewById(R.id.adte_ET)).setText("Level 3, row F");
		describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(200);
		// Saving confirms the location, and the photo carries the fix: its EXIF latitude matches
		// 51.1537 to within 0.001.
		assertEquals(app.getString(R.string.phrase_Car_location_saved), message());
		float[] latLong = new float[2];
		assertTrue(new ExifInterface(photo().getPath()).getLatLong(latLong));
		assertEquals(51.1537, latLong[0], 0.001);

		// Now that a location is stored, the same Parking row opens STCplHasLoc instead, with its
		// find button shown.
		STCplHasLoc hub = Screens.next(tap(trip, app.getString(R.string.title_Parking)), STCplHasLoc.class);
		assertEquals(View.VISIBLE, hub.findViewById(R.id.stCplHasLocFindButton).getVisibility());
		hub.findViewById(R.id.stCplHasLocFindButton).performClick();
		STLocation find = Screens.next(hub, STLocation.class);
		fix(51.1600, -0.1700);
		// The new fix is about 0.70 km north and 0.84 km east of the saved one, about 1.10 km in
		// all, which is shown as 0.68 miles.
		assertEquals("0.68 miles", ((TextView) find.findViewById(R.id.stlocation_TV_Distance)).getText().toString());
		MapView map = (MapView) find.findViewById(R.id.stlocation_MV);
		((STItemizedOverlay) map.getOverlays().get(1)).onTap(0);
		// Tapping item 0 of overlay 1 shows the find instructions in an alert.
		assertEquals(app.getString(R.string.stlocation_overlayitem_snippet_instructions_find), message());
		find.onOptionsItemSelected(new RoboMenuItem(R.id.menuNav));
		// The navigation item starts an intent to the saved fix, not the current one, with mode=w.
		assertEquals("google.navigation:q=51.1537,-0.1821&mode=w", shadowOf(find).getNextStartedActivity().getData().toString());
	}

	/**
	 * No fix is simulated here. A failed photo write must be reported, and a later capture's
	 * description must be shown by the picture viewer.
	 */
	@Test
	public void carParkPhotoWithoutAFixIsSavedAndViewed() throws Exception {
		STTripHome trip = inTrip("carphoto@example.com");
		STLocation store = Screens.next(tap(trip, app.getString(R.string.title_Parking)), STLocation.class);
		store.onOptionsItemSelected(new RoboMenuItem(R.id.menuPhoto));
		STCameraCapture camera = Screens.next(store, STCameraCapture.class);
		// a photo that can't be written (a folder is in its place) saves no location and says so
		File inTheWay = new File(photo(), "in-the-way");
		// mkdirs creates the photo path itself as a folder holding in-the-way, so the capture
		// cannot write a file at that path.
		inTheWay.mkdirs();
		camera.findViewById(R.id.camera_click_button).performClick();
		Screens.waitForWorkers(500);
		assertEquals(app.getString(R.string.text_Car_location_not_saved), message());
		inTheWay.delete();
		camera.findViewById(R.id.camera_click_button).performClick();
		Screens.waitForWorkers(500);
		AlertDialog describe = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) describe.findViewById(R.id.adte_ET)).setText("Blue zone");
		describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitForWorkers(200);

		// Once the description is saved, the Parking row opens STCplHasLoc, and its view button
		// opens STPictureViewer.
		STCplHasLoc hub = Screens.next(tap(trip, app.getString(R.string.title_Parking)), STCplHasLoc.class);
		hub.findViewById(R.id.stCplHasLocViewButton).performClick();
		STPictureViewer viewer = Screens.next(hub, STPictureViewer.class);
		assertEquals("Blue zone", ((TextView) viewer.findViewById(R.id.stpictureviewer_TV_Description)).getText().toString());
		String page = shadowOf((WebView) viewer.findViewById(R.id.stpictureviewer_WV)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<img src=\"file://" + photo().getAbsolutePath() + "\">"));
	}

	/**
	 * An empty space is refused with validation_error_no_parking. B12 is then sent, and the
	 * server's reply is shown.
	 */
	@Test
	public void parkingSpaceFromTheTripMenuIsSentAndConfirmed() throws Exception {
		// Reached from the trip home's subtitle_more row, then the menu_parking row of
		// STYourTripMenu.
		STYourTripMenu menu = Screens.next(tap(inTrip("parking@example.com"), app.getString(R.string.subtitle_more)), STYourTripMenu.class);
		Screens.tap((ListView) menu.findViewById(R.id.stYourTripMenuListView), app.getString(R.string.menu_parking));
		STParking parking = Screens.next(menu, STParking.class);
		parking.findViewById(R.id.stParkingButton).performClick();
		assertEquals(app.getString(R.string.validation_error_no_parking), message());
		((EditText) parking.findViewById(R.id.stParkingEditText)).setText("B12");
		parking.findViewById(R.id.stParkingButton).performClick();
		Screens.waitForWorkers(1500);
		// The reply names both the space and the airport.
		assertEquals("Thank you. Your parking space is B12 at London Gatwick.", message());
	}

	/** Signs in, adds a trip out tomorrow and back four days later, and opens it from the start screen's list. */
	private STTripHome inTrip(String email) throws Exception {
		Screens.signIn(email);
		// Flights are serviceNo,from,to,day entries joined by semicolons. Here that is BA2660 from
		// LGW to BCN on day 1 and BA2661 back on day 4, with the day strings taken from
		// Screens.day.
		Screens.addTrip(email, "BA2660,LGW,BCN," + Screens.day(1) + ";BA2661,BCN,LGW," + Screens.day(4));
		STStart start = Robolectric.buildActivity(STStart.class).setup().get();
		// Row 1 is the only trip, just after the Add a trip row. The wait lets the trip home's
		// data load before the home is picked up.
		click(start, R.id.stStartListView, 1);
		Screens.waitForWorkers(1500);
		return Screens.next(start, STTripHome.class);
	}

	/** Taps the trip home's row that shows the text and lets its worker answer. */
	private STTripHome tap(STTripHome home, String text) throws Exception {
		// containsValue matches whole values only, so text must equal a row's value exactly. Every
		// matching row gets clicked.
		AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.stTripHomeListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) list.getAdapter().getItem(i)).containsValue(text)) {
				list.performItemClick(null, i, i);
			}
		}
		// Returns the same home so callers can pass it to Screens.next for the screen the tap
		// started.
		Screens.waitForWorkers(1000);
		return home;
	}

	/**
	 * Clicks a list row with no row view, using the position as the id too.
	 */
	private static void click(Activity screen, int list, int position) {
		AdapterView<?> view = (AdapterView<?>) screen.findViewById(list);
		view.performItemClick(null, position, position);
	}

	/** The "detail" of each row of a list. */
	private static List<String> details(Activity screen, int list) {
		// Each adapter item is cast to a Map. String.valueOf turns a row without a detail key into
		// the text null instead of failing.
		AdapterView<?> view = (AdapterView<?>) screen.findViewById(list);
		List<String> details = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			details.add(String.valueOf(((Map<?, ?>) view.getAdapter().getItem(i)).get("detail")));
		}
		return details;
	}

	/**
	 * Reads the message of the most recently shown alert dialog, so it must be called right after
	 * the expected dialog. A null message becomes the text null.
	 */
	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The car photo of the current trip, where STSavePhotoTask writes it. */
	private File photo() {
		// The file name depends on the signed-in email and the current trip id, so it must be read
		// after inTrip has set them.
		STDelegate delegate = STDelegate.getInstance(app);
		return new File(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.storeDirName),
				STUtils.removeNonAlphaNumeric(delegate.getEmail() + "_" + delegate.getCurrentTripId()) + "_car_location.jpg");
	}

	private void fix(double latitude, double longitude) throws Exception {
		// The fix is stamped with the current time and delivered through the shadow
		// LocationManager as a GPS update. The wait lets the screens react to it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Screens.waitForWorkers(200);
	}

	/** Robolectric's camera, taking a real JPEG picture as a device's camera does. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, handed back to the JPEG callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A 16 by 16 ARGB bitmap compressed at quality 90 gives a valid JPEG. Only the jpeg
			// callback is called here; the shutter and raw callbacks are not.
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), camera);
		}
	}
}
