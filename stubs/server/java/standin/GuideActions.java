// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Destination guide (09): the trip's cities, and the places of a city or near a position by
 * category and sub-category, from guide.json; each place's page; and the traffic events near an
 * airport that the trip home's bt_traffic row carries.
 */
public class GuideActions {

	/** How near a position a place must be, and an incident to an airport, in km. */
	static final double NEAR_KM = 30;

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("09", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				JSONObject trip = TripActions.trip(call, member);
				JSONObject guide = Data.get("guide.json");
				int level = Integer.parseInt(call.get("l", "0"));
				String category = level > 0 ? call.get("c", "") : "";
				String sub = level > 1 ? call.get("sc", "") : "";
				final boolean near = call.get("latitude", "").length() > 0 && call.get("longitude", "").length() > 0;
				final double lat = near ? Double.parseDouble(call.get("latitude")) : 0;
				final double lon = near ? Double.parseDouble(call.get("longitude")) : 0;
				String city = near ? "" : call.get("sd", trip == null ? "" : trip.getString("destination"));

				List<JSONObject> inArea = new ArrayList<JSONObject>();
				JSONArray places = guide.getJSONArray("places");
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					if (near ? place.has("latitude") && km(lat, lon, place) <= NEAR_KM : place.getString("city").equalsIgnoreCase(city)) {
						inArea.add(place);
					}
				}
				if (near) {
					Collections.sort(inArea, new Comparator<JSONObject>() {
						public int compare(JSONObject a, JSONObject b) {
							return Double.compare(km(lat, lon, a), km(lat, lon, b));
						}
					});
				}
				JSONArray categories = new JSONArray();
				JSONArray subCategories = new JSONArray();
				String subShown = "";
				JSONArray known = guide.getJSONArray("categories");
				for (int i = 0; i < known.length(); i++) {
					JSONObject cat = known.getJSONObject(i);
					if (has(inArea, cat.getString("id"), null)) {
						categories.put(new JSONObject().put("id", cat.getString("id")).put("category", cat.getString("category")));
					}
					JSONArray subs = cat.getJSONArray("subCategories");
					for (int j = 0; cat.getString("id").equals(category) && j < subs.length(); j++) {
						if (has(inArea, category, subs.getJSONObject(j).getString("id"))) {
							subCategories.put(subs.getJSONObject(j));
						}
						if (subs.getJSONObject(j).getString("id").equals(sub)) {
							subShown = subs.getJSONObject(j).getString("category");
						}
					}
				}
				JSONArray pois = new JSONArray();
				for (JSONObject place : inArea) {
					if ((category.length() == 0 || place.getString("category").equals(category))
							&& (sub.length() == 0 || place.getString("subCategory").equals(sub))) {
						JSONObject poi = new JSONObject().put("placeId", place.getString("placeId")).put("name", place.getString("name"))
								.put("rating", place.getInt("rating")).put("address", place.getString("address")).put("desc", place.getString("desc"))
								.put("url", "http://localhost:" + StandInServer.PORT + "/guide/place?id=" + place.getString("placeId"));
						if (place.has("latitude")) {
							poi.put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"));
						}
						pois.put(poi);
					}
				}
				JSONObject metaData = new JSONObject().put("level", level).put("category", category).put("subCategory", sub)
						.put("subCategoryDisp", subShown).put("searchDestination", city).put("passedLatLong", near);
				return new JSONObject().put("metaData", metaData).put("locations_object", locations(guide, trip, city))
						.put("pois", pois).put(level == 0 ? "categories" : "subCategories", level == 0 ? categories : subCategories);
			}
		});
		StandInServer.PAGES.put("/guide/place", new StandInServer.Page() {
			public String html(String path, Map<String, String> query) throws Exception {
				JSONArray places = Data.get("guide.json").getJSONArray("places");
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					if (place.getString("placeId").equals(query.get("id"))) {
						return "<html><body><h1>" + place.getString("name") + "</h1><p>" + place.getString("address") + "</p><p>"
								+ place.getString("desc") + "</p></body></html>";
					}
				}
				return null;
			}
		});
	}

	/** The guide's locations for the trip's cities, destinations first, or for the city asked for. */
	static JSONArray locations(JSONObject guide, JSONObject trip, String city) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray flights = trip == null ? new JSONArray() : trip.getJSONArray("flights");
		for (int i = 0; i < flights.length(); i++) {
			names.add(TripActions.port(flights.getJSONObject(i).getString("to")).getString("city"));
			names.add(TripActions.port(flights.getJSONObject(i).getString("from")).getString("city"));
		}
		names.add(city);
		JSONArray locations = new JSONArray();
		JSONArray known = guide.getJSONArray("locations");
		List<String> added = new ArrayList<String>();
		for (String name : names) {
			for (int i = 0; i < known.length(); i++) {
				String found = known.getJSONObject(i).getString("name");
				if (found.equalsIgnoreCase(name) && !added.contains(found)) {
					added.add(found);
					locations.put(known.getJSONObject(i));
				}
			}
		}
		return locations;
	}

	/** The trip home's traffic row: the incidents near the airport, and where the airport is. */
	static JSONObject traffic(String iata) throws Exception {
		JSONObject port = TripActions.port(iata);
		JSONArray events = new JSONArray();
		JSONObject row = new JSONObject().put("type", "bt_traffic").put("trafficEvents", events);
		if (port.has("latitude")) {
			JSONArray all = Data.get("guide.json").getJSONArray("traffic");
			for (int i = 0; i < all.length(); i++) {
				if (km(port.getDouble("latitude"), port.getDouble("longitude"), all.getJSONObject(i)) <= NEAR_KM) {
					events.put(all.getJSONObject(i));
				}
			}
			row.put("metaData", new JSONObject().put("latitude", port.getDouble("latitude")).put("longitude", port.getDouble("longitude")));
		}
		return row;
	}

	/** Whether a place in the list is in the category (and the sub-category, unless null). */
	static boolean has(List<JSONObject> places, String category, String sub) throws Exception {
		for (JSONObject place : places) {
			if (place.getString("category").equals(category) && (sub == null || place.getString("subCategory").equals(sub))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Great-circle distance in km from a position to something with a latitude and longitude (NaN
	 * when either has none).
	 */
	static double km(double lat, double lon, JSONObject to) {
		double dLat = Math.toRadians(to.optDouble("latitude") - lat);
		double dLon = Math.toRadians(to.optDouble("longitude") - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(to.optDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
