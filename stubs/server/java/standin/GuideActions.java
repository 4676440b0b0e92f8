package standin;

import java.util.Map;

/** Destination guide actions: filled by that work. */
public class GuideActions {

	static void register(Map<String, StandInServer.Action> actions) {
	}
}
