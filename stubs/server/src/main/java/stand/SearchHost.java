// Stand-in for the search host (SEARCH_HOST): /movie/<id>.json gives one movie doc of the search
// data in Solr's response shape ("ofday" picks the movie of the day), /movie/notification counts
// which notification types the program reported and from how many installs.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchHost implements HttpHandler {
	private static final Pattern MOVIE = Pattern.compile("/movie/(\\w+)\\.json");
	private final Map<String, Set<String>> notified = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher m = MOVIE.matcher(path);
		if (path.equals("/movie/notification")) {
			Map<String, String> p = Http.params(ex);
			String type = p.get("id");
			if (type == null || type.isEmpty()) {
				Http.send(ex, 400, "text/plain", "id expected");
				return;
			}
			Set<String> guids = notified.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet());
			guids.add(p.getOrDefault("guid", ""));
			Http.text(ex, "ok " + guids.size());
		} else if (m.matches()) {
			List<Map<String, Object>> docs;
			if (m.group(1).equals("ofday")) {
				// one playable, non-adult movie per day, in turn
				docs = Solr.docs("movie", "playable:true AND adult:false", "sort=id%20asc&rows=1000");
				if (!docs.isEmpty()) docs = List.of(docs.get(LocalDate.now().getDayOfYear() % docs.size()));
			} else if (m.group(1).matches("\\d+")) {
				docs = Solr.docs("movie", "id:" + m.group(1), "rows=1");
			} else docs = List.of();
			if (docs.isEmpty()) Http.notFound(ex);
			else Http.json(ex, Map.of("responseHeader", Map.of("status", 0), "response", Map.of("numFound", docs.size(), "start", 0, "docs", docs)));
		} else Http.notFound(ex);
	}
}
