// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.ui.selectedcontent;

import java.util.HashMap;
import java.util.Map;

/** Where to get a .torrent: its URL, the referer to send, and extra properties for whoever adds it. */
public class DownloadUrlInfo {
	private final String url;
	private String referer;
	private final Map<String, Object> properties = new HashMap<>();

	public DownloadUrlInfo(String url) {
		this.url = url;
	}

	public String getDownloadURL() {
		return url;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public void setAdditionalProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Map<String, Object> getAdditionalProperties() {
		return properties;
	}
}
