// Stand-in for the program's own site (ZONA_URL): the keep-alive /online.html ("ok <installs seen>",
// plus the install date of an install that asks for it), the version-change report /update.html,
// the promo hint /iphone.html and leaderboard /leaders (GET_LEADERS_URL), the browser list /browsers
// (BROWSERLIST_URL, data/browsers.txt) and the .torrent files of the swarm (/torrent/<hash>.torrent).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class ZonaSite implements HttpHandler {
	/** guid -> first time seen (its install date) */
	private final Map<String, Long> online = new ConcurrentHashMap<>();
	/** guid -> "old new" version of its last update report */
	private final Map<String, String> updates = new ConcurrentHashMap<>();
	/** leaderboard: the caller's opaque param -> score (one point per visit) */
	private final Map<String, AtomicLong> scores = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = Http.params(ex);
		if (path.equals("/online.html")) {
			String guid = p.get("guid");
			if (guid == null || guid.isEmpty()) {
				Http.send(ex, 400, "text/plain", "guid expected");
				return;
			}
			long since = online.computeIfAbsent(guid, g -> System.currentTimeMillis());
			Http.text(ex, "ok " + online.size() + ("request".equals(p.get("installDate")) ? " installDate=" + since : ""));
		} else if (path.equals("/update.html")) {
			if (p.get("guid") == null || p.get("version_new") == null) {
				Http.send(ex, 400, "text/plain", "guid and version_new expected");
				return;
			}
			updates.put(p.get("guid"), p.getOrDefault("version_old", "") + " " + p.get("version_new"));
			Http.text(ex, "ok " + updates.size());
		} else if (path.equals("/leaders")) {
			String me = p.getOrDefault("param", "");
			long mine = scores.computeIfAbsent(me, k -> new AtomicLong()).incrementAndGet();
			Http.json(ex, Map.of("top", top(me), "currentScore", mine));
		} else if (path.equals("/iphone.html")) {
			List<Map<String, Object>> top = top(null);
			Http.send(ex, 200, "text/html", "<div class=\"promo-hint\"><p>Участников: " + scores.size() + "</p>"
					+ (top.isEmpty() ? "" : "<p>Очки лидера: " + top.get(0).get("score") + "</p>") + "</div>");
		} else if (path.equals("/browsers")) {
			Http.send(ex, 200, "text/plain", Files.readString(Main.BASE.resolve("data/browsers.txt")));
		} else if (path.matches("/torrent/[0-9A-Fa-f]{40}\\.torrent")) {
			Path f = Main.BASE.resolve("../swarm/torrents/" + path.substring(9, 49).toUpperCase() + ".torrent");
			if (Files.exists(f)) Http.send(ex, 200, "application/x-bittorrent", Files.readAllBytes(f));
			else Http.notFound(ex);
		} else Http.notFound(ex);
	}

	/** Everyone by score, best first, places from 1; the caller's entry is marked current. */
	private List<Map<String, Object>> top(String me) {
		List<Map.Entry<String, AtomicLong>> all = new ArrayList<>(scores.entrySet());
		all.sort((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()));
		List<Map<String, Object>> top = new ArrayList<>();
		for (Map.Entry<String, AtomicLong> e : all) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("place", top.size() + 1);
			m.put("name", "Участник " + (top.size() + 1));
			m.put("score", e.getValue().get());
			m.put("current", e.getKey().equals(me));
			top.add(m);
		}
		return top;
	}
}
