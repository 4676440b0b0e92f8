// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the stand-in server has been sent: tables of JSON rows (members, trips, itinerary items,
 * feedback, posts...), each row with a numeric "id" given on adding. Kept in memory.
 */
public class Store {

	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private long nextId = 100;

	/** Adds the row to the table, giving it the next id, and returns it. */
	public synchronized JSONObject add(String table, JSONObject row) throws Exception {
		row.put("id", nextId++);
		rows(table).add(row);
		return row;
	}

	/** The first row whose field equals the value (compared as text), or null. */
	public synchronized JSONObject find(String table, String field, Object value) {
		List<JSONObject> found = all(table, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Every row whose field equals the value (compared as text), in the order added. */
	public synchronized List<JSONObject> all(String table, String field, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (value == null) {
			return found;
		}
		for (JSONObject row : rows(table)) {
			if (row.has(field) && String.valueOf(row.opt(field)).equals(String.valueOf(value))) {
				found.add(row);
			}
		}
		return found;
	}

	/** Removes the row from its table; true when it was there. */
	public synchronized boolean remove(String table, JSONObject row) {
		return rows(table).remove(row);
	}

	private List<JSONObject> rows(String table) {
		List<JSONObject> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(table, rows);
		}
		return rows;
	}
}
