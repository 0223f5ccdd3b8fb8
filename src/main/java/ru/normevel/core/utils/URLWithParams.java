package ru.normevel.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;

/** A URL with its query parameters decoded (UTF-8), in their order; a repeated name keeps the last. */
public class URLWithParams {
	private final URL url;
	private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public URLWithParams(URL url) {
		this.url = url;
		LinkedHashMap<String, String> p = parseParams(url.getQuery());
		if (p != null) {
			params.putAll(p);
		}
	}

	public URL getUrl() {
		return url;
	}

	public LinkedHashMap<String, Object> getParams() {
		return params;
	}

	/** "a=1&b=x%20y" gives {a=1, b=x y}; a name without "=" gets ""; null text gives null. */
	public static LinkedHashMap<String, String> parseParams(String query) {
		if (query == null) {
			return null;
		}
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			result.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
