package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.torrents.TorrentsSearchResult;

/** A torrent of a sport broadcast, made from the link's fields (hash, itemId, torrent, size, preview, title...). */
public class SportTorrentSearchResult extends TorrentsSearchResult {
	public SportTorrentSearchResult(Map<String, Object> m) {
		super(Utils.getString(m, "preview", null), Utils.getString(m, "title", null), Utils.getString(m, "description", null),
				Utils.getString(m, "hash"), Utils.getString(m, "torrent", null), 0, 0, Utils.getLong(m, "size", null), 0, 0,
				Utils.getBool(m, "trailer"), Utils.getBool(m, "playable"));
		this.id = Utils.getString(m, "itemId");
	}
}
