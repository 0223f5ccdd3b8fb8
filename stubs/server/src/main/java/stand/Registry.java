// Stand-in registry: which handler answers which host on the HTTP stand-in (127.0.0.1:80).
// One line per host: put("host.name", new SomeHandler()); handlers live in this package and
// implement com.sun.net.httpserver.HttpHandler (see Http for small reply helpers).
package stand;

import com.sun.net.httpserver.HttpHandler;
import java.util.HashMap;
import java.util.Map;

final class Registry {
	static final Map<String, HttpHandler> HOSTS = new HashMap<>();

	static void put(String host, HttpHandler h) {
		HOSTS.put(host, h);
	}

	static {
		put("search.backend.test", new SearchHost());
		put("www.kinopoisk.ru", new Kinopoisk());
		put("st.kinopoisk.ru", new Images());
		for (int i = 0; i <= 9; i++) put("img" + i + ".backend.test", new Images());
		put("dev.backend.test", new Games());
		put("backend.test", new ZonaSite());
		put("report.backend.test", new Reports());
		put("plugins.backend.test", new Plugins());
		put("info.backend.test", new InfoHost());
		put("api.vk.com", new VkApi());
		put("oauth.vk.com", new VkLogin());
		put("localhost", new VkLogin());
		put("vk.com", new VkLogin());
		put("login.vk.com", new VkLogin());
		put("sport.backend.test", new Broadcasts("sport"));
		put("tv.backend.test", new Broadcasts("tv"));
		put("torrentino.backend.test", new Torrentino());
		put("sync.backend.test", new SyncServer());
	}
}
