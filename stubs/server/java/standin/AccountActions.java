// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Account actions: register (06), sign in with the trip list (16 tr=true), update details (32), feedback (28). */
public class AccountActions {

	static void register(Map<String, StandInServer.Action> actions) {
		actions.put("06", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				String email = call.secret("enme");
				if (email == null || call.secret("enpw") == null) {
					return Call.error("Please give an email address and a password.");
				}
				if (call.store.find("members", "email", email) != null) {
					return Call.error("There is already a member with the email " + email + ".");
				}
				JSONObject member = call.store.add("members", new JSONObject().put("email", email)
						.put("password", call.secret("enpw")).put("uuid", UUID.randomUUID().toString())
						.put("givenName", call.get("gn", "")).put("familyName", call.get("fn", ""))
						.put("mobile", call.get("mn", "")).put("c2dmON", false).put("canSendCommunityPush", false));
				return new JSONObject().put("member", shown(member));
			}
		});
		actions.put("32", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject member = call.member();
				if (member == null || !member.optString("password").equals(call.secret("enpw"))) {
					return Call.error("Your password was not right.");
				}
				String newEmail = call.secret("enne");
				if (newEmail != null && !newEmail.equals(member.getString("email"))
						&& call.store.find("members", "email", newEmail) != null) {
					return Call.error("There is already a member with the email " + newEmail + ".");
				}
				if (newEmail != null) {
					member.put("email", newEmail);
				}
				member.put("givenName", call.get("gn", member.optString("givenName")))
						.put("familyName", call.get("fn", member.optString("familyName")))
						.put("mobile", call.get("mn", member.optString("mobile")));
				return new JSONObject().put("updateSuccessful", true).put("member", shown(member));
			}
		});
		actions.put("28", new StandInServer.Action() {
			public JSONObject answer(Call call) throws Exception {
				JSONObject feedback = call.store.add("feedback", new JSONObject().put("memberId", call.get("m", "-1"))
						.put("name", call.get("fn", "")).put("email", call.get("fe", "")).put("text", call.get("fd", ""))
						.put("trip", call.get("t", "")).put("app", call.get("an", "")).put("phone", call.get("pm", "")));
				return new JSONObject().put("id", feedback.getLong("id"));
			}
		});
	}

	/** The member as the app is sent it: everything but the password. */
	static JSONObject shown(JSONObject member) throws Exception {
		JSONObject shown = new JSONObject(member.toString());
		shown.remove("password");
		return shown;
	}
}
