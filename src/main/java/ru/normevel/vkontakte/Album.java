package ru.normevel.vkontakte;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

import ru.normevel.search.SearchResult;

/** A VK audio album; id null is the album of all the user's audios. JSON: {id, title, count}. */
public class Album implements Iterable<SearchResult>, JSON.Convertible {
	private final Long albumId;
	private final String albumName;
	private final List<SearchResult> results = new ArrayList<SearchResult>();

	public Album(Long albumId, String albumName) {
		this.albumId = albumId;
		this.albumName = albumName;
	}

	public Long getAlbumId() {
		return albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	/** The tracks, in order; the list itself, to change in place. */
	public List<SearchResult> getResults() {
		return results;
	}

	public Iterator<SearchResult> iterator() {
		return results.iterator();
	}

	public void toJSON(JSON.Output out) {
		out.add("id", albumId);
		out.add("title", albumName);
		out.add("count", (long) results.size());
	}

	public void fromJSON(@SuppressWarnings("rawtypes") Map map) {
		throw new UnsupportedOperationException("albums come from the VK API");
	}
}
