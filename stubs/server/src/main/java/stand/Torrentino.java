// Stand-in for the torrentino service (torrentino.<ZONA_RU>): a torrent's info by its info-hash
// (/api/info/<hash>.json), the top list (/api/top.json) and the .torrent (/download/<hash>.torrent),
// all read from the swarm stand-in's torrents (stubs/swarm/torrents/<HASH>.torrent).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Torrentino implements HttpHandler {
	static final Path TORRENTS = Main.BASE.resolve("../swarm/torrents").normalize();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), host = "http://" + ex.getRequestHeaders().getFirst("Host");
		if (path.matches("/api/info/[0-9A-Fa-f]{40}\\.json")) {
			Map<String, Object> info = info(path.substring(10, 50).toUpperCase(), host);
			if (info == null) Http.send(ex, 404, "text/plain", "unknown torrent");
			else Http.json(ex, info);
		} else if (path.equals("/api/top.json")) {
			List<Map<String, Object>> top = new ArrayList<>();
			try (Stream<Path> s = Files.list(TORRENTS)) {
				for (Path p : (Iterable<Path>) s.sorted()::iterator) top.add(info(p.getFileName().toString().replace(".torrent", ""), host));
			}
			top.sort(Comparator.comparing(m -> (String) m.get("name")));
			Http.json(ex, top);
		} else if (path.matches("/download/[0-9A-Fa-f]{40}\\.torrent") && Files.isRegularFile(file(path.substring(10, 50)))) {
			Http.send(ex, 200, "application/x-bittorrent", Files.readAllBytes(file(path.substring(10, 50))));
		} else Http.send(ex, 404, "text/plain", "not found");
	}

	static Path file(String hash) {
		return TORRENTS.resolve(hash.toUpperCase() + ".torrent");
	}

	/** name and total size from the torrent's info dictionary; null for an unknown hash. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> info(String hash, String host) throws IOException {
		if (!Files.isRegularFile(file(hash))) return null;
		Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) new Bencode(Files.readAllBytes(file(hash))).next()).get("info");
		long size = 0;
		if (info.get("length") != null) size = (Long) info.get("length");
		else for (Object f : (List<Object>) info.get("files")) size += (Long) ((Map<String, Object>) f).get("length");
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("hash", hash);
		m.put("name", info.get("name"));
		m.put("size", size);
		// Seed and peer counts are fixed at 1 and 0 here, not counted from a live swarm as a
		// torrent index reports them.
		m.put("seeds", 1);
		m.put("peers", 0);
		m.put("torrent", host + "/download/" + hash + ".torrent");
		return m;
	}

	/** Reads bencoded values: dictionaries, lists, integers and strings (as UTF-8 text). */
	static final class Bencode {
		private final byte[] b;
		private int i;

		Bencode(byte[] b) {
			this.b = b;
		}

		Object next() {
			char c = (char) b[i];
			if (c == 'i') {
				int e = indexOf('e');
				long v = Long.parseLong(new String(b, i + 1, e - i - 1, StandardCharsets.US_ASCII));
				i = e + 1;
				return v;
			}
			if (c == 'l' || c == 'd') {
				i++;
				List<Object> list = new ArrayList<>();
				Map<String, Object> dict = new LinkedHashMap<>();
				while (b[i] != 'e') {
					if (c == 'l') list.add(next());
					else dict.put((String) next(), next());
				}
				i++;
				return c == 'l' ? list : dict;
			}
			int colon = indexOf(':'), len = Integer.parseInt(new String(b, i, colon - i, StandardCharsets.US_ASCII));
			// Bencode strings are raw byte strings, but this reader always decodes them as UTF-8
			// text. Binary values such as the info dictionary's pieces come out altered, so only
			// text fields like name and the integer lengths can be relied on.
			String s = new String(b, colon + 1, len, StandardCharsets.UTF_8);
			i = colon + 1 + len;
			return s;
		}

		private int indexOf(char c) {
			int j = i;
			while (b[j] != c) j++;
			return j;
		}
	}
}
