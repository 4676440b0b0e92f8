package standin;

import java.util.Map;

/** Facebook wall and community question actions and pages: filled by that work. */
public class FacebookActions {

	static void register(Map<String, StandInServer.Action> actions, Map<String, StandInServer.Page> pages) {
	}
}
