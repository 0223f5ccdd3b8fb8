package ru.normevel.vkontakte;

import java.util.Map;

import ru.normevel.search.SearchResult;

/** A track of the zaycev music service; its address is opened with the VK access token. */
public class ZaycevAudioResult extends SearchResult {
	private final String id;
	private final String url;

	public ZaycevAudioResult(String id, String name, String url) {
		super(null, name, null, false, true);
		this.id = id;
		this.url = url;
	}

	@Override
	public String getId() {
		return "zaycev" + id;
	}

	@Override
	public String getSearchType() {
		return "music";
	}

	@Override
	public boolean isMusic() {
		return true;
	}

	@Override
	public String getPlayerUrl(Map<String, String> params) {
		return VkontakteVideoResult.withToken(url, params);
	}
}
