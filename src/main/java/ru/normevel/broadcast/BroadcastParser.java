/*
 * Reads the sport host's JSON lists through parseArray. parseBroadcasts builds one BroadcastInfo
 * per entry and passes itself as that broadcast's parser. Later, BroadcastInfo.parseBroadcastLinks
 * calls back into parseBroadcastLinks, which fetches that broadcast's own link list by its id.
 */
package ru.normevel.broadcast;

import java.io.IOException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;

/**
 * The sport host's lists: <host>/json/broadcasts.json ([{id, names, nameMap, date, state, genre,
 * outcome, image}]) and the links of each, <host>/json/links/<id>.json.
 */
public class BroadcastParser implements IBroadcastParser {
	private final String host;

	public BroadcastParser(String host) {
		this.host = host;
	}

	/**
	 * With host "H" and name "broadcasts", the result is "H/json/broadcasts.json".
	 */
	public static String getJsonUrl(String host, String name) {
		return host + "/json/" + name + ".json";
	}

	@SuppressWarnings("unchecked")
	public List<BroadcastSearchResult> parseBroadcasts() throws IOException {
		List<BroadcastSearchResult> list = new ArrayList<BroadcastSearchResult>();
		// The proxy is null, which means the broadcast list is fetched over a direct connection.
		for (Object o : parseArray(getJsonUrl(host, "broadcasts"), null)) {
			Map<String, Object> m = (Map<String, Object>) o;
			List<String> names = new ArrayList<String>();
			// The JSON layer gives arrays as Object[], so a missing or non-array "names" fails
			// here; String.valueOf turns each element into text.
			for (Object n : (Object[]) m.get("names")) {
				names.add(String.valueOf(n));
			}
			// The date is read as epoch milliseconds. The state must match a BroadcastState
			// constant name exactly, or valueOf throws IllegalArgumentException.
			BroadcastInfo info = new BroadcastInfo(names, Utils.getString(m, "id"), new Date(Utils.getLong(m, "date")),
					BroadcastState.valueOf(Utils.getString(m, "state")), (Map<String, String>) m.get("nameMap"), this);
			info.genre = Utils.getString(m, "genre", null);
			info.outcome = Utils.getString(m, "outcome", null);
			info.image = Utils.getString(m, "image", null);
			list.add(new BroadcastSearchResult(info));
		}
		return list;
	}

	public List<BroadcastLink> parseBroadcastLinks(BroadcastInfo info, Proxy proxy) throws IOException {
		List<BroadcastLink> links = new ArrayList<BroadcastLink>();
		// The id is URL-encoded as UTF-8, so a '/' in it stays inside the file name, and "a b"
		// becomes "links/a+b".
		for (Object o : parseArray(getJsonUrl(host, "links/" + URLEncoder.encode(info.getId(), "UTF-8")), proxy)) {
			links.add(BroadcastLink.fromMap((Map<?, ?>) o));
		}
		return links;
	}

	/** A JSON array at url (empty when the answer is no array). */
	public static List<Object> parseArray(String url, Proxy proxy) throws IOException {
		Object o = JSON.parse(FileDownload.downloadUrl(url, Utils.UTF_8_CHARSET, FileDownload.DEFAULT_TIMEOUT, null, proxy, null));
		// If the answer is blank or not a JSON array, the result is an empty list; otherwise it is
		// a fixed-size view over the parsed array.
		return o instanceof Object[] ? Arrays.asList((Object[]) o) : new ArrayList<Object>();
	}
}
