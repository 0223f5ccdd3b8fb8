// Stand-in for the program's outside web hosts: the JDK HTTP server on 127.0.0.1:80 handing each
// request to the handler registered for its Host header (Registry); also small reply helpers.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Http {
	public static HttpServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		s.createContext("/", ex -> {
			try {
				String host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
				var h = Registry.HOSTS.get(host);
				if (h == null) send(ex, 404, "text/plain", "no stand-in for host " + host);
				else h.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
			} finally {
				ex.close();
			}
		});
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	/** Query string and (form-encoded) body parameters, decoded as UTF-8. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), m);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && (ct == null || ct.startsWith("application/x-www-form-urlencoded")))
			parse(body(ex), m);
		return m;
	}

	static void parse(String q, Map<String, String> m) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	public static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	public static void json(HttpExchange ex, Object o) throws IOException {
		send(ex, 200, "application/json", o instanceof String ? (String) o : org.noggit.JSONUtil.toJSON(o, -1));
	}

	public static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found: " + ex.getRequestURI());
	}

	public static void text(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain", text);
	}
}
