// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push registration (45), community notifications (60), a promotion sent by SMS (24) and the daily
 * headline (53); the promotions (promos.json) on a trip's home and their pages, and the events page.
 */
public class PushActions {

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("45", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				member.put("c2dmA", call.get("c2dmA")).put("c2dmAK", call.get("c2dmAK")).put("c2dmON", call.get("c2dmAK") != null);
				return new JSONObject().put("c2dmON", member.getBoolean("c2dmON"));
			}
		});
		actions.put("60", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				member.put("canSendCommunityPush", "true".equals(call.get("scp")));
				return new JSONObject().put("canSendCommunityPush", member.getBoolean("canSendCommunityPush"));
			}
		});
		actions.put("24", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject trip = call.store.find("trips", "id", call.get("t"));
				JSONObject promo = promo(call.get("promoId"));
				if (trip == null || promo == null) {
					return Call.error("Please open your trip and choose the offer again.");
				}
				JSONObject member = call.store.find("members", "id", trip.getLong("memberId"));
				String text = "Thanks " + member.optString("givenName") + ", your offer \"" + promo.getString("pTag")
						+ "\" is on its way by SMS to " + member.optString("mobile") + ".";
				return new JSONObject().put("pAckText", text);
			}
		});
		actions.put("53", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				return new JSONObject().put("headline", headline(call.store, member));
			}
		});
		StandInServer.PAGES.put("/promo", new StandInServer.Page() {
			public String html(String path, Map<String, String> query) throws Exception {
				JSONObject promo = promo(query.get("promoId"));
				return promo == null ? null : "<html><body><h2>" + promo.getString("pTag") + "</h2><p>" + promo.getString("pTag2")
						+ "</p>" + promo.optString("pPage2") + "</body></html>";
			}
		});
		StandInServer.PAGES.put("/events", new StandInServer.Page() {
			public String html(String path, Map<String, String> query) throws Exception {
				StringBuilder page = new StringBuilder("<html><body><h2>What's on in " + query.get("city") + "</h2>");
				JSONArray events = Data.get("promos.json").getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					JSONObject event = events.getJSONObject(i);
					if (event.getString("city").equals(query.get("city"))) {
						page.append("<p><b>").append(event.getString("name")).append("</b><br>").append(event.getString("when"))
								.append(", ").append(event.getString("venue")).append("</p>");
					}
				}
				return page.append("</body></html>").toString();
			}
		});
	}

	/** The events page of a city, served by this server. */
	static String eventsURL(String city) {
		return "http://localhost:" + StandInServer.PORT + "/events?city=" + city;
	}

	/** The first promotion at either port, as the trip home's promo row. */
	static JSONObject promoAt(String fromIata, String toIata) throws Exception {
		JSONArray promos = Data.get("promos.json").getJSONArray("promos");
		for (int i = 0; i < promos.length(); i++) {
			String port = promos.getJSONObject(i).getString("port");
			if (port.equals(fromIata) || port.equals(toIata)) {
				return new JSONObject(promos.getJSONObject(i).toString()).put("type", "bt_promo");
			}
		}
		return null;
	}

	static JSONObject promo(String id) throws Exception {
		JSONArray promos = Data.get("promos.json").getJSONArray("promos");
		for (int i = 0; i < promos.length(); i++) {
			if (String.valueOf(promos.getJSONObject(i).getLong("id")).equals(id)) {
				return promos.getJSONObject(i);
			}
		}
		return null;
	}

	/** The member's next flight from today on, as one line. */
	static String headline(Store store, JSONObject member) throws Exception {
		long today = TripActions.DAY.parse(TripActions.DAY.format(new Date())).getTime();
		JSONObject soonest = null;
		long soonestAt = Long.MAX_VALUE;
		for (JSONObject trip : store.all("trips", "memberId", member.getLong("id"))) {
			JSONArray legs = trip.getJSONArray("flights");
			for (int i = 0; i < legs.length(); i++) {
				long at = TripActions.DAY.parse(legs.getJSONObject(i).getString("date")).getTime();
				if (at >= today && at < soonestAt) {
					soonest = legs.getJSONObject(i);
					soonestAt = at;
				}
			}
		}
		if (soonest == null) {
			return "You have no flights coming up.";
		}
		JSONObject flight = TripActions.flight(soonest);
		return flight.getString("serviceNo") + " " + flight.getString("from") + " to " + flight.getString("to") + ", "
				+ flight.getString("depDateUni") + " " + flight.getString("scheduledDeparture") + ": " + flight.getString("status");
	}
}
