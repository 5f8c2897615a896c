// Stands in for the Parse backend, whose hosted REST API can't be had here: a small HTTP server on
// this machine that takes the SDK's POST <server>/events/<name> calls, keeps each event in memory,
// prints it and answers as Parse's REST API does for events, with an empty JSON object.
package parsebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ParseBackend {

	public static class Event {
		public final String name;
		public final String applicationId;
		public final String at;
		public final String pushHash;

		Event(String name, String applicationId, JSONObject body) {
			this.name = name;
			this.applicationId = applicationId;
			JSONObject date = body.optJSONObject("at");
			this.at = date != null ? date.optString("iso", null) : body.optString("at", null);
			this.pushHash = body.optString("push_hash", null);
		}

		@Override
		public String toString() {
			return "event " + name + " application " + applicationId
					+ (at != null ? " at " + at : "") + (pushHash != null ? " push_hash " + pushHash : "");
		}
	}

	private final HttpServer server;
	private final List<Event> events = new ArrayList<>();

	/** Listens where the given server URL points, on this machine. */
	public ParseBackend(String serverUrl) throws IOException {
		URI uri = URI.create(serverUrl);
		// Only the URL's port and path are used; it always binds localhost, whatever host the URL
		// names.
		server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext(uri.getPath() + "events/", this::event);
		server.start();
	}

	private void event(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer = "{}";
		int status = 200;
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			// Any application id header, or none, is accepted and recorded, unlike Parse Server,
			// which answers 403 unauthorized to a wrong one.
			Event event = new Event(path.substring(path.lastIndexOf('/') + 1),
					exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"), new JSONObject(body));
			System.out.println("ParseBackend " + event);
			synchronized (events) {
				events.add(event);
				events.notifyAll();
			}
		} catch (JSONException e) {
			status = 400;
			answer = "{\"code\":107,\"error\":\"invalid JSON\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Waits at most the given time for an event of that name; null when none came. */
	public Event await(String name, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (true) {
				for (Event event : events) {
					if (event.name.equals(name)) {
						return event;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				events.wait(left);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
