package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad server ads.mirerio.com, which can't be had here. It listens on
 * 127.0.0.1:80 (stubs/hosts maps the name there) and answers from the entries in stubs/ads.txt:
 * /getad.php and /fail.php answer with the entry of their unit_id (G-AdType "clear" when there is
 * none; -Dadserver.answer=UNIT has that entry answer every getad.php); /userinfo.php gives
 * type=au_start a new session id; /redirect.php?to=URL and /cycle.php redirect; anything else
 * (click, impression, app info, landing page) answers 200. It prints each request and keeps the
 * count by path and by type, and the last query by type (the path when it has no type).
 */
public class AdServer {
	public static final String URL = "http://ads.mirerio.com";

	record Entry(Map<String, String> headers, String body) {
	}

	private final HttpServer server;
	private final Map<String, Entry> entries;
	private final Map<String, Integer> counts = new ConcurrentHashMap<>();
	private final Map<String, String> lastQueries = new ConcurrentHashMap<>();
	private final AtomicInteger sessions = new AtomicInteger();

	public static AdServer start() throws IOException {
		return new AdServer(Path.of("stubs/ads.txt"));
	}

	AdServer(Path data) throws IOException {
		entries = read(Files.readAllLines(data, StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** How many requests reached this path ("/getad.php", …) or were of this type ("au_start", …). */
	public int count(String pathOrType) {
		return counts.getOrDefault(pathOrType, 0);
	}

	/** The raw query of the last request of this type ("au_start", …) or path ("/getad.php", …). */
	public String lastQuery(String type) {
		return lastQueries.get(type);
	}

	/** Entries: "== unit_id", header lines "Name: value", a blank line, then the HTML body; "#" starts a comment line. */
	static Map<String, Entry> read(List<String> lines) {
		Map<String, Entry> entries = new HashMap<>();
		String unit = null;
		Map<String, String> headers = null;
		StringBuilder body = null;
		for (String line : lines) {
			if (line.startsWith("== ")) {
				unit = line.substring(3).trim();
				headers = new HashMap<>();
				body = null;
				entries.put(unit, new Entry(headers, ""));
			} else if (unit == null || line.startsWith("#")) {
				continue;
			} else if (body == null && line.isBlank()) {
				body = new StringBuilder();
			} else if (body == null) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			} else {
				body.append(line).append('\n');
				entries.put(unit, new Entry(headers, body.toString().trim()));
			}
		}
		return entries;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = params(query);
		System.out.println("[ad server] " + path + (query == null ? "" : "?" + query));
		String type = params.getOrDefault("type", path);
		counts.merge(path, 1, Integer::sum);
		if (!type.equals(path)) {
			counts.merge(type, 1, Integer::sum);
		}
		lastQueries.put(type, query == null ? "" : query);

		switch (path) {
		case "/getad.php", "/fail.php" -> {
			String unit = params.get("unit_id");
			Entry entry = entries.get(path.equals("/getad.php") ? System.getProperty("adserver.answer", unit) : unit);
			if (entry == null) {
				exchange.getResponseHeaders().add("G-AdType", "clear");
				answer(exchange, 200, "");
			} else {
				entry.headers().forEach(exchange.getResponseHeaders()::add);
				answer(exchange, 200, entry.body());
			}
		}
		case "/userinfo.php" -> answer(exchange, 200,
				"au_start".equals(params.get("type")) ? "sid" + sessions.incrementAndGet() : "ok");
		case "/redirect.php" -> redirect(exchange, params.get("to"));
		case "/cycle.php" -> redirect(exchange, URL + "/cycle.php");
		default -> answer(exchange, 200, "ok");
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// a malformed escape: keep it as it came
				}
				params.put(pair.substring(0, eq), value);
			}
		}
		return params;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		answer(exchange, 302, "");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
