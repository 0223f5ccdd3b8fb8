// Stand-in for the sport and TV hosts (sport.<ZONA_RU>, tv.<ZONA_RU>), from data/sport.json and
// data/tv.json: /json/genres.json; sport: /json/broadcasts.json (start times relative to the
// current hour, state and result from the clock) and /json/links/<id>.json; TV:
// /json/channels.json (with today's programmes) and /json/radio.json. Each link names a stream of
// this host: /live/<id>.mp3, /live/<id>.m3u8, /page/<id>.html (a page with an rtmp address),
// /stream/<channel> (the stream plug-in), /radio/<id>/<mirror>.mp3; sop: links go to the
// broadcast plug-in, btih: links to the swarm stand-in's torrents.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.noggit.ObjectBuilder;

final class Broadcasts implements HttpHandler {
	private final String kind;

	Broadcasts(String kind) {
		this.kind = kind;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> data() throws IOException {
		return (Map<String, Object>) ObjectBuilder.fromJSON(Files.readString(Main.BASE.resolve("data/" + kind + ".json")));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), hostName = ex.getRequestHeaders().getFirst("Host"), host = "http://" + hostName;
		Map<String, Object> data = data();
		String id = path.replaceAll("^/[a-z]+/(links/)?|\\.[a-z0-9]+$", "");
		if (path.equals("/json/genres.json")) {
			Http.json(ex, data.get("genres"));
		} else if (kind.equals("sport") && path.equals("/json/broadcasts.json")) {
			List<Map<String, Object>> out = new ArrayList<>();
			long now = System.currentTimeMillis(), hour = now / 3600000 * 3600000;
			for (Map<String, Object> b : list(data, "broadcasts")) {
				long start = hour + ((Number) b.get("startMinutes")).longValue() * 60000;
				long end = start + ((Number) b.get("durationMinutes")).longValue() * 60000;
				Map<String, Object> m = new LinkedHashMap<>();
				for (String k : new String[] { "id", "names", "nameMap", "genre" }) m.put(k, b.get(k));
				m.put("date", start);
				m.put("state", now < start ? "ANNOUNCED" : now < end ? "ONLINE" : "FINISHED");
				if (now >= end) m.put("outcome", b.get("score"));
				out.add(m);
			}
			Http.json(ex, out);
		} else if (kind.equals("sport") && path.startsWith("/json/links/")) {
			Map<String, Object> b = find(list(data, "broadcasts"), id);
			if (b == null) Http.send(ex, 404, "text/plain", "unknown broadcast");
			else Http.json(ex, links(b, host, hostName));
		} else if (kind.equals("tv") && path.equals("/json/channels.json")) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> c : list(data, "channels")) {
				Map<String, Object> m = new LinkedHashMap<>();
				for (String k : new String[] { "id", "name", "nameMap", "genre" }) m.put(k, c.get(k));
				m.put("links", links(c, host, hostName));
				m.put("programs", programs(list(c, "programs")));
				out.add(m);
			}
			Http.json(ex, out);
		} else if (kind.equals("tv") && path.equals("/json/radio.json")) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : list(data, "radio")) {
				List<String> streams = new ArrayList<>();
				for (int i = 0; i < ((Number) r.get("mirrors")).intValue(); i++) streams.add(host + "/radio/" + r.get("id") + "/" + i + ".mp3");
				out.add(Map.of("id", r.get("id"), "name", r.get("name"), "desc", r.get("desc"), "streams", streams));
			}
			Http.json(ex, out);
		} else if (path.matches("/(live/[\\w-]+\\.mp3|stream/[\\w-]+|radio/[\\w-]+/\\d+\\.mp3)")) {
			// Every live, channel and radio stream answers with one whole local MP3 file, picked
			// from six by the path's hash. The same path always gets the same track, and the
			// stream ends when the file does, where a real broadcast stream keeps going.
			Http.send(ex, 200, "audio/mpeg", Files.readAllBytes(Main.BASE.resolve("data/mp3/track" + (1 + Math.abs(path.hashCode()) % 6) + ".mp3")));
		} else if (path.matches("/live/[\\w-]+\\.m3u8")) {
			// The playlist lists one 4-second entry and ends with EXT-X-ENDLIST, which in HLS
			// marks a finished playlist; a live HLS playlist leaves that tag out and keeps adding
			// segments.
			Http.send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n" + host + "/live/" + id + ".mp3\n#EXT-X-ENDLIST\n");
		} else if (path.matches("/page/[\\w-]+\\.html")) {
			Http.send(ex, 200, "text/html", "<html><body><embed src=\"player.swf\" flashvars=\"streamer=rtmp://" + hostName + "/live/" + id
					+ "&autostart=true\"/></body></html>");
		} else Http.send(ex, 404, "text/plain", "not found");
	}

	private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
		for (Map<String, Object> b : items)
			if (String.valueOf(b.get("id")).equals(id)) return b;
		return null;
	}

	/** The item's links as {url, bitrate, languages}, each url a key of the player. */
	private List<Map<String, Object>> links(Map<String, Object> item, String host, String hostName) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		String id = kind + "-" + item.get("id");
		for (Map<String, Object> l : list(item, "links")) {
			String type = (String) l.get("type"), url;
			switch (type) {
			case "online": url = "zona:?xt=urn:online:" + enc(host + "/live/" + id + ".mp3"); break;
			case "m3u8": url = "zona:?xt=urn:m3u8:" + enc(host + "/live/" + id + ".m3u8"); break;
			case "webpage": url = "zona:?xt=urn:webpage:" + enc(host + "/page/" + id + ".html"); break;
			case "channel": url = "zona:?xt=urn:channel:" + id; break;
			case "sop": url = "sop://" + hostName + ":3912/" + id; break;
			default:
				Map<String, Object> t = Torrentino.info((String) l.get("hash"), host);
				url = "zona:?xt=urn:btih:" + l.get("hash") + "&xl=" + t.get("size") + (l.get("tid") == null ? "" : "&tid=" + l.get("tid"));
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("url", url);
			m.put("bitrate", l.getOrDefault("bitrate", 0));
			m.put("languages", l.get("languages"));
			if (type.equals("m3u8")) m.put("extra", Map.of("network-caching", List.of("3000")));
			out.add(m);
		}
		return out;
	}

	/** Today's programmes: each starts at its "at" and ends when the next starts (the last at midnight). */
	private static List<Map<String, Object>> programs(List<Map<String, Object>> items) {
		List<Map<String, Object>> out = new ArrayList<>();
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		for (int i = 0; i < items.size(); i++) {
			long start = today.atTime(LocalTime.parse((String) items.get(i).get("at"))).atZone(zone).toInstant().toEpochMilli();
			long end = i + 1 < items.size() ? today.atTime(LocalTime.parse((String) items.get(i + 1).get("at"))).atZone(zone).toInstant().toEpochMilli()
					: today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			out.add(Map.of("title", items.get(i).get("title"), "start", start, "end", end));
		}
		return out;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
