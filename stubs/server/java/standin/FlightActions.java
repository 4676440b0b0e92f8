package standin;

import java.util.Map;

/** Flight actions (issue: flights, alternates, schedule search, airport guide): filled by that work. */
public class FlightActions {

	static void register(Map<String, StandInServer.Action> actions) {
	}
}
