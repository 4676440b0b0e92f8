// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The stand-in server's reference data: the JSON files in stubs/server/data, read once each. */
public class Data {

	private static final Map<String, JSONObject> LOADED = new HashMap<String, JSONObject>();

	public static synchronized JSONObject get(String name) throws Exception {
		JSONObject data = LOADED.get(name);
		if (data == null) {
			data = new JSONObject(new String(bytes("/" + name), "UTF-8"));
			LOADED.put(name, data);
		}
		return data;
	}

	/** A file of stubs/server/data, by its path from there ("/images/..."); null if there is none. */
	static byte[] bytes(String path) throws IOException {
		InputStream in = Data.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
