// Stand-in for www.kinopoisk.ru: the film search page (/level/7/type/film/list/1/find/<query>/...,
// cp1251 HTML with one result card per film, ranked by relevance) and the search suggestions
// (/handler_search.php?q=..., cp1251 JSON of films and people), both over the search data in Solr.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.noggit.JSONUtil;
import org.noggit.ObjectBuilder;

final class Kinopoisk implements HttpHandler {
	private static final Charset CP1251 = Charset.forName("cp1251");
	private static final Pattern FIND = Pattern.compile("/level/7/type/film/list/1/find/([^/]*)/.*");
	private static final String FL = "fl=id,name_rus,name_original,year,serial,serial_end_year,persons&rows=200";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Matcher m = FIND.matcher(ex.getRequestURI().getRawPath());
		if (m.matches()) {
			StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head><body>\n");
			for (Map<String, Object> f : films(URLDecoder.decode(m.group(1), CP1251), false))
				html.append("<div class=\"element\"><p class=\"pic\"><a href=\"/level/1/film/").append(f.get("id"))
						.append("/sr/1/\"><img class='flap_img' src=\"/images/sm_film/").append(f.get("id")).append(".jpg\"/></a></p>")
						.append("<p class=\"name\">").append(f.get("name_rus")).append(" (").append(f.get("year")).append(")</p></div>\n");
			Http.send(ex, 200, "text/html; charset=windows-1251", html.append("</body></html>").toString().getBytes(CP1251));
		} else if (ex.getRequestURI().getPath().equals("/handler_search.php")) {
			String q = Http.params(ex).getOrDefault("q", "");
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map<String, Object> f : films(q, true)) {
				boolean serial = Boolean.TRUE.equals(f.get("serial"));
				Map<String, Object> e = new LinkedHashMap<>();
				e.put("type", out.isEmpty() ? "first" : "film");
				e.put("link", "/film/" + f.get("id") + "/");
				e.put("id", f.get("id"));
				e.put("name", f.get("name_original"));
				e.put("rus", f.get("name_rus"));
				e.put("year", serial && f.get("serial_end_year") != null ? f.get("year") + " – " + f.get("serial_end_year") : String.valueOf(f.get("year")));
				e.put("is_serial", serial ? "serial" : "");
				out.put(String.valueOf(out.size()), e);
			}
			for (Map<String, Object> p : people(q)) {
				p.put("type", out.isEmpty() ? "first" : "people");
				out.put(String.valueOf(out.size()), p);
			}
			out.put("query", q);
			Http.send(ex, 200, "application/json; charset=windows-1251", JSONUtil.toJSON(out, -1).getBytes(CP1251));
		} else Http.notFound(ex);
	}

	private static List<String> words(String q) {
		List<String> w = new ArrayList<>();
		for (String s : q.toLowerCase().replace('ё', 'е').split("[^\\p{L}\\p{N}]+"))
			if (!s.isEmpty()) w.add(s);
		return w;
	}

	/** Films by relevance: names with any word of q; for suggestions names with every word of q as a prefix. */
	private static List<Map<String, Object>> films(String q, boolean prefix) throws IOException {
		List<String> w = words(q);
		if (w.isEmpty()) return List.of();
		StringBuilder sb = new StringBuilder();
		for (String s : w) {
			String t = s + (prefix ? "*" : "");
			sb.append(sb.length() > 0 ? prefix ? " AND " : " OR " : "").append("(name_original:").append(t).append(" OR name_rus_search:").append(t).append(")");
		}
		return Solr.docs("movie", sb.toString(), FL + "&sort=score%20desc,popularity%20desc");
	}

	/** People of the films whose name has a word starting with each word of q; year = their first film's. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> people(String q) throws IOException {
		List<String> w = words(q);
		Map<Object, Map<String, Object>> found = new LinkedHashMap<>();
		if (w.isEmpty()) return List.of();
		for (Map<String, Object> f : Solr.docs("movie", "*:*", FL.replace("rows=200", "rows=10000") + "&sort=year%20asc")) {
			if (f.get("persons") == null) continue;
			for (Object o : (List<Object>) ObjectBuilder.fromJSON((String) f.get("persons"))) {
				Map<String, Object> p = (Map<String, Object>) o;
				String name = String.valueOf(p.get("n"));
				List<String> nw = words(name);
				if (found.containsKey(p.get("i")) || !w.stream().allMatch(x -> nw.stream().anyMatch(y -> y.startsWith(x)))) continue;
				Map<String, Object> e = new LinkedHashMap<>();
				e.put("link", "/name/" + p.get("i") + "/");
				e.put("id", p.get("i"));
				e.put("name", name);
				e.put("rus", name);
				e.put("year", String.valueOf(f.get("year")));
				found.put(p.get("i"), e);
			}
		}
		return new ArrayList<>(found.values());
	}
}
