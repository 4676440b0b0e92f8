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
 * Trip actions: the trip list and a trip's home (16), port names (10), flight numbers on a date (11),
 * new trip (08), delete trip (30). Also the flight and port look-ups the other actions share.
 */
public class TripActions {

	static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
	static final SimpleDateFormat DAY_SHOWN = new SimpleDateFormat("EEE d MMM yyyy", Locale.UK);

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("16", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("The email or password was not right.");
				}
				if (call.get("tr") != null) {
					return new JSONObject().put("member", AccountActions.shown(member)).put("trips", trips(call.store, member));
				}
				JSONObject trip = trip(call, member);
				return trip == null ? new JSONObject() : home(call, member, trip);
			}
		});
		actions.put("10", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				String like = call.get("like", "").toLowerCase(Locale.UK);
				JSONArray ports = new JSONArray();
				JSONArray airports = Data.get("airports.json").getJSONArray("airports");
				for (int i = 0; i < airports.length(); i++) {
					JSONObject port = airports.getJSONObject(i);
					String name = portName(port);
					if (name.toLowerCase(Locale.UK).contains(like) || port.getString("city").toLowerCase(Locale.UK).contains(like)) {
						ports.put(new JSONObject().put("name", name).put("iata", port.getString("iata")));
					}
				}
				return new JSONObject().put("ports", ports);
			}
		});
		actions.put("11", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONArray numbers = new JSONArray();
				for (JSONObject flight : route(call.get("fi"), call.get("ti"))) {
					String[] dep = flight.getString("dep").split(":");
					numbers.put(new JSONObject().put("serviceNo", flight.getString("serviceNo")).put("hour", dep[0])
							.put("minutes", dep[1]).put("carrier", flight.getString("carrier")));
				}
				return new JSONObject().put("serviceNumbers_plus", numbers);
			}
		});
		actions.put("08", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				JSONArray flights = new JSONArray();
				for (String leg : call.get("fl", "").split(";")) {
					String[] parts = leg.split(",");
					if (parts.length == 4) {
						flights.put(new JSONObject().put("serviceNo", parts[0]).put("from", parts[1]).put("to", parts[2]).put("date", parts[3]));
					}
				}
				if (flights.length() == 0) {
					return Call.error("The trip has no flights.");
				}
				JSONObject first = flights.getJSONObject(0);
				call.store.add("trips", new JSONObject().put("memberId", member.getLong("id")).put("flights", flights)
						.put("destination", port(first.getString("to")).getString("city"))
						.put("dateUni", DAY_SHOWN.format(DAY.parse(first.getString("date"))))
						.put("share", "true".equals(call.get("share"))));
				return new JSONObject().put("trips", trips(call.store, member));
			}
		});
		actions.put("30", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				JSONObject trip = trip(call, member);
				if (trip != null) {
					call.store.remove("trips", trip);
				}
				return new JSONObject().put("trips", trips(call.store, member));
			}
		});
	}

	/** The member's trips as the lists show them, soonest first. */
	static JSONArray trips(Store store, JSONObject member) throws Exception {
		List<JSONObject> own = new ArrayList<JSONObject>(store.all("trips", "memberId", member.getLong("id")));
		Collections.sort(own, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.signum(departure(a) - departure(b));
			}
		});
		JSONArray trips = new JSONArray();
		for (JSONObject trip : own) {
			trips.put(new JSONObject().put("id", String.valueOf(trip.getLong("id")))
					.put("destination", trip.getString("destination")).put("dateUni", trip.getString("dateUni")));
		}
		return trips;
	}

	/** The member's trip named by the call's "t", or null. */
	static JSONObject trip(Call call, JSONObject member) {
		for (JSONObject trip : call.store.all("trips", "id", call.get("t"))) {
			if (trip.optLong("memberId") == member.optLong("id")) {
				return trip;
			}
		}
		return null;
	}

	/** The trip's home: its next flight on top, then a row for each thing the trip offers. */
	static JSONObject home(Call call, JSONObject member, JSONObject trip) throws Exception {
		JSONArray flights = trip.getJSONArray("flights");
		JSONObject next = flight(flights.getJSONObject(0));
		JSONArray bottoms = new JSONArray();
		for (int i = 1; i < flights.length(); i++) {
			bottoms.put(flight(flights.getJSONObject(i)));
		}
		bottoms.put(new JSONObject().put("type", "bt_airport").put("airport", next.getString("fromIata"))
				.put("direction", "departures"));
		bottoms.put(new JSONObject().put("type", "bt_destGuide"));
		bottoms.put(GuideActions.traffic(next.getString("fromIata")));
		JSONObject home = new JSONObject().put("id", String.valueOf(trip.getLong("id")))
				.put("destination", trip.getString("destination")).put("destinationCurrent", trip.getString("destination"))
				.put("hasFlights", "true").put("top", next).put("bottoms", bottoms);
		return new JSONObject().put("home", home);
	}

	/** One flight of a trip as the app shows it, from the schedule and the flight's day. */
	static JSONObject flight(JSONObject leg) throws Exception {
		JSONObject scheduled = null;
		for (JSONObject flight : route(leg.getString("from"), leg.getString("to"))) {
			if (flight.getString("serviceNo").equals(leg.getString("serviceNo"))) {
				scheduled = flight;
			}
		}
		if (scheduled == null) {
			scheduled = new JSONObject().put("serviceNo", leg.getString("serviceNo")).put("carrier", "").put("dep", "12:00")
					.put("arr", "14:00").put("status", "scheduled");
		}
		Calendar dep = at(leg.getString("date"), scheduled.getString("dep"));
		Calendar arr = at(leg.getString("date"), scheduled.getString("arr"));
		if (arr.before(dep)) {
			arr.add(Calendar.DATE, 1);
		}
		int delay = scheduled.optInt("delayMinutes");
		Calendar estDep = (Calendar) dep.clone();
		estDep.add(Calendar.MINUTE, delay);
		Calendar estArr = (Calendar) arr.clone();
		estArr.add(Calendar.MINUTE, delay);
		String status = scheduled.getString("status");
		JSONObject from = port(leg.getString("from"));
		JSONObject to = port(leg.getString("to"));
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.UK);
		return new JSONObject().put("type", "bt_flight").put("serviceNo", leg.getString("serviceNo"))
				.put("carrier", scheduled.getString("carrier")).put("fromIata", leg.getString("from")).put("toIata", leg.getString("to"))
				.put("from", from.getString("name")).put("to", to.getString("name"))
				.put("status", status.substring(0, 1).toUpperCase(Locale.UK) + status.substring(1))
				.put("shortStatus", status.replace(" ", "")).put("statusColor", "on time".equals(status) ? "#00ff00" : "#ff0000")
				.put("message", delay > 0 ? "Expected " + delay + " minutes late" : "cancelled".equals(status) ? "This flight is cancelled" : "")
				.put("homeDateUni", DAY_SHOWN.format(dep.getTime())).put("depDateUni", DAY_SHOWN.format(dep.getTime()))
				.put("scheduledDeparture", time.format(dep.getTime())).put("estimatedDep", time.format(estDep.getTime()))
				.put("estimatedDepDateUni", DAY_SHOWN.format(estDep.getTime()))
				.put("scheduledArr", time.format(arr.getTime())).put("scheduledArrDateUni", DAY_SHOWN.format(arr.getTime()))
				.put("estimatedArr", time.format(estArr.getTime())).put("estimatedArrDateUni", DAY_SHOWN.format(estArr.getTime()))
				.put("departureTerminalName", terminal(from, leg.getString("serviceNo")).getString("name"))
				.put("arrivalTerminalName", terminal(to, leg.getString("serviceNo")).getString("name"))
				.put("departureGate", String.valueOf(1 + Math.abs(leg.getString("serviceNo").hashCode()) % 40));
	}

	/** The scheduled flights from one port to another. */
	static List<JSONObject> route(String from, String to) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray flights = Data.get("schedule.json").getJSONArray("flights");
		for (int i = 0; i < flights.length(); i++) {
			JSONObject flight = flights.getJSONObject(i);
			if (flight.getString("from").equals(from) && flight.getString("to").equals(to)) {
				found.add(flight);
			}
		}
		return found;
	}

	/** The airport with the IATA code; an unknown code gives a port named after the code. */
	static JSONObject port(String iata) throws Exception {
		JSONArray airports = Data.get("airports.json").getJSONArray("airports");
		for (int i = 0; i < airports.length(); i++) {
			if (airports.getJSONObject(i).getString("iata").equals(iata)) {
				return airports.getJSONObject(i);
			}
		}
		return new JSONObject().put("iata", iata).put("name", iata).put("city", iata)
				.put("terminals", new JSONArray().put(new JSONObject().put("id", 0).put("name", "Terminal")));
	}

	/** The name the port lists show, such as "London Gatwick (LGW)". */
	static String portName(JSONObject port) throws Exception {
		return port.getString("name") + " (" + port.getString("iata") + ")";
	}

	/** The terminal a flight uses at a port: the same one each time for the same flight. */
	static JSONObject terminal(JSONObject port, String serviceNo) throws Exception {
		JSONArray terminals = port.getJSONArray("terminals");
		return terminals.getJSONObject(Math.abs(serviceNo.hashCode()) % terminals.length());
	}

	static Calendar at(String day, String time) throws Exception {
		Calendar at = Calendar.getInstance();
		at.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).parse(day + " " + time));
		return at;
	}

	static long departure(JSONObject trip) {
		try {
			return DAY.parse(trip.getJSONArray("flights").getJSONObject(0).getString("date")).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
