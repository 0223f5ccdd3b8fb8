package ru.normevel.vkontakte;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.normevel.search.SearchResult;

/** A VK video; its address is opened with the access token. */
public class VkontakteVideoResult extends SearchResult {
	private final String id;
	private final String url;

	public VkontakteVideoResult(String id, String image, String name, String url) {
		super(image, name, null, false, true);
		this.id = id;
		this.url = url;
	}

	@Override
	public String getId() {
		return "vkv" + id;
	}

	@Override
	public String getSearchType() {
		return "video";
	}

	@Override
	public String getPlayerUrl(Map<String, String> params) {
		return withToken(url, params);
	}

	/** url with params' access_token added, when there is one. */
	static String withToken(String url, Map<String, String> params) {
		String token = params == null ? null : params.get("access_token");
		return token == null ? url : url + (url.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
	}
}
