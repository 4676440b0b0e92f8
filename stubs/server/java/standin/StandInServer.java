// Stand-in for the app's backend, which can't be reached here: part of the small working replacement
// server in stubs/server (see StandInServer).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be reached here: a small working replacement on
 * this machine (R.string.BASE_URL, SECURE_BASE_URL and WEB_DOMAIN point at it). Each action code
 * ("a=NN") is answered from what the store holds and from the reference data in stubs/server/data.
 * Run alone with the README's command, or in-process with {@link #startIfNotRunning()}.
 */
public class StandInServer {

	public static final int PORT = 18088;

	/** One action code's answer, computed from the call and the store. */
	public interface Action {
		JSONObject answer(Call call) throws Exception;
	}

	/** A page under WEB_DOMAIN, computed from the path and the query. */
	public interface Page {
		String html(String path, Map<String, String> query) throws Exception;
	}

	static final Map<String, Action> ACTIONS = new HashMap<String, Action>();
	static final Map<String, Page> PAGES = new HashMap<String, Page>();
	public static final Store STORE = new Store();
	private static HttpServer running;

	static {
		AccountActions.register(ACTIONS);
		TripActions.register(ACTIONS);
		FlightActions.register(ACTIONS);
		GuideActions.register(ACTIONS);
		TravelActions.register(ACTIONS);
		PushActions.register(ACTIONS);
		FacebookActions.register(ACTIONS, PAGES);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stand-in server on http://localhost:" + running.getAddress().getPort() + "/");
	}

	/** Starts the server on PORT unless one (this or another process's) already answers there. */
	public static synchronized void startIfNotRunning() throws IOException {
		if (running != null) {
			return;
		}
		try {
			start(PORT);
		} catch (BindException alreadyRunning) {
			// another stand-in answers on the port
		}
	}

	static void start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
		running = server;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String type = "application/json";
		String body;
		byte[] image = null;
		try {
			if (path.startsWith("/st/")) {
				Action action = ACTIONS.get(query.get("a"));
				if (action == null) {
					status = 404;
					body = "{\"errors\":[\"unknown action " + query.get("a") + "\"]}";
				} else {
					body = action.answer(new Call(query, STORE)).toString();
				}
			} else {
				Page page = null;
				for (Map.Entry<String, Page> entry : PAGES.entrySet()) {
					if (path.startsWith(entry.getKey())) {
						page = entry.getValue();
					}
				}
				type = "text/html; charset=utf-8";
				body = page == null ? null : page.html(path, query);
				image = body == null ? image(path) : null;
				if (image != null) {
					type = "image/png";
				} else if (body == null) {
					status = 404;
					body = "<html><body>Not found</body></html>";
				}
			}
		} catch (Exception e) {
			status = 500;
			body = "{\"errors\":[" + JSONObject.quote(String.valueOf(e)) + "]}";
		}
		byte[] bytes = image != null ? image : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** An image under WEB_DOMAIN's "/images/" folders, from stubs/server/data/images; null if there is none. */
	static byte[] image(String path) throws IOException {
		int at = path.indexOf("/images/");
		return at < 0 || path.contains("..") ? null : Data.bytes(path.substring(at));
	}

	static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				query.put(key, value);
			}
		}
		return query;
	}
}
