package ru.normevel.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.Utils;

/** The TV host's channel list, <host>/json/channels.json, and stream links inside web pages. */
public class BaseTVParser {
	private static final Pattern RTMP = Pattern.compile("rtmpt?e?s?://[^\"'\\s<>&]+");

	/** The first rtmp:// (rtmpt, rtmpe, rtmps) address in a page, or null. */
	public static String parseRtmpLink(String html) {
		Matcher m = RTMP.matcher(html == null ? "" : html);
		return m.find() ? m.group() : null;
	}

	/** [{id, name, nameMap, image, genre, links: [...], programs: [{title, start, end}]}] */
	@SuppressWarnings("unchecked")
	public static List<TVSearchResult> parseChannels(String host) throws IOException {
		List<TVSearchResult> list = new ArrayList<TVSearchResult>();
		for (Object o : BroadcastParser.parseArray(BroadcastParser.getJsonUrl(host, "channels"), null)) {
			Map<String, Object> m = (Map<String, Object>) o;
			List<BroadcastLink> links = new ArrayList<BroadcastLink>();
			for (Object l : (Object[]) m.get("links")) {
				links.add(BroadcastLink.fromMap((Map<?, ?>) l));
			}
			List<Map<String, Object>> programs = new ArrayList<Map<String, Object>>();
			if (m.get("programs") instanceof Object[]) {
				for (Object p : (Object[]) m.get("programs")) {
					programs.add((Map<String, Object>) p);
				}
			}
			list.add(new TVSearchResult(Utils.getString(m, "id"), Utils.getString(m, "image", null), Utils.getString(m, "name"),
					(Map<String, String>) m.get("nameMap"), Utils.getString(m, "genre", null), links, programs));
		}
		return list;
	}
}
