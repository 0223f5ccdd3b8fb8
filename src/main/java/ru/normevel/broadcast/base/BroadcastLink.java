package ru.normevel.broadcast.base;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.utils.Utils;

/**
 * One stream of a broadcast: its key (sop:, zona:?xt=urn:online|m3u8|webpage|channel|btih:...),
 * bitrate in bits per second, languages (space-separated codes) and extra player arguments.
 */
public class BroadcastLink {
	static {
		// Keys "zona:?xt=urn:btih:<hash>&xl=<size>" are read with java.net.URL (the player takes
		// their parameters); they name content and are never opened.
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"zona".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					throw new IOException("a link key, not an address: " + u);
				}
			});
		} catch (Error factoryAlreadySet) {
			factoryAlreadySet.printStackTrace();
		}
	}

	public final String url;
	public final long bitrate;
	public final String languages;
	public final Map<String, Object[]> extraArgs;

	public BroadcastLink(String url, long bitrate, String languages, Map<String, Object[]> extraArgs) {
		this.url = url;
		this.bitrate = bitrate;
		this.languages = languages == null ? "" : languages;
		this.extraArgs = extraArgs == null ? new HashMap<String, Object[]>() : extraArgs;
	}

	/** From a parsed {url, bitrate, languages, extra: {name: [values]}}. */
	@SuppressWarnings("unchecked")
	public static BroadcastLink fromMap(Map<?, ?> m) {
		Map<String, Object[]> extra = null;
		if (m.get("extra") instanceof Map) {
			extra = new HashMap<String, Object[]>((Map<String, Object[]>) m.get("extra"));
		}
		return new BroadcastLink(Utils.getString(m, "url"), Utils.getLong(m, "bitrate"), Utils.getString(m, "languages", ""), extra);
	}

	/** The page's item of this link; its id (<channel id>@<key>) is what the player plays. */
	public Map<String, Object> getMap(BaseBroadcastSearchResult channel) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", channel.getId() + "@" + url);
		m.put("url", url);
		m.put("bitrate", bitrate);
		m.put("languages", languages);
		m.put("status", "");
		return m;
	}
}
