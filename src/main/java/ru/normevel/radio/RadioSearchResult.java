package ru.normevel.radio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;

/** A radio station with its stream mirrors; <host>/json/radio.json lists them. */
public class RadioSearchResult extends SearchResult {
	private final String id;
	private final List<String> streams;

	public RadioSearchResult(String id, String image, String name, String desc, List<String> streams) {
		super(image, name, desc, false, true);
		this.id = id;
		this.streams = streams;
	}

	/** Restores what toMap wrote (My page). */
	public RadioSearchResult(Map<String, Object> m) {
		super(m);
		id = Utils.getString(m, "itemId").substring("radio".length());
		streams = Utils.split(Utils.getString(m, "streams"), " ");
	}

	@Override
	public String getId() {
		return "radio" + id;
	}

	@Override
	public String getSearchType() {
		return "radio";
	}

	/**
	 * The stream for try TRY_NUMBER (0 when absent): mirrors are taken in turn, and actualTime
	 * goes with it (t=) so that no cache answers.
	 */
	@Override
	public String getPlayerUrl(Map<String, String> params) throws IOException {
		if (streams.isEmpty()) {
			throw new IOException("no stream for radio " + id);
		}
		int tryNumber = Integer.parseInt(Utils.getString(params, "TRY_NUMBER", "0"));
		String url = streams.get(tryNumber % streams.size());
		String time = Utils.getString(params, "actualTime", null);
		return time == null ? url : url + (url.contains("?") ? "&" : "?") + "t=" + time;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put("streams", String.join(" ", streams));
		return map;
	}

	/** [{id, name, desc, image, streams: [url...]}] */
	public static List<RadioSearchResult> parseStations(String host) throws IOException {
		List<RadioSearchResult> list = new ArrayList<RadioSearchResult>();
		for (Object o : BroadcastParser.parseArray(BroadcastParser.getJsonUrl(host, "radio"), null)) {
			Map<?, ?> m = (Map<?, ?>) o;
			List<String> streams = new ArrayList<String>();
			for (Object s : (Object[]) m.get("streams")) {
				streams.add(String.valueOf(s));
			}
			list.add(new RadioSearchResult(Utils.getString(m, "id"), Utils.getString(m, "image", null), Utils.getString(m, "name"),
					Utils.getString(m, "desc", null), streams));
		}
		return list;
	}
}
