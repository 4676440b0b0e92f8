// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook wall actions: wall (42), ask a question (41), comment (43), connect (57) and disconnect
 * (58); the community entities of the member's trips (59) and the questions page under WEB_DOMAIN.
 * Questions are tagged with the entities of the trip they were asked on; a trip's wall holds the
 * questions about its destination city, newest first. Entity ids follow the reference data, as the
 * guides give them: a port is its place in airports.json (as a=17's port_id), a city its location id
 * in guide.json (as a=09's locations), a carrier its place among schedule.json's carriers (from 1).
 */
public class FacebookActions {

	static void register(Map<String, StandInServer.Action> actions, Map<String, StandInServer.Page> pages) {
		actions.put("42", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = poster(call);
				if (member == null) {
					return Call.error("[NO_MEMBER]");
				}
				return member.optString("fbat").length() == 0 ? Call.error("[TOKEN_MISSING]") : wall(call, member);
			}
		});
		actions.put("41", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = poster(call);
				String problem = member == null ? "[NO_MEMBER]" : member.optString("fbat").length() == 0 ? "[TOKEN_MISSING]" : null;
				if (problem != null) {
					return Call.error(problem);
				}
				JSONObject question = call.store.add("questions", new JSONObject().put("memberId", member.getLong("id"))
						.put("message", call.get("msg", "")).put("time", new Date().getTime()));
				JSONObject trip = TripActions.trip(call, member);
				for (JSONObject entity : trip == null ? new ArrayList<JSONObject>() : entities(trip)) {
					call.store.add("about", new JSONObject().put("questionId", question.getLong("id")).put("entity", key(entity)));
				}
				return wall(call, member);
			}
		});
		actions.put("43", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = poster(call);
				JSONObject question = call.store.find("questions", "id", call.get("wallId"));
				String problem = member == null ? "[NO_MEMBER]" : member.optString("fbat").length() == 0 ? "[TOKEN_MISSING]"
						: question == null ? "There is no such post." : null;
				if (problem != null) {
					return Call.error(problem);
				}
				call.store.add("answers", new JSONObject().put("questionId", question.getLong("id"))
						.put("memberId", member.getLong("id")).put("message", call.get("msg", "")).put("time", new Date().getTime()));
				return wall(call, member);
			}
		});
		actions.put("57", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null || call.get("fbat", "").length() == 0) {
					return Call.error(member == null ? "[NO_MEMBER]" : "[TOKEN_MISSING]");
				}
				member.put("fbat", call.get("fbat")).put("fbui", call.get("fbui", ""));
				return new JSONObject().put("errors", new JSONArray());
			}
		});
		actions.put("58", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("[NO_MEMBER]");
				}
				member.remove("fbat");
				member.remove("fbui");
				return new JSONObject().put("errors", new JSONArray());
			}
		});
		actions.put("59", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null) {
					return Call.error("Please sign in again.");
				}
				JSONObject reply = new JSONObject().put("cities", new JSONArray()).put("ports", new JSONArray()).put("airlines", new JSONArray());
				List<String> listed = new ArrayList<String>();
				long today = TripActions.DAY.parse(TripActions.DAY.format(new Date())).getTime();
				for (JSONObject trip : call.store.all("trips", "memberId", member.getLong("id"))) {
					JSONArray flights = trip.getJSONArray("flights");
					if (TripActions.DAY.parse(flights.getJSONObject(flights.length() - 1).getString("date")).getTime() < today) {
						continue;
					}
					for (JSONObject entity : entities(trip)) {
						if (!listed.contains(key(entity))) {
							listed.add(key(entity));
							String[] shown = FIELDS.get(entity.getString("type"));
							reply.getJSONArray(shown[0]).put(new JSONObject().put(shown[1], entity.getString("name")).put(shown[2], entity.getLong("id")));
						}
					}
				}
				return reply;
			}
		});
		pages.put("/mp/app/community_questions.jsp", new StandInServer.Page() {
			public String html(String path, Map<String, String> query) throws Exception {
				String type = query.get("cqt");
				String name = entityName(type, query.get("reId"));
				if (name == null) {
					return null;
				}
				StringBuilder html = new StringBuilder("<html><body><h1>Questions about " + escape(name) + "</h1>");
				List<JSONObject> asked = questions(StandInServer.STORE, type + ":" + query.get("reId"));
				for (JSONObject question : asked) {
					html.append("<h2>").append(escape(question.getString("message"))).append("</h2><p>")
							.append(escape(name(StandInServer.STORE, question))).append("</p><ul>");
					for (JSONObject answer : StandInServer.STORE.all("answers", "questionId", question.getLong("id"))) {
						html.append("<li>").append(escape(answer.getString("message"))).append(" (").append(escape(name(StandInServer.STORE, answer))).append(")</li>");
					}
					html.append("</ul>");
				}
				return html.append(asked.isEmpty() ? "<p>No questions yet.</p>" : "").append("</body></html>").toString();
			}
		});
	}

	/** The reply's list and its name and id fields for each entity type. */
	static final Map<String, String[]> FIELDS = new java.util.HashMap<String, String[]>();
	static {
		FIELDS.put("CITY", new String[] { "cities", "city", "city_id" });
		FIELDS.put("AIRPORT", new String[] { "ports", "port_name", "port_id" });
		FIELDS.put("CARRIER", new String[] { "airlines", "airline", "carrier_id" });
	}

	/** The member a wall call (me, m) is made for, or null; a Facebook token sent along becomes theirs. */
	static JSONObject poster(Call call) throws Exception {
		JSONObject member = call.store.find("members", "email", call.get("me"));
		if (member == null || !String.valueOf(member.optLong("id")).equals(call.get("m"))) {
			return null;
		}
		return call.get("fbat", "").length() == 0 ? member : member.put("fbat", call.get("fbat")).put("fbui", call.get("fbui", ""));
	}

	/** The wall of the call's trip: questions about its destination city, else the member's own questions. */
	static JSONObject wall(Call call, JSONObject member) throws Exception {
		JSONObject trip = TripActions.trip(call, member);
		List<JSONObject> asked = new ArrayList<JSONObject>(call.store.all("questions", "memberId", member.getLong("id")));
		Collections.reverse(asked);
		JSONArray wall = new JSONArray();
		for (JSONObject question : trip == null ? asked : questions(call.store, key(entity("CITY", trip.getString("destination"))))) {
			JSONArray comments = new JSONArray();
			for (JSONObject answer : call.store.all("answers", "questionId", question.getLong("id"))) {
				comments.put(post(call.store, answer));
			}
			wall.put(post(call.store, question).put("comments", new JSONObject().put("count", comments.length()).put("data", comments)));
		}
		return new JSONObject().put("wallArr", wall);
	}

	/** A question or an answer as Facebook gives a post: id, message, time and author. */
	static JSONObject post(Store store, JSONObject row) throws Exception {
		JSONObject author = store.find("members", "id", row.getLong("memberId"));
		return new JSONObject().put("id", String.valueOf(row.getLong("id"))).put("message", row.getString("message"))
				.put("created_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date(row.getLong("time"))))
				.put("from", new JSONObject().put("id", author == null ? "" : author.optString("fbui")).put("name", name(store, row)));
	}

	/** The name of the member who wrote the question or answer. */
	static String name(Store store, JSONObject row) {
		JSONObject author = store.find("members", "id", row.optLong("memberId"));
		return author == null ? "" : (author.optString("givenName") + " " + author.optString("familyName")).trim();
	}

	/** The questions about the entity ("CITY:3"), newest first. */
	static List<JSONObject> questions(Store store, String entity) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject about : store.all("about", "entity", entity)) {
			found.add(0, store.find("questions", "id", about.getLong("questionId")));
		}
		return found;
	}

	static String key(JSONObject entity) throws Exception {
		return entity.getString("type") + ":" + entity.getLong("id");
	}

	/** Each leg's arrival city, both ports and carrier, once each; those the reference data lacks are left out. */
	static List<JSONObject> entities(JSONObject trip) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<String> keys = new ArrayList<String>();
		JSONArray flights = trip.getJSONArray("flights");
		for (int i = 0; i < flights.length(); i++) {
			JSONObject leg = flights.getJSONObject(i);
			for (JSONObject entity : new JSONObject[] { entity("CITY", TripActions.port(leg.getString("to")).getString("city")),
					entity("AIRPORT", leg.getString("from")), entity("AIRPORT", leg.getString("to")),
					entity("CARRIER", TripActions.flight(leg).getString("carrier")) }) {
				if (entity.getLong("id") > 0 && !keys.contains(key(entity))) {
					keys.add(key(entity));
					found.add(entity);
				}
			}
		}
		return found;
	}

	/** The entity with its id and the name it is shown by; id -1 when the reference data lacks it. */
	static JSONObject entity(String type, String key) throws Exception {
		long id = -1;
		for (Map.Entry<Long, String> entry : ids(type).entrySet()) {
			id = entry.getValue().equals(key) ? entry.getKey() : id;
		}
		return new JSONObject().put("type", type).put("id", id).put("name", "AIRPORT".equals(type) ? TripActions.portName(TripActions.port(key)) : key);
	}

	/** The name of the entity with that id, or null. */
	static String entityName(String type, String id) throws Exception {
		String key = !FIELDS.containsKey(type) || id == null || !id.matches("[0-9]+") ? null : ids(type).get(Long.valueOf(id));
		return key == null ? null : entity(type, key).getString("name");
	}

	/** The entities of a type by id: IATA codes, city names or carriers. */
	static Map<Long, String> ids(String type) throws Exception {
		boolean city = "CITY".equals(type), carrier = "CARRIER".equals(type);
		JSONArray rows = city ? Data.get("guide.json").getJSONArray("locations")
				: carrier ? Data.get("schedule.json").getJSONArray("flights") : Data.get("airports.json").getJSONArray("airports");
		Map<Long, String> ids = new LinkedHashMap<Long, String>();
		for (int i = 0; i < rows.length(); i++) {
			String key = rows.getJSONObject(i).getString(city ? "name" : carrier ? "carrier" : "iata");
			if (!ids.containsValue(key)) {
				ids.put(city ? rows.getJSONObject(i).getLong("id") : ids.size() + 1, key);
			}
		}
		return ids;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
