package standin;

import java.util.Map;

/** Itinerary, weather, currency and parking actions: filled by that work. */
public class TravelActions {

	static void register(Map<String, StandInServer.Action> actions) {
	}
}
