/*
 * Collects stateless static helpers; the only fields are constants. The dialog helpers other than
 * displayGPSMessage catch and log a dialog that cannot be shown. The JSON getters turn a missing
 * object, key or wrong type into a default, which lets the message and cache code chain lookups
 * without null checks. The file cache runs through cacheName, writeCache and readCache, and
 * saveMessage and retrieveMessages build on it. getJSONFromUrl, getRemoteImage and
 * getImageFromLocalOfRemote block until the network answers or times out.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by every screen and worker: logging, dialogs, JSON access, preferences,
 * the JSON file cache, server fetches and small text and date utilities.
 */
public class STUtils {

	private static final String TAG = "STUtils";
	/**
	 * Name of the separate private preferences file behind the secure getter and setter; the plain
	 * ones use the app's default preferences file.
	 */
	private static final String SECURE_PREFS = "STSecurePrefs";
	// encrypt: UTF-8 bytes, byte i XOR-ed with byte (i % 7) of the ASCII key "vLz9qE2", then Base64 (standard alphabet, padded, no line breaks).
	private static final byte[] ENC_KEY = { 'v', 'L', 'z', '9', 'q', 'E', '2' };
	/**
	 * Every code is wrapped in commas, so getWeatherImageFor can test ",code," and match only a
	 * whole code, never a fragment such as "rain" inside "rain1".
	 */
	private static final String WEATHER_NAMES = ",blizzards,cloudy,fog,freezing,freezingfog,mist,other,overcast,partlycloudy,rain1,rain2,rain3,sleet1,sleet2,sleet3,snow1,snow2,snow3,sunny,thunder,wintrythunder,";
	/**
	 * Group 1 is the text between & and ;, for example "#65" from "&#65;" or "amp" from "&amp;";
	 * names must be letters only.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
	/**
	 * Flat pairs: an even index holds an entity name and the next index its decoded character.
	 */
	private static final String[] NAMED_ENTITIES = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "pound", "\u00a3", "euro", "\u20ac", "copy", "\u00a9", "eacute", "\u00e9", "uuml", "\u00fc", "ouml", "\u00f6", "auml", "\u00e4", "szlig", "\u00df" };

	// logging

	public static void debug(String tag, String msg) {
		if (STConstants.debugMode) {
			// Prefixing "" turns a null msg into the text null, so Log always receives a string.
			Log.d(tag, "" + msg);
		}
	}

	public static void error(String tag, String msg) {
		Log.e(tag, "" + msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, "" + msg, t);
	}

	// dialogs and toasts

	private static void alert(Activity a, String title, String msg) {
		// Any exception from building or showing the dialog is logged instead of reaching the
		// caller; the OK button has no listener and only dismisses.
		try {
			new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton(a.getString(R.string.button_OK), null).show();
		} catch (Exception e) {
			error(TAG, "cannot show dialog: " + msg, e);
		}
	}

	public static void displayMessage(Activity a, String title, String msg) {
		alert(a, title, msg);
	}

	public static void displayErrorMessage(Activity a, String msg) {
		alert(a, a.getString(R.string.alert_title_Error), msg);
	}

	public static void displayValidationError(Activity a, String msg) {
		alert(a, a.getString(R.string.alert_title_Sorry), msg);
	}

	public static void displayOfflineMessage(Activity a) {
		alert(a, a.getString(R.string.alert_title_Sorry), a.getString(R.string.alert_Not_available_offline));
	}

	public static void displayOfflineSavedDataMessage(Activity a) {
		alert(a, a.getString(R.string.alert_title_Sorry), a.getString(R.string.alert_Offline_saved_data));
	}

	public static void displayCantConnectMessage(Activity a) {
		alert(a, a.getString(R.string.alert_title_Sorry), a.getString(R.string.alert_Cant_connect));
	}

	public static void displayCantConnectSavedDataMessage(Activity a) {
		alert(a, a.getString(R.string.alert_title_Sorry), a.getString(R.string.alert_Cant_connect_saved_data));
	}

	public static void displayQuickMessage(Activity a, String msg) {
		Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
	}

	public static void displayQuickerMessage(Activity a, String msg) {
		Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
	}

	public static void displayDebugMessage(Activity a, String msg) {
		if (STConstants.debugMode) {
			Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/** Offers the system location settings. */
	public static void displayGPSMessage(final Activity a) {
		new AlertDialog.Builder(a).setTitle(a.getString(R.string.gps_dialog_title)).setMessage(a.getString(R.string.gps_dialog_message))
				.setPositiveButton(a.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Started for result with request code 401, so the calling activity's
						// onActivityResult sees that code when the user returns.
						a.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 401);
					}
				}).setNegativeButton(a.getString(R.string.button_Cancel), null).show();
	}

	/** Like displayMessage, with a View button that opens url in STWebViewActivity. */
	public static void displayMessageLaunchWebView(final Activity a, String title, String msg, final String url) {
		try {
			new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
					.setPositiveButton(a.getString(R.string.button_View), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The page address travels as the "url" extra, and the result comes
							// back under request code 201.
							a.startActivityForResult(new Intent(a, STWebViewActivity.class).putExtra("url", url), 201);
						}
					}).setNegativeButton(a.getString(R.string.button_Cancel), null).show();
		} catch (Exception e) {
			error(TAG, "cannot show dialog: " + msg, e);
		}
	}

	// JSON access: the default (or null) when the object, key or value is missing

	public static String getStringFromJSON(JSONObject o, String key, String def) {
		try {
			// isNull is true for both a missing key and a JSON null, so both give def; other
			// values come back in string form, e.g. 5 as "5"; a null o throws inside the try and
			// gives def.
			return o.isNull(key) ? def : o.getString(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean getBoolFromJSON(JSONObject o, String key, boolean def) {
		try {
			// Accepts a JSON boolean or the strings "true" and "false"; any other value, a missing
			// key or a null o gives def.
			return o.getBoolean(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static long getLongFromJSON(JSONObject o, String key, long def) {
		try {
			// Numbers and numeric strings are accepted with fractions cut toward zero, so 3.9 or
			// "3.9" gives 3; anything else gives def, and getIntFromJSON below works the same way.
			return o.getLong(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static int getIntFromJSON(JSONObject o, String key, int def) {
		try {
			return o.getInt(key);
		} catch (Exception e) {
			return def;
		}
	}

	public static JSONArray getArrayFromJSON(JSONObject o, String key) {
		try {
			// Null for a missing key, a non-array value or a null o, so callers must check before
			// using the result.
			return o.getJSONArray(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject getObjectFromJSON(JSONObject o, String key) {
		try {
			return o.getJSONObject(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject getObjectAtIndexFromJSONArray(JSONArray a, int i) {
		try {
			return a.getJSONObject(i);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getStringAtIndexFromJSONArray(JSONArray a, int i) {
		try {
			return a.isNull(i) ? null : a.getString(i);
		} catch (Exception e) {
			return null;
		}
	}

	// server

	/** Blocking GET; the body parsed as a JSON object, or null on any failure. */
	public static JSONObject getJSONFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// CONNECTION_TIMEOUT is taken as seconds; a setting of 30 would allow 30000 ms to
			// connect and again 30000 ms between reads.
			conn.setConnectTimeout(STConstants.CONNECTION_TIMEOUT * 1000);
			conn.setReadTimeout(STConstants.CONNECTION_TIMEOUT * 1000);
			// readAll closes the stream; a body that is not a JSON object, such as an array or an
			// error page, throws and ends as null.
			return new JSONObject(readAll(conn.getInputStream()));
		} catch (Exception e) {
			error(TAG, "no JSON from " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String encrypt(String plain) throws Exception {
		byte[] b = plain.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++) {
			b[i] ^= ENC_KEY[i % ENC_KEY.length];
		}
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/** Waits up to timeoutMs for STGetRemoteImageTask; null if it fails or takes longer. */
	public static Bitmap getRemoteImage(String url, long timeoutMs) {
		STGetRemoteImageTask task = new STGetRemoteImageTask(url);
		try {
			task.execute();
			// get blocks the calling thread for up to timeoutMs, which is why FacebookAdapter
			// calls this from its own thread; a timeout or failure is only logged and task.getBm()
			// is returned in every case.
			task.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			error(TAG, "no image from " + url, e);
		}
		return task.getBm();
	}

	/**
	 * A drawable of the app with that name (extension dropped), else the copy saved in the files
	 * folder, else WEB_DOMAIN + IMAGE_URL + name fetched and saved there.
	 */
	public static Bitmap getImageFromLocalOfRemote(Activity a, String name, long timeoutMs) {
		try {
			// The last extension is dropped before the drawable lookup, e.g. "hotel-1.png" looks
			// up "hotel-1"; getIdentifier returns 0 when no such drawable exists.
			int id = a.getResources().getIdentifier(name.replaceAll("\\.[^.]*$", ""), "drawable", a.getPackageName());
			if (id != 0) {
				return BitmapFactory.decodeResource(a.getResources(), id);
			}
			// The private file name keeps only alphanumerics, e.g. "hotel-1.png" becomes
			// "img_hotel1png".
			String localName = "img_" + removeNonAlphaNumeric(name);
			File f = a.getFileStreamPath(localName);
			if (f.exists()) {
				return BitmapFactory.decodeFile(f.getPath());
			}
			Bitmap bm = getRemoteImage(a.getString(R.string.WEB_DOMAIN) + STConstants.IMAGE_URL + name, timeoutMs);
			if (bm != null) {
				// The fetched image is stored as PNG so the next call is served by the file branch
				// above; PNG ignores the quality value.
				OutputStream os = a.openFileOutput(localName, Context.MODE_PRIVATE);
				bm.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			}
			return bm;
		} catch (Exception e) {
			error(TAG, "no image " + name, e);
			return null;
		}
	}

	// preferences: plain ones in the default file, secure ones in their own private file

	public static String getStringPreference(String key, Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(key, null);
	}

	public static void setStringPreference(String key, String value, Context c) {
		putPreference(PreferenceManager.getDefaultSharedPreferences(c), key, value);
	}

	public static String getSecureStringPreference(String key, Context c) {
		return c.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setSecureStringPreference(String key, String value, Context c) {
		putPreference(c.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE), key, value);
	}

	private static void putPreference(SharedPreferences prefs, String key, String value) {
		// A null value deletes the key rather than storing it, so the getters then return null;
		// commit writes synchronously before returning.
		if (value == null) {
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
	}

	// JSON file cache: file "<alphanumerics of key>_<fileName>" (just fileName for a null key)
	// holding {"key": key, "data": object}; a different stored key reads as absent

	private static String cacheName(String fileName, String key) {
		return key == null ? fileName : removeNonAlphaNumeric(key) + "_" + fileName;
	}

	private static void writeCache(OutputStream os, JSONObject jo, String key) throws Exception {
		// Putting a null key removes the "key" field, so readCache reads a null-key file's key
		// back as null.
		os.write(new JSONObject().put("key", key).put("data", jo).toString().getBytes("UTF-8"));
		os.close();
	}

	private static JSONObject readCache(InputStream is, String key) throws Exception {
		JSONObject o = new JSONObject(readAll(is));
		String stored = o.optString("key", null);
		// The stored key must equal the requested one, both null counting as equal; a mismatch or
		// a missing "data" object gives null.
		return (key == null ? stored == null : key.equals(stored)) ? o.optJSONObject("data") : null;
	}

	public static void saveJSONToFile(JSONObject jo, String fileName, String key, Context c) {
		try {
			writeCache(c.openFileOutput(cacheName(fileName, key), Context.MODE_PRIVATE), jo, key);
		} catch (Exception e) {
			error(TAG, "cannot save " + fileName, e);
		}
	}

	public static JSONObject getFromFile(String fileName, String key, Context c) {
		try {
			return readCache(c.openFileInput(cacheName(fileName, key)), key);
		} catch (Exception e) {
			debug(TAG, "nothing saved in " + fileName + " for " + key);
			return null;
		}
	}

	/** Folder on external storage shared with the car photos: <storage>/<storeDirName>. */
	private static File externalDir(Context c) {
		return new File(Environment.getExternalStorageDirectory() + "/" + c.getString(R.string.storeDirName));
	}

	public static void saveJSONToExternalFile(JSONObject jo, String fileName, String key, Context c) throws Exception {
		File dir = externalDir(c);
		// mkdirs creates any missing parents and leaves an existing folder alone; unlike
		// saveJSONToFile, a write failure is thrown to the caller.
		dir.mkdirs();
		writeCache(new FileOutputStream(new File(dir, cacheName(fileName, key))), jo, key);
	}

	public static JSONObject getJSONFromExternalFile(String fileName, String key, Context c) {
		try {
			return readCache(new FileInputStream(new File(externalDir(c), cacheName(fileName, key))), key);
		} catch (Exception e) {
			debug(TAG, "nothing saved externally in " + fileName + " for " + key);
			return null;
		}
	}

	private static String readAll(InputStream is) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// Appends only the n characters just read, until read reports -1 at end of stream.
		for (int n; (n = r.read(buf)) != -1;) {
			sb.append(buf, 0, n);
		}
		r.close();
		return sb.toString();
	}

	// saved messages: alerts.txt per email, {"messages": [{"time": ms, "message": text}]}

	public static void saveMessage(String msg, Activity a, String email) {
		try {
			// Read-modify-write of the whole file: null here means no file or one stored under
			// another key, so a fresh empty list is started.
			JSONObject jo = getFromFile(STConstants.ALERTS_DATA_FILE, email, a);
			if (jo == null) {
				jo = new JSONObject().put("messages", new JSONArray());
			}
			// Appends at the end with the time in epoch milliseconds; a stored object without a
			// "messages" array throws JSONException and nothing is saved.
			jo.getJSONArray("messages").put(new JSONObject().put("time", System.currentTimeMillis()).put("message", msg));
			saveJSONToFile(jo, STConstants.ALERTS_DATA_FILE, email, a);
		} catch (JSONException e) {
			error(TAG, "cannot save message", e);
		}
	}

	/** The saved messages as HTML sections, newest first; "" when there are none. */
	public static String retrieveMessages(Activity a, String email) {
		// A missing file gives a null object, getArrayFromJSON turns that into a null array, and
		// the loop start of -1 then skips it.
		JSONArray messages = getArrayFromJSON(getFromFile(STConstants.ALERTS_DATA_FILE, email, a), "messages");
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat(STConstants.DATE_FORMAT_DISPLAY_WITH_TIME);
		// Walks from the last index down because saveMessage appends, giving newest first.
		for (int i = messages == null ? -1 : messages.length() - 1; i >= 0; i--) {
			JSONObject m = getObjectAtIndexFromJSONArray(messages, i);
			// The message text is HTML-escaped; a missing time falls back to 0, the epoch start.
			sb.append("<div class=\"section\"><b>").append(sdf.format(new Date(getLongFromJSON(m, "time", 0)))).append("</b><br/>")
					.append(TextUtils.htmlEncode(getStringFromJSON(m, "message", ""))).append("</div>");
		}
		return sb.toString();
	}

	// text

	public static String pad(int n) {
		// Zero-pads only 0 to 9: 7 gives "07", 12 gives "12", -3 gives "-3".
		return (n >= 0 && n < 10) ? "0" + n : "" + n;
	}

	public static String trim(String s) {
		return s.trim();
	}

	public static String removeNonAlphaNumeric(String s) {
		return s.replaceAll("[^A-Za-z0-9]", "");
	}

	public static String toSentenceCase(String s) {
		return s.length() == 0 ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	public static String cleanEmailToCreateId(String email) {
		return email.trim().toLowerCase().replaceAll("[^a-z0-9]", "_");
	}

	/** Decodes named and numeric HTML entities, then cuts to maxLen characters when maxLen > 0. */
	public static String replaceHTMLEntities(String s, int maxLen) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = null;
			// Hex and decimal forms give the same character, e.g. "&#x41;" and "&#65;" both give
			// "A".
			if (e.startsWith("#x") || e.startsWith("#X")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else {
				for (int i = 0; i < NAMED_ENTITIES.length; i += 2) {
					if (NAMED_ENTITIES[i].equals(e)) {
						r = NAMED_ENTITIES[i + 1];
					}
				}
			}
			// quoteReplacement keeps a decoded "$" or backslash from being read as a group
			// reference or escape; an unknown name keeps its original text.
			m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
		}
		m.appendTail(sb);
		// The cut happens after decoding, so "&amp;x" with maxLen 1 gives "&".
		return (maxLen > 0 && sb.length() > maxLen) ? sb.substring(0, maxLen) : sb.toString();
	}

	public static boolean validateEmail(String email) {
		return email != null && email.trim().matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	/** International format: an optional "+" and 7 to 15 digits; spaces, dots, dashes and brackets allowed. */
	public static boolean validMobileNo(String mobile) {
		// Example: "+12 (345) 678-9012" is stripped to "+123456789012", 12 digits, and passes.
		return mobile != null && mobile.replaceAll("[\\s().-]", "").matches("\\+?[0-9]{7,15}");
	}

	/** Maps a weather code or description (e.g. "Moderate rain", "partlycloudy") to a weather_* drawable name. */
	public static String getWeatherImageFor(String desc) {
		String d = desc == null ? "" : desc.toLowerCase();
		String code = d.replaceAll("[^a-z0-9]", "");
		// An exact code wins first: "Partly Cloudy" reduces to "partlycloudy" and maps straight to
		// "weather_partlycloudy".
		if (code.length() > 0 && WEATHER_NAMES.indexOf("," + code + ",") >= 0) {
			return "weather_" + code;
		}
		// The intensity is 3 for heavy or torrential, 2 for moderate and 1 otherwise; only sleet,
		// snow and rain use it, so "Moderate rain" gives "weather_rain2".
		String level = (d.contains("heavy") || d.contains("torrential")) ? "3" : d.contains("moderate") ? "2" : "1";
		String name = "other";
		// The first hit wins: blizzard before snow, thunder before rain, freezing fog before
		// freezing and fog, partly before cloud; "Freezing drizzle" thus gives rain1, and no match
		// gives weather_other.
		if (d.contains("blizzard")) {
			name = "blizzards";
		} else if (d.contains("thunder")) {
			name = (d.contains("snow") || d.contains("sleet")) ? "wintrythunder" : "thunder";
		} else if (d.contains("freezing fog")) {
			name = "freezingfog";
		} else if (d.contains("sleet") || d.contains("ice pellets")) {
			name = "sleet" + level;
		} else if (d.contains("snow")) {
			name = "snow" + level;
		} else if (d.contains("rain") || d.contains("drizzle") || d.contains("shower")) {
			name = "rain" + level;
		} else if (d.contains("freezing")) {
			name = "freezing";
		} else if (d.contains("fog")) {
			name = "fog";
		} else if (d.contains("mist")) {
			name = "mist";
		} else if (d.contains("overcast")) {
			name = "overcast";
		} else if (d.contains("partly")) {
			name = "partlycloudy";
		} else if (d.contains("cloud")) {
			name = "cloudy";
		} else if (d.contains("sun") || d.contains("clear")) {
			name = "sunny";
		}
		return "weather_" + name;
	}

	// dates (months are 0-based, as in Calendar)

	public static String getFormattedString(SimpleDateFormat sdf, Calendar cal) {
		return sdf.format(cal.getTime());
	}

	public static String getFormattedString(SimpleDateFormat sdf, int year, int month, int day, int hour, int minute) {
		// GregorianCalendar is lenient by default, so out-of-range values roll over: month 12
		// becomes January of the next year.
		return sdf.format(new GregorianCalendar(year, month, day, hour, minute).getTime());
	}

	/** The date in toFormat; the date unchanged if it does not parse with fromFormat. */
	public static String convertFromOneDateFormatToAnther(String fromFormat, String toFormat, String date) {
		try {
			// Both formats use the default locale; only a ParseException is caught, so an invalid
			// pattern still throws to the caller.
			return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(date));
		} catch (ParseException e) {
			error(TAG, "cannot parse " + date, e);
			return date;
		}
	}

	/** Whole days from start to end, rounded so a daylight-saving change does not lose a day. */
	public static long daysBetween(Calendar start, Calendar end) {
		// Example: across a clock change, 23 hours is 0.958 days and rounds to 1, and so does 25
		// hours at 1.04.
		return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
	}

	// views

	/** Layout params whose height shows every row (and divider, if withDividers) of the adapter. */
	public static ViewGroup.LayoutParams getLayoutParams(ListView lv, SimpleAdapter adapter, boolean withDividers) {
		return listParams(lv, adapter, adapter.getCount(), withDividers);
	}

	/** Layout params whose height shows at most rows rows of the adapter, with their dividers. */
	public static ViewGroup.LayoutParams getLayoutParams(ListView lv, SimpleAdapter adapter, int rows) {
		return listParams(lv, adapter, Math.min(rows, adapter.getCount()), true);
	}

	private static ViewGroup.LayoutParams listParams(ListView lv, SimpleAdapter adapter, int rows, boolean withDividers) {
		int height = 0;
		for (int i = 0; i < rows; i++) {
			View row = adapter.getView(i, null, lv);
			row.measure(0, 0);
			// With dividers, one divider height is added after each row, the last one included.
			height += row.getMeasuredHeight() + (withDividers ? lv.getDividerHeight() : 0);
		}
		// When the list already has params, that same object gets the new height; otherwise a
		// full-width one is made.
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
		}
		params.height = height;
		return params;
	}

	/** The extras STMap reads. */
	public static Bundle prepareBundleForMap(String title, String snippet, String flag, int latitudeE6, int longitudeE6, int zoom) {
		// Latitude and longitude are in millionths of a degree, e.g. 51.5 degrees is 51500000.
		Bundle bundle = new Bundle();
		bundle.putString("maptitle", title);
		bundle.putString("snippet", snippet);
		bundle.putString("flag", flag);
		bundle.putInt("latitudeE6", latitudeE6);
		bundle.putInt("longitudeE6", longitudeE6);
		bundle.putInt("zoom", zoom);
		return bundle;
	}
}
