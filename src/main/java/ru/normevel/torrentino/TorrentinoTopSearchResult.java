/*
 * Lists the torrentino top torrents. getTop reads the JSON array at the host's /api/top.json
 * through BroadcastParser.parseArray and wraps each element, which must be an object, with the
 * base class's map constructor.
 */
package ru.normevel.torrentino;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.BroadcastParser;

/** A torrent of the service's top list (<host>/api/top.json). */
public class TorrentinoTopSearchResult extends TorrentinoSearchResult {
	public TorrentinoTopSearchResult(Map<?, ?> m) {
		super(m);
	}

	public static List<TorrentinoTopSearchResult> getTop() throws IOException {
		List<TorrentinoTopSearchResult> list = new ArrayList<TorrentinoTopSearchResult>();
		for (Object o : BroadcastParser.parseArray(HOST.getValue() + "/api/top.json", null)) {
			list.add(new TorrentinoTopSearchResult((Map<?, ?>) o));
		}
		return list;
	}
}
