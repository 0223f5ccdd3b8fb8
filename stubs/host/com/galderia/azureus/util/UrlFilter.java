// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The URLs whose pages may call the client (RPC): local files and pages, plus added patterns. */
public class UrlFilter {
	private static final UrlFilter INSTANCE = new UrlFilter();
	private final List<String> whitelist = new CopyOnWriteArrayList<>(List.of("file:.*", "https?://(localhost|127\\.0\\.0\\.1)([:/].*)?"));

	public static UrlFilter getInstance() {
		return INSTANCE;
	}

	public void addUrlWhitelist(String regex) {
		whitelist.add(regex);
	}

	public boolean urlCanRPC(String url) {
		if (url == null) {
			return false;
		}
		for (String regex : whitelist) {
			if (url.matches(regex)) {
				return true;
			}
		}
		return false;
	}
}
