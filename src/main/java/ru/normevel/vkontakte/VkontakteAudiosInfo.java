package ru.normevel.vkontakte;

import java.util.List;

import ru.normevel.search.SearchResult;

/** A user's VK audios and albums, as loaded. */
public class VkontakteAudiosInfo {
	private final List<Album> albums;
	private final List<VkontakteAudioResult> audios;

	public VkontakteAudiosInfo(List<Album> albums, List<VkontakteAudioResult> audios) {
		this.albums = albums;
		this.audios = audios;
	}

	/** Puts the album of all audios (id null) first, once, and returns its tracks. */
	public synchronized List<SearchResult> addAllAlbum() {
		if (albums.isEmpty() || albums.get(0).getAlbumId() != null) {
			Album all = new Album(null, null);
			all.getResults().addAll(audios);
			albums.add(0, all);
		}
		return albums.get(0).getResults();
	}

	public List<Album> getAlbums() {
		return albums;
	}
}
