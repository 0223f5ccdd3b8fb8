// Stand-in for the VK API (api.vk.com/method/<name>) over data/vk.json: users.get, audio.get (owner_id),
// audio.getAlbums, audio.getById, audio.search, friends.get, answered {"response": ...} or
// {"error": {"error_code", "error_msg"}}. Sessions are the tokens VkLogin hands out; a token used
// more than 3 times in one second is refused ("Too many requests per second"), an expired or
// unknown one as a failed authorization. Tracks are data/mp3/*.mp3 at /audio/<file>, by addresses
// that expire after 10 minutes (then 404, as VK's own do).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.noggit.ObjectBuilder;

final class VkApi implements HttpHandler {
	static final long TOKEN_LIFE_SECONDS = 86400, URL_LIFE_MS = 600000;
	/** token -> {uid, expires} */
	static final Map<String, long[]> SESSIONS = new ConcurrentHashMap<>();
	private static final Map<String, Deque<Long>> CALLS = new ConcurrentHashMap<>();
	private static final String SECRET = UUID.randomUUID().toString();

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> users() throws IOException {
		return (List<Map<String, Object>>) ((Map<String, Object>) ObjectBuilder.fromJSON(Files.readString(Main.BASE.resolve("data/vk.json")))).get("users");
	}

	static Map<String, Object> user(long uid) throws IOException {
		for (Map<String, Object> u : users())
			if (((Number) u.get("uid")).longValue() == uid) return u;
		return null;
	}

	/** A new session of uid, as the sign-in page gives it. */
	static String newSession(long uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		SESSIONS.put(token, new long[] { uid, System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000 });
		return token;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = Http.params(ex);
		if (path.startsWith("/audio/")) {
			Path f = Main.BASE.resolve("data/mp3").resolve(path.substring(7)).normalize();
			long expires = Long.parseLong(p.getOrDefault("expires", "0"));
			if (!f.startsWith(Main.BASE.resolve("data/mp3")) || !Files.isRegularFile(f) || System.currentTimeMillis() > expires
					|| !sign(f.getFileName() + "/" + expires).equals(p.get("sig"))) Http.send(ex, 404, "text/plain", "not found");
			else Http.send(ex, 200, "audio/mpeg", Files.readAllBytes(f));
			return;
		}
		String method = path.replaceFirst("^/method/", "");
		long[] session = SESSIONS.get(p.getOrDefault("access_token", ""));
		if (session == null || System.currentTimeMillis() > session[1]) {
			error(ex, 5, "User authorization failed: " + (session == null ? "invalid session." : "access_token has expired."));
			return;
		}
		if (tooMany(p.get("access_token"))) {
			error(ex, 6, "Too many requests per second");
			return;
		}
		Map<String, Object> me = user(session[0]);
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		List<Object> out = new ArrayList<>();
		switch (method) {
		case "users.get":
			for (String uid : p.getOrDefault("uids", String.valueOf(session[0])).split(",")) {
				Map<String, Object> u = user(Long.parseLong(uid.trim()));
				if (u != null) out.add(Map.of("uid", u.get("uid"), "first_name", u.get("first_name"), "last_name", u.get("last_name")));
			}
			break;
		case "audio.get":
			Map<String, Object> owner = p.containsKey("owner_id") ? user(Long.parseLong(p.get("owner_id"))) : me;
			if (owner == null) {
				error(ex, 15, "Access denied: user not found");
				return;
			}
			out.addAll(audios(owner, host));
			break;
		case "audio.getAlbums":
			for (Object a : (List<?>) me.get("albums")) out.add(with((Map<?, ?>) a, "owner_id", me.get("uid")));
			break;
		case "audio.getById":
			for (Map<String, Object> u : users())
				for (Map<String, Object> a : audios(u, host))
					if (("," + p.getOrDefault("audios", "") + ",").contains("," + a.get("owner_id") + "_" + a.get("aid") + ",")) out.add(a);
			break;
		case "audio.search":
			String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
			for (Map<String, Object> u : users())
				for (Map<String, Object> a : audios(u, host)) {
					String text = (a.get("artist") + " " + a.get("title")).toLowerCase(Locale.ROOT);
					boolean all = !q.isEmpty();
					for (String w : q.split("\\s+")) all &= text.contains(w);
					if (all) out.add(a);
				}
			break;
		case "friends.get":
			for (Object uid : (List<?>) me.get("friends")) {
				Map<String, Object> u = user(((Number) uid).longValue());
				out.add(Map.of("uid", u.get("uid"), "first_name", u.get("first_name"), "last_name", u.get("last_name")));
			}
			break;
		default:
			error(ex, 3, "Unknown method passed");
			return;
		}
		Http.json(ex, Map.of("response", out));
	}

	/** The user's tracks, each with a fresh address and its length in seconds (files are 32 kbit/s). */
	private static List<Map<String, Object>> audios(Map<String, Object> u, String host) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		long expires = System.currentTimeMillis() + URL_LIFE_MS;
		for (Object o : (List<?>) u.get("audios")) {
			Map<String, Object> a = with((Map<?, ?>) o, "owner_id", u.get("uid"));
			String file = (String) a.remove("file");
			// VK reports each track's actual length; here it is derived from the file size at an
			// assumed 32 kbit/s. For example, a 480000-byte file gives 480000 * 8 / 32000 = 120
			// seconds, and any remainder is dropped by the integer division.
			a.put("duration", Files.size(Main.BASE.resolve("data/mp3/" + file)) * 8 / 32000);
			a.put("url", host + "/audio/" + file + "?expires=" + expires + "&sig=" + sign(file + "/" + expires));
			out.add(a);
		}
		return out;
	}

	private static Map<String, Object> with(Map<?, ?> m, String key, Object value) {
		Map<String, Object> out = new LinkedHashMap<>();
		m.forEach((k, v) -> out.put(String.valueOf(k), v));
		out.put(key, value);
		return out;
	}

	private static boolean tooMany(String token) {
		Deque<Long> calls = CALLS.computeIfAbsent(token, t -> new ArrayDeque<>());
		synchronized (calls) {
			long now = System.currentTimeMillis();
			while (!calls.isEmpty() && now - calls.peekFirst() >= 1000) calls.pollFirst();
			if (calls.size() >= 3) return true;
			calls.addLast(now);
			return false;
		}
	}

	private static void error(HttpExchange ex, int code, String msg) throws IOException {
		Http.json(ex, Map.of("error", Map.of("error_code", code, "error_msg", msg)));
	}

	static String sign(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((SECRET + s).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
