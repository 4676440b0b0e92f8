package standin;

import java.util.Map;

/** Push registration, community notifications, SMS request and daily headline actions: filled by that work. */
public class PushActions {

	static void register(Map<String, StandInServer.Action> actions) {
	}
}
