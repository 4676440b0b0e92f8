// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flight actions: a trip's flights (03), other flights for a delayed or cancelled one (26 the same
 * route, 27 from and to nearby ports), the schedule with times and terminals (11 with fsnr=DETAIL)
 * and the airport guide, level by level (17). Reference data in flights.json and airportguide.json.
 */
public class FlightActions {

	static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
	static final double KM_PER_MILE = 1.609344;

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("03", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				JSONObject trip = member == null ? null : TripActions.trip(call, member);
				if (trip == null) {
					return Call.error("Please sign in again.");
				}
				JSONArray flights = new JSONArray();
				for (int i = 0; i < trip.getJSONArray("flights").length(); i++) {
					flights.put(TripActions.flight(trip.getJSONArray("flights").getJSONObject(i)));
				}
				return new JSONObject().put("trip", new JSONObject().put("flights", flights));
			}
		});
		StandInServer.Action alternates = new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				JSONObject trip = member == null ? null : TripActions.trip(call, member);
				if (trip == null) {
					return Call.error("Please sign in again.");
				}
				JSONObject leg = disrupted(trip);
				JSONObject from = TripActions.port(leg.getString("from"));
				JSONObject to = TripActions.port(leg.getString("to"));
				double near = Data.get("flights.json").getDouble("nearbyMiles");
				JSONArray same = new JSONArray();
				JSONArray nearby = new JSONArray();
				JSONArray flights = Data.get("schedule.json").getJSONArray("flights");
				for (int i = 0; i < flights.length(); i++) {
					JSONObject flight = flights.getJSONObject(i);
					JSONObject dep = TripActions.port(flight.getString("from"));
					JSONObject arr = TripActions.port(flight.getString("to"));
					double fromMiles = GuideActions.km(from.optDouble("latitude"), from.optDouble("longitude"), dep) / KM_PER_MILE;
					double toMiles = GuideActions.km(to.optDouble("latitude"), to.optDouble("longitude"), arr) / KM_PER_MILE;
					if (flight.getString("serviceNo").equals(leg.getString("serviceNo")) || "cancelled".equals(flight.getString("status"))
							|| !(fromMiles <= near && toMiles <= near)) {
						continue;
					}
					JSONObject shown = TripActions.flight(new JSONObject().put("serviceNo", flight.getString("serviceNo"))
							.put("from", flight.getString("from")).put("to", flight.getString("to")).put("date", leg.getString("date")));
					JSONObject carrier = carrier(flight.getString("carrier"));
					boolean sameRoute = flight.getString("from").equals(leg.getString("from")) && flight.getString("to").equals(leg.getString("to"));
					(sameRoute ? same : nearby).put(new JSONObject().put("serviceNo", flight.getString("serviceNo"))
							.put("depTime", shown.getString("estimatedDep")).put("depDateUni", shown.getString("estimatedDepDateUni"))
							.put("from", dep.getString("name")).put("to", arr.getString("name"))
							.put("distanceFromDeparturePort", String.valueOf(Math.round(fromMiles)))
							.put("distanceFromDestinationPort", String.valueOf(Math.round(toMiles)))
							.put("carrier", flight.getString("carrier")).put("carrierUrl", carrier.optString("url"))
							.put("carrierContactNos", carrier.optString("phone")));
				}
				boolean first = "26".equals(call.get("a"));
				return new JSONObject().put("alternateServices", first ? same : nearby).put("more", first && nearby.length() > 0)
						.put("from", from.getString("name")).put("to", to.getString("name"));
			}
		};
		actions.put("26", alternates);
		actions.put("27", alternates);
		final StandInServer.Action numbers = actions.get("11");
		actions.put("11", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				if (!"DETAIL".equals(call.get("fsnr"))) {
					return numbers.answer(call);
				}
				Date day = new SimpleDateFormat(call.get("dfmt", "dd/MM/yyyy"), Locale.UK).parse(call.get("d"));
				String date = TripActions.DAY.format(day);
				JSONArray services = new JSONArray();
				for (JSONObject flight : TripActions.route(call.get("fi"), call.get("ti"))) {
					JSONObject shown = TripActions.flight(new JSONObject().put("serviceNo", flight.getString("serviceNo"))
							.put("from", call.get("fi")).put("to", call.get("ti")).put("date", date));
					String[] dep = flight.getString("dep").split(":");
					String[] arr = flight.getString("arr").split(":");
					long[] time = flightTime(call.get("fi"), call.get("ti"), date, flight.getString("dep"), flight.getString("arr"));
					services.put(new JSONObject().put("carrier", flight.getString("carrier"))
							.put("serviceNo", flight.getString("serviceNo") + (flight.has("codeshare") ? "," + flight.getString("codeshare") : ""))
							.put("hour", dep[0]).put("minutes", dep[1]).put("arHour", arr[0]).put("arMinute", arr[1])
							.put("dayDiff", String.valueOf(time[1])).put("duration", duration(time[0]))
							.put("frmTerminal", shown.getString("departureTerminalName")).put("toTerminal", shown.getString("arrivalTerminalName")));
				}
				return new JSONObject().put("serviceNumbers_plus", services).put("parseableDate", ISO.format(day))
						.put("parseableDateFmt", "yyyy-MM-dd").put("dateUni", TripActions.DAY_SHOWN.format(day))
						.put("fromIATA", call.get("fi")).put("toIATA", call.get("ti"));
			}
		});
		actions.put("17", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = call.store.find("trips", "id", call.get("t"));
				if (trip == null) {
					return new JSONObject();
				}
				return guide(call, trip);
			}
		});
	}

	/** The trip's first delayed or cancelled flight, else its first flight. */
	static JSONObject disrupted(JSONObject trip) throws Exception {
		JSONArray legs = trip.getJSONArray("flights");
		for (int i = 0; i < legs.length(); i++) {
			String status = TripActions.flight(legs.getJSONObject(i)).getString("shortStatus");
			if (status.equals("delayed") || status.equals("cancelled")) {
				return legs.getJSONObject(i);
			}
		}
		return legs.getJSONObject(0);
	}

	/** The carrier of that name from flights.json, or an empty one. */
	static JSONObject carrier(String name) throws Exception {
		JSONArray carriers = Data.get("flights.json").getJSONArray("carriers");
		for (int i = 0; i < carriers.length(); i++) {
			if (carriers.getJSONObject(i).getString("name").equals(name)) {
				return carriers.getJSONObject(i);
			}
		}
		return new JSONObject();
	}

	/** Minutes in the air and days between the local dates, from local times and the ports' time zones. */
	static long[] flightTime(String from, String to, String day, String dep, String arr) throws Exception {
		JSONObject zones = Data.get("flights.json").getJSONObject("zones");
		long off = local(zones.optString(to), day, arr) - local(zones.optString(from), day, dep);
		long days = 0;
		for (; off < 0; days++) {
			off += 24 * 60 * 60000L;
		}
		return new long[] { off / 60000, days };
	}

	static long local(String zone, String day, String time) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.parse(day + " " + time).getTime();
	}

	static String duration(long minutes) {
		return minutes / 60 + "h " + minutes % 60 + "m";
	}

	/** What the flight screens show beyond the trip home's row: flight time, carrier contact, ids for questions. */
	static JSONObject details(JSONObject leg, JSONObject scheduled, JSONObject flight) throws Exception {
		JSONObject carrier = carrier(scheduled.getString("carrier"));
		long[] time = flightTime(leg.getString("from"), leg.getString("to"), leg.getString("date"), scheduled.getString("dep"),
				scheduled.getString("arr"));
		JSONArray info = new JSONArray().put(new JSONObject().put("title", "Flight time").put("content", duration(time[0])));
		if (carrier.has("phone")) {
			info.put(new JSONObject().put("title", scheduled.getString("carrier")).put("content", carrier.getString("phone")));
		}
		return flight.put("carrier_id", carrier.optLong("id", -1)).put("flightInfoArray", info)
				.put("service_instance_id", Math.abs((leg.getString("serviceNo") + leg.getString("date")).hashCode()));
	}

	/**
	 * One level of the guide to the trip's departure port (its arrival port for direction
	 * "arrivals", where only places before security count): 0 the categories, 1 a category's
	 * kinds, 2 the terminals with places of a kind, 3 those places, 4 one place. The answer also
	 * names the terminal of the trip's flight there (tId).
	 */
	static JSONObject guide(Call call, JSONObject trip) throws Exception {
		JSONObject leg = trip.getJSONArray("flights").getJSONObject(0);
		boolean arrivals = "arrivals".equals(call.get("direction"));
		JSONObject port = TripActions.port(leg.getString(arrivals ? "to" : "from"));
		JSONObject data = Data.get("airportguide.json");
		List<JSONObject> places = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("places");
		for (int i = 0; i < all.length(); i++) {
			JSONObject place = all.getJSONObject(i);
			if (place.getString("port").equals(port.getString("iata")) && !(arrivals && place.getBoolean("afterSecurity"))) {
				places.add(place);
			}
		}
		int level = Integer.parseInt(call.get("l", "0"));
		String catId = call.get("catId", "");
		JSONObject page = new JSONObject().put("level", level);
		JSONArray airports = Data.get("airports.json").getJSONArray("airports");
		for (int i = 0; i < airports.length(); i++) {
			if (airports.getJSONObject(i).getString("iata").equals(port.getString("iata"))) {
				page.put("port_id", i + 1);
			}
		}
		JSONArray rows = new JSONArray();
		String listed = null;
		JSONArray categories = data.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			JSONArray kinds = category.getJSONArray("subCategories");
			for (int k = 0; k < kinds.length(); k++) {
				JSONObject kind = kinds.getJSONObject(k);
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject place : places) {
					if (place.getString("sub").equals(kind.getString("id"))) {
						found.add(place);
					}
				}
				if (found.isEmpty()) {
					continue;
				}
				if (level == 0 && !category.getString("id").equals(listed)) {
					listed = category.getString("id");
					rows.put(new JSONObject().put("id", listed).put("category", category.getString("category")));
				} else if (level == 1 && category.getString("id").equals(catId)) {
					page.put("category", category.getString("category"));
					rows.put(kind);
				}
				JSONArray terminals = port.getJSONArray("terminals");
				for (int t = 0; t < terminals.length() && (level == 2 || level == 3); t++) {
					JSONObject terminal = terminals.getJSONObject(t);
					String id = kind.getString("id") + "-" + terminal.getLong("id");
					for (JSONObject place : found) {
						if (place.getLong("terminal") != terminal.getLong("id")) {
							continue;
						}
						if (level == 2 && kind.getString("id").equals(catId)) {
							page.put("subCategory", kind.getString("subCategory"));
							rows.put(new JSONObject().put("id", id).put("category3", terminal.getString("name")));
							break;
						} else if (level == 3 && id.equals(catId)) {
							page.put("category3", kind.getString("subCategory") + ", " + terminal.getString("name"));
							rows.put(new JSONObject().put("id", place.getString("id")).put("category4", place.getString("name")));
						}
					}
				}
				for (JSONObject place : found) {
					if (level == 4 && place.getString("id").equals(catId)) {
						page.put("poi", new JSONObject(place, new String[] { "name", "desc", "location", "afterSecurity", "openHours", "telephone" }));
					}
				}
			}
		}
		if (level == 0) {
			page.put("usefulNumbers", data.getJSONObject("usefulNumbers").optJSONArray(port.getString("iata")));
		}
		if (level == 0 || level == 4) {
			page.put("name", port.getString("name"));
		}
		String[] keys = { "categories", "subCategories", "categories3", "categories4" };
		return new JSONObject().put("tId", String.valueOf(TripActions.terminal(port, leg.getString("serviceNo")).getLong("id")))
				.put("direction", call.get("direction", "")).put("terminalGuide", level < 4 ? page.put(keys[level], rows) : page);
	}
}
