package ru.normevel.search;

import java.util.Map;

import ru.normevel.core.utils.Utils;

/** A file reached by a plain URL (opened by the user), kept or played like other results. */
public class UrlSearchResult extends SearchResult {
	private final String url;
	private final String contentType;
	private final boolean audio;

	public UrlSearchResult(String url, String contentType, String name, boolean playable, boolean audio) {
		super(null, name, url, false, playable);
		this.url = url;
		this.contentType = contentType;
		this.audio = audio;
		setSearchType(audio ? "music" : "");
	}

	/** Restores what toMap wrote (My downloads): the URL is its description. */
	public UrlSearchResult(Map<String, Object> m) {
		super(m);
		url = Utils.getString(m, "description");
		contentType = null;
		audio = "music".equals(Utils.getString(m, "type"));
		setSearchType(audio ? "music" : "");
	}

	@Override
	public String getId() {
		return "u" + Integer.toHexString(url.hashCode());
	}

	@Override
	public boolean isMusic() {
		return audio;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String getPlayerUrl(Map<String, String> params) {
		return url;
	}
}
