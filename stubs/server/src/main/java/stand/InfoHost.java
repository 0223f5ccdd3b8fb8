// Stand-in for the program's info host (INFO_HOST): GET /content/torrentStats?id=&time=&uid= records
// how long a torrent took to load (per torrent id; Long.MAX_VALUE marks a failed load) and answers
// "ok <loads> <failed loads> <average ms of the loads>" (without time it only answers).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class InfoHost implements HttpHandler {
	/** torrent id -> load times in ms */
	private final Map<String, List<Long>> loadTimes = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Http.params(ex);
		if (!ex.getRequestURI().getPath().equals("/content/torrentStats")) {
			Http.notFound(ex);
			return;
		}
		String id = p.get("id"), time = p.get("time");
		if (id == null || !id.matches("\\d+") || time != null && (!time.matches("\\d+") || p.get("uid") == null)) {
			Http.send(ex, 400, "text/plain", "id, time (digits) and uid expected");
			return;
		}
		List<Long> times = loadTimes.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
		if (time != null) times.add(Long.parseLong(time));
		long failed = times.stream().filter(t -> t == Long.MAX_VALUE).count();
		double avg = times.stream().filter(t -> t != Long.MAX_VALUE).mapToLong(Long::longValue).average().orElse(0);
		Http.text(ex, "ok " + (times.size() - failed) + " " + failed + " " + Math.round(avg));
	}
}
