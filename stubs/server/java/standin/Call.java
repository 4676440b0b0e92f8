// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** One request to the stand-in server: its parameters, with the app's "en…" values decoded. */
public class Call {

	/** The app's STUtils.encrypt: UTF-8 bytes XOR-ed with this key, then Base64. */
	private static final byte[] KEY = "vLz9qE2".getBytes(StandardCharsets.US_ASCII);

	final Map<String, String> params;
	final Store store;

	Call(Map<String, String> params, Store store) {
		this.params = params;
		this.store = store;
	}

	/** A parameter as sent, or null. */
	public String get(String key) {
		return params.get(key);
	}

	/** A parameter as sent, or the default when it is missing or empty. */
	public String get(String key, String otherwise) {
		String value = params.get(key);
		return value == null || value.length() == 0 ? otherwise : value;
	}

	/** An encoded parameter (enme, enpw, enuuid, enne) read back, or null. */
	public String secret(String key) {
		String value = params.get(key);
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			byte[] bytes = java.util.Base64.getDecoder().decode(value);
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= KEY[i % KEY.length];
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The member the call is made for: the one with the email in enme, when the password (enpw,
	 * which also takes the uuid) matches or, with no password sent, the member id (m) or the uuid
	 * (enuuid) does. Null otherwise.
	 */
	public JSONObject member() {
		JSONObject member = store.find("members", "email", secret("enme"));
		if (member == null) {
			return null;
		}
		String password = secret("enpw");
		if (password != null ? password.equals(member.optString("password")) || password.equals(member.optString("uuid"))
				: String.valueOf(member.optLong("id")).equals(get("m")) || member.optString("uuid").equals(secret("enuuid"))) {
			return member;
		}
		return null;
	}

	/** An answer with one error text, as the app shows it. */
	public static JSONObject error(String text) throws Exception {
		return new JSONObject().put("errors", new org.json.JSONArray().put(text));
	}
}
