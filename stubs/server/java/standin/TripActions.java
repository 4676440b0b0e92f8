// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trip actions: the trip list and a trip's home (16), port names (10), flight numbers on a date (11),
 * new trip (08), delete trip (30). Also the flight and port look-ups the other actions share.
 * A trip's home also draws on trips.json: per airport (colours of the app) and per
 * carrier (check-in page); its weather on travel.json, its traffic on guide.json.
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
					if (name.toLowerCase(Locale.UK).contains(like) || port.getString("city").toLowerCase(Locale.UK).contains(like)
							|| port.getString("iata").equalsIgnoreCase(like)) {
						ports.put(new JSONObject().put("name", name).put("iata", port.getString("iata")));
					}
				}
				return new JSONObject().put("ports", ports);
			}
		});
		actions.put("11", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONArray numbers = new JSONArray();
				String day = DAY.format(new SimpleDateFormat(call.get("dfmt", "dd/MM/yyyy"), Locale.UK).parse(call.get("d")));
				// a return leg (exSN, exdate: the outbound flight) leaves only after the outbound has landed
				Calendar landed = call.get("exSN") == null ? null : times(new JSONObject().put("serviceNo", call.get("exSN"))
						.put("from", call.get("ti")).put("to", call.get("fi")).put("date", call.get("exdate")))[1];
				for (JSONObject flight : route(call.get("fi"), call.get("ti"))) {
					if (DAY.parse(day).before(DAY.parse(DAY.format(new Date())))
							|| (landed != null && !at(day, flight.getString("dep")).after(landed))) {
						continue;
					}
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

	/**
	 * The trip's home: the next flight to leave on top (today's itinerary once every flight has
	 * left), the other flights, then a row for each thing the trip offers; an alert when the top
	 * flight is late or cancelled, and the colours of the home airport.
	 */
	static JSONObject home(Call call, JSONObject member, JSONObject trip) throws Exception {
		JSONObject extras = Data.get("trips.json");
		JSONArray legs = trip.getJSONArray("flights");
		long now = System.currentTimeMillis();
		JSONObject top = null, topLeg = null, current = legs.getJSONObject(0);
		JSONArray bottoms = new JSONArray();
		for (int i = 0; i < legs.length(); i++) {
			JSONObject leg = legs.getJSONObject(i);
			if (top == null && times(leg)[0].getTimeInMillis() > now) {
				top = flight(leg);
				topLeg = leg;
			} else {
				bottoms.put(flight(leg));
				current = top == null ? leg : current;
			}
		}
		String carrier = top == null ? "" : top.getString("carrier");
		if (top != null && extras.getJSONObject("checkIn").has(carrier) && times(topLeg)[0].getTimeInMillis() - now < 48 * 3600000L) {
			bottoms.put(new JSONObject().put("type", "bt_checkIn").put("serviceNo", top.getString("serviceNo"))
					.put("checkInTitle", "Check in with " + carrier).put("checkInURL", extras.getJSONObject("checkIn").getString(carrier)));
		}
		JSONObject itinerary = new JSONObject().put("type", "bt_itinerary").put("itineraryItems", today(call.store, trip));
		if (top == null) {
			top = itinerary;
		} else {
			bottoms.put(itinerary);
		}
		JSONObject leg = topLeg == null ? legs.getJSONObject(legs.length() - 1) : topLeg;
		JSONObject from = port(leg.getString("from")), to = port(leg.getString("to"));
		JSONObject home = port(legs.getJSONObject(0).getString("from"));
		String city = trip.getString("destination");
		bottoms.put(new JSONObject().put("type", "bt_airport").put("airport", from.getString("name"))
				.put("tId", terminal(from, leg.getString("serviceNo")).getLong("id")).put("direction", "departures"));
		bottoms.put(new JSONObject().put("type", "bt_airportDest").put("airport", to.getString("name"))
				.put("tId", terminal(to, leg.getString("serviceNo")).getLong("id")).put("direction", "arrivals"));
		bottoms.put(new JSONObject().put("type", "bt_parkingReminder")
				.put("action", times(legs.getJSONObject(0))[0].getTimeInMillis() < now ? "show" : "ask"));
		bottoms.put(GuideActions.traffic(from.getString("iata")));
		JSONObject destWeather = TravelActions.forecast(city, Calendar.getInstance());
		JSONObject homeWeather = TravelActions.forecast(home.getString("city"), Calendar.getInstance());
		if (destWeather != null) {
			bottoms.put(destWeather.put("type", "bt_destWeather").put("cityName", city));
		}
		if (homeWeather != null) {
			bottoms.put(homeWeather.put("type", "bt_homeWeather"));
		}
		bottoms.put(new JSONObject().put("type", "bt_destGuide"));
		String events = PushActions.eventsURL(city);
		bottoms.put(new JSONObject().put("type", "bt_eventGuide").put("cityName", city));
		JSONObject promo = PushActions.promoAt(from.getString("iata"), to.getString("iata"));
		if (promo != null) {
			bottoms.put(promo);
		}
		int sharing = 0;
		for (JSONObject other : call.store.all("trips", "destination", city)) {
			sharing += other.optBoolean("share") && other.optLong("memberId") != member.optLong("id") ? 1 : 0;
		}
		bottoms.put(new JSONObject().put("type", "bt_facebook").put("iPhonefbHPanelHeader", "Facebook")
				.put("iPhonefbHPanelMain", sharing + " other travellers share their trips to " + city)
				.put("message", member.has("fbat") ? "See your trip's wall" : "Connect to see who is going"));
		JSONObject reply = new JSONObject().put("home", new JSONObject().put("id", String.valueOf(trip.getLong("id")))
				.put("destination", city).put("destinationCurrent", port(current.getString("to")).getString("city"))
				.put("hasFlights", "true").put("eventsURL", events).put("top", top).put("bottoms", bottoms));
		if (topLeg != null && top.getString("message").length() > 0) {
			reply.put("alert", new JSONObject().put("priority", "Flight " + top.getString("shortStatus"))
					.put("id", Math.abs((trip.getLong("id") + top.getString("serviceNo") + topLeg.getString("date") + top.getString("status")).hashCode()))
					.put("message", top.getString("serviceNo") + " to " + to.getString("city") + ": " + top.getString("message")));
		}
		JSONObject homeAirport = extras.getJSONObject("airports").optJSONObject(home.getString("iata"));
		return homeAirport != null && homeAirport.has("appInApp") ? reply.put("appInApp", homeAirport.get("appInApp")) : reply;
	}

	/** The trip's itinerary items for today, as the home row lists them. */
	static JSONArray today(Store store, JSONObject trip) throws Exception {
		Calendar now = Calendar.getInstance();
		JSONArray items = new JSONArray();
		for (JSONObject item : TravelActions.items(store, trip)) {
			if (item.optInt("year") == now.get(Calendar.YEAR) && item.optInt("month") == now.get(Calendar.MONTH)
					&& item.optInt("day") == now.get(Calendar.DATE)) {
				items.put(new JSONObject().put("value", item.getString("value")).put("hr", item.optInt("hr")).put("min", item.optInt("min")));
			}
		}
		return items;
	}

	/** One flight of a trip as the app shows it, from the schedule and the flight's day. */
	static JSONObject flight(JSONObject leg) throws Exception {
		JSONObject scheduled = scheduled(leg);
		Calendar dep = times(leg)[0];
		Calendar arr = times(leg)[1];
		int delay = scheduled.optInt("delayMinutes");
		Calendar estDep = (Calendar) dep.clone();
		estDep.add(Calendar.MINUTE, delay);
		Calendar estArr = (Calendar) arr.clone();
		estArr.add(Calendar.MINUTE, delay);
		String status = scheduled.getString("status");
		JSONObject from = port(leg.getString("from"));
		JSONObject to = port(leg.getString("to"));
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.UK);
		return FlightActions.details(leg, scheduled, new JSONObject().put("type", "bt_flight").put("serviceNo", leg.getString("serviceNo"))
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
				.put("departureGate", String.valueOf(1 + Math.abs(leg.getString("serviceNo").hashCode()) % 40)));
	}

	/** The schedule entry of a trip's flight; a flight not in the schedule leaves at midday. */
	static JSONObject scheduled(JSONObject leg) throws Exception {
		for (JSONObject flight : route(leg.getString("from"), leg.getString("to"))) {
			if (flight.getString("serviceNo").equals(leg.getString("serviceNo"))) {
				return flight;
			}
		}
		return new JSONObject().put("serviceNo", leg.getString("serviceNo")).put("carrier", "").put("dep", "12:00")
				.put("arr", "14:00").put("status", "scheduled");
	}

	/** When a trip's flight is timetabled to leave [0] and land [1]. */
	static Calendar[] times(JSONObject leg) throws Exception {
		JSONObject scheduled = scheduled(leg);
		Calendar dep = at(leg.getString("date"), scheduled.getString("dep"));
		Calendar arr = at(leg.getString("date"), scheduled.getString("arr"));
		if (arr.before(dep)) {
			arr.add(Calendar.DATE, 1);
		}
		return new Calendar[] {dep, arr};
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
