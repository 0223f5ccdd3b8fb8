/*
 * Represents one VK audio track for search results and playback. The constructor reads the API
 * map. getPlayerUrl returns the stored URL as it is, and getNewPlayerUrl asks audio.getById for a
 * fresh one, replacing the stored URL only when one comes back. The album link is set from
 * outside.
 */
package ru.normevel.vkontakte;

import java.io.IOException;
import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.quasatec.services.VkontakteLoginProvider;

/** A VK track {aid, owner_id, artist, title, duration, url}; its URL expires and is asked anew. */
public class VkontakteAudioResult extends SearchResult {
	private final String ownerAid;
	private final String artist;
	private final long duration;
	/**
	 * Volatile, so a URL refreshed by getNewPlayerUrl on one thread is seen by getPlayerUrl on
	 * another.
	 */
	private volatile String url;
	private Album album;

	public VkontakteAudioResult(Map<?, ?> m) {
		super(null, Utils.getString(m, "title"), Utils.getString(m, "artist"), false, true);
		// The owner_id_aid pair, e.g. "123_456", is both the tail of the id and the audios
		// parameter of audio.getById.
		ownerAid = Utils.getString(m, "owner_id") + "_" + Utils.getString(m, "aid");
		artist = Utils.getString(m, "artist");
		duration = Utils.getLong(m, "duration");
		url = Utils.getString(m, "url", null);
	}

	@Override
	public String getId() {
		return "vk" + ownerAid;
	}

	@Override
	public String getSearchType() {
		return "music";
	}

	@Override
	public boolean isMusic() {
		return true;
	}

	/** "Artist - Title", the name of the track's file. */
	@Override
	public String getFullName() {
		return artist + " - " + getName();
	}

	@Override
	public String getPlayerUrl(Map<String, String> params) {
		return url;
	}

	/** Asks the API for the track's current URL (audio.getById); true when there is one. */
	@Override
	public boolean getNewPlayerUrl(Map<String, String> params) throws IOException {
		// An access_token in params takes precedence; otherwise the login provider's token is
		// used.
		String token = params != null && params.get("access_token") != null ? params.get("access_token") : VkontakteLoginProvider.getAccessToken();
		Object[] found = (Object[]) VkontakteSearchProvider.call("audio.getById", "audios=" + ownerAid, token);
		// A null or empty reply, or a first entry without a url, keeps the old URL, and the method
		// returns false.
		String newUrl = found == null || found.length == 0 ? null : Utils.getString((Map<?, ?>) found[0], "url", null);
		if (newUrl != null) {
			url = newUrl;
		}
		return newUrl != null;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put("artist", artist);
		map.put("duration", String.valueOf(duration));
		return map;
	}
}
