// Stand-in for the games server (dev.<ZONA_RU>/zona/...): the game list with the caller's
// favourites marked and first, one game with its player count, the game page, the games'
// translations, and the ad-shown report. Games come from stubs/server/data/games.json.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.noggit.ObjectBuilder;

final class Games implements HttpHandler {
	private final Map<Long, Set<String>> players = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> adsShown = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> games() throws IOException {
		return (List<Map<String, Object>>) ObjectBuilder.fromJSON(Files.readString(Main.BASE.resolve("data/games.json")));
	}

	private static Map<String, Object> game(String id) throws IOException {
		for (Map<String, Object> g : games())
			if (String.valueOf(g.get("id")).equals(id)) return g;
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Http.params(ex);
		switch (ex.getRequestURI().getPath()) {
		case "/zona/game/list": {
			List<String> fav = Arrays.asList(p.getOrDefault("favorite", "").trim().split("\\s+"));
			List<Map<String, Object>> list = new ArrayList<>();
			Map<String, Integer> categories = new TreeMap<>();
			for (Map<String, Object> g : games()) {
				boolean f = fav.contains(String.valueOf(g.get("id")));
				g.put("favorite", f);
				g.put("players", players.getOrDefault((Long) g.get("id"), Set.of()).size());
				list.add(g);
				categories.merge((String) g.get("category"), 1, Integer::sum);
			}
			list.sort(Comparator.comparing(g -> !Boolean.TRUE.equals(g.get("favorite"))));
			Http.json(ex, Map.of("categories", categories, "games", list));
			break;
		}
		case "/zona/game": {
			Map<String, Object> g = game(p.get("gameId"));
			if (g == null) Http.notFound(ex);
			else {
				g.put("players", players.getOrDefault((Long) g.get("id"), Set.of()).size());
				Http.json(ex, g);
			}
			break;
		}
		case "/zona/game/page": {
			Map<String, Object> g = game(p.get("gameId"));
			if (g == null) {
				Http.notFound(ex);
				break;
			}
			players.computeIfAbsent((Long) g.get("id"), k -> ConcurrentHashMap.newKeySet()).add(p.getOrDefault("userId", ""));
			// The game page holds only a grey box sized to the game's width and height, not a
			// playable game; opening it is what adds the caller's userId to the player count.
			Http.send(ex, 200, "text/html", "<html><head><title>" + g.get("name") + "</title></head><body><h1>" + g.get("name")
					+ "</h1><p>" + g.get("description") + "</p><div id=\"game\" style=\"width:" + g.get("width") + "px;height:" + g.get("height")
					+ "px;background:#333\"></div></body></html>");
			break;
		}
		case "/zona/game/getTranslation": {
			@SuppressWarnings("unchecked")
			Map<String, Object> all = (Map<String, Object>) ObjectBuilder.fromJSON(Files.readString(Main.BASE.resolve("data/game-translations.json")));
			String lang = p.get("lang");
			Map<String, Object> out = new LinkedHashMap<>(all);
			if (lang != null) out.keySet().retainAll(Set.of(lang));
			Http.json(ex, out);
			break;
		}
		case "/zona/ad/showed":
			// the program sends the user as "userId"
			Http.text(ex, "ok " + adsShown.computeIfAbsent(p.getOrDefault("adId", ""), k -> new AtomicInteger()).incrementAndGet());
			break;
		default:
			Http.notFound(ex);
		}
	}
}
