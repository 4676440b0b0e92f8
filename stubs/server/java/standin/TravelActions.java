// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Itinerary (13 list, 14 add, 29 delete), weather (15), currency rates (37) and parking space (20)
 * actions. Reference data in travel.json.
 */
public class TravelActions {

	private static final String[] SHOWN = { "id", "type", "value", "hr", "min", "day", "month", "year", "itinerarySubItems" };

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("13", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = ownTrip(call);
				return trip == null ? Call.error("Please sign in again.") : itinerary(call.store, trip);
			}
		});
		actions.put("14", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = ownTrip(call);
				if (trip == null || call.get("isiName", "").trim().length() == 0) {
					return Call.error(trip == null ? "Please sign in again." : "Please give the item a name.");
				}
				JSONArray subItems = new JSONArray();
				String[][] labels = { { "isiAddress", "Address" }, { "isiTelephone", "Telephone no." }, { "isiRef", "Reference" } };
				for (String[] label : labels) {
					if (call.get(label[0], "").length() > 0) {
						subItems.put(new JSONObject().put("subType", label[1]).put("value", call.get(label[0])));
					}
				}
				call.store.add("itinerary", new JSONObject().put("tripId", trip.getLong("id")).put("type", call.get("iiType", "other"))
						.put("value", call.get("isiValue", call.get("isiName"))).put("year", Integer.parseInt(call.get("yyyy")))
						.put("month", Integer.parseInt(call.get("mon"))).put("day", Integer.parseInt(call.get("dd")))
						.put("hr", Integer.parseInt(call.get("hh"))).put("min", Integer.parseInt(call.get("mm"))).put("itinerarySubItems", subItems));
				return itinerary(call.store, trip);
			}
		});
		actions.put("29", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = ownTrip(call);
				if (trip == null) {
					return Call.error("Please sign in again.");
				}
				JSONObject item = call.store.find("itinerary", "id", call.get("iiId"));
				if (item != null && item.getLong("tripId") == trip.getLong("id") && !"flight".equals(item.getString("type"))) {
					call.store.remove("itinerary", item);
				}
				return itinerary(call.store, trip);
			}
		});
		actions.put("15", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = ownTrip(call);
				if (trip == null) {
					return Call.error("Please sign in again.");
				}
				JSONArray weather = new JSONArray();
				for (String city : new String[] { trip.getString("destination"), homeCity(trip) }) {
					JSONArray daily = new JSONArray();
					Calendar day = Calendar.getInstance();
					for (int i = 0; i < 5; i++, day.add(Calendar.DATE, 1)) {
						JSONObject forecast = forecast(city, day);
						if (forecast != null) {
							daily.put(forecast.put("day", new SimpleDateFormat("EEEE", Locale.UK).format(day.getTime())));
						}
					}
					weather.put(new JSONObject().put("cityName", city).put("weatherDaily", daily));
				}
				return new JSONObject().put("weather", weather);
			}
		});
		actions.put("37", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONArray currencies = Data.get("travel.json").getJSONArray("currencies");
				JSONArray names = new JSONArray(), codes = new JSONArray(), rates = new JSONArray();
				for (int i = 0; i < currencies.length(); i++) {
					JSONObject currency = currencies.getJSONObject(i);
					names.put(currency.getString("name"));
					codes.put(currency.getString("code"));
					rates.put(currency.getDouble("rate"));
				}
				return new JSONObject().put("curDList", names).put("curList", codes).put("rateList", rates);
			}
		});
		actions.put("20", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = ownTrip(call);
				if (trip == null || call.get("ps", "").trim().length() == 0) {
					return Call.error(trip == null ? "Please sign in again." : "Please give your parking space.");
				}
				JSONObject from = TripActions.port(trip.getJSONArray("flights").getJSONObject(0).getString("from"));
				JSONObject parking = call.store.find("parking", "tripId", trip.getLong("id"));
				if (parking == null) {
					parking = call.store.add("parking", new JSONObject().put("tripId", trip.getLong("id")));
				}
				parking.put("space", call.get("ps").trim()).put("airport", from.getString("name"));
				return new JSONObject().put("detail", parking.getString("space") + " at " + parking.getString("airport"));
			}
		});
	}

	/** The member's trip named by "t", or null. */
	private static JSONObject ownTrip(Call call) {
		JSONObject member = call.member();
		return member == null ? null : TripActions.trip(call, member);
	}

	private static String homeCity(JSONObject trip) throws Exception {
		return TripActions.port(trip.getJSONArray("flights").getJSONObject(0).getString("from")).getString("city");
	}

	/** The city's forecast for the day from travel.json (its forecasts taken in turn by day of the year), or null. */
	static JSONObject forecast(String city, Calendar day) throws Exception {
		JSONArray forecasts = Data.get("travel.json").getJSONObject("weather").optJSONArray(city);
		if (forecasts == null) {
			return null;
		}
		return new JSONObject(forecasts.getJSONObject(day.get(Calendar.DAY_OF_YEAR) % forecasts.length()).toString());
	}

	/** The trip's itinerary by date, as the app shows it: the trip's flights and the items added. */
	private static JSONObject itinerary(Store store, JSONObject trip) throws Exception {
		List<JSONObject> items = items(store, trip);
		Collections.sort(items, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return at(a).compareTo(at(b));
			}
		});
		JSONArray dates = new JSONArray();
		JSONObject date = null;
		for (JSONObject item : items) {
			String day = at(item).substring(0, 10);
			if (date == null || !date.getString("parseableDate").equals(day)) {
				date = new JSONObject().put("parseableDate", day).put("parseableDateFmt", "yyyy-MM-dd").put("itineraryItems", new JSONArray());
				dates.put(date);
			}
			date.getJSONArray("itineraryItems").put(new JSONObject(item, SHOWN));
		}
		return new JSONObject().put("dates", dates);
	}

	/** The trip's itinerary rows; the first time, its flights are added as items that can't be deleted. */
	static List<JSONObject> items(Store store, JSONObject trip) throws Exception {
		if (store.all("itinerary", "tripId", trip.getLong("id")).isEmpty()) {
			JSONArray legs = trip.getJSONArray("flights");
			for (int i = 0; i < legs.length(); i++) {
				JSONObject flight = TripActions.flight(legs.getJSONObject(i));
				Calendar dep = TripActions.at(legs.getJSONObject(i).getString("date"), flight.getString("scheduledDeparture"));
				store.add("itinerary", new JSONObject().put("tripId", trip.getLong("id")).put("type", "flight")
						.put("value", flight.getString("serviceNo") + " " + flight.getString("from") + " to " + flight.getString("to"))
						.put("year", dep.get(Calendar.YEAR)).put("month", dep.get(Calendar.MONTH)).put("day", dep.get(Calendar.DATE))
						.put("hr", dep.get(Calendar.HOUR_OF_DAY)).put("min", dep.get(Calendar.MINUTE))
						.put("itinerarySubItems", new JSONArray().put(new JSONObject().put("subType", "Terminal").put("value", flight.getString("departureTerminalName")))
								.put(new JSONObject().put("subType", "Gate").put("value", flight.getString("departureGate")))));
			}
		}
		return new ArrayList<JSONObject>(store.all("itinerary", "tripId", trip.getLong("id")));
	}

	/** "yyyy-MM-dd HH:mm" of an item (month stored 0-based, as the app sends it). */
	private static String at(JSONObject item) {
		return String.format(Locale.UK, "%04d-%02d-%02d %02d:%02d", item.optInt("year"), item.optInt("month") + 1, item.optInt("day"),
				item.optInt("hr"), item.optInt("min"));
	}
}
