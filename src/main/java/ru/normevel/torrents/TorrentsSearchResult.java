/*
 * Holds one torrent's data for search and playback. The id equals the info-hash, and getPlayerUrl
 * falls back to a magnet link when there is no .torrent link. The count and video-quality getters
 * turn null into 0, and a display text for the size is kept apart from the byte count.
 */
package ru.normevel.torrents;

import java.io.IOException;
import java.util.Map;

import ru.normevel.search.ITorrentsSearchResult;
import ru.normevel.search.SearchResult;

/** A torrent: its info-hash, its .torrent link, swarm counts, size and qualities. */
public class TorrentsSearchResult extends SearchResult implements ITorrentsSearchResult {
	protected String id;
	protected String hash;
	protected String torrent;
	protected Integer seeds;
	protected Integer peers;
	protected Long size;
	private String sizeText;
	protected Integer videoQuality;
	protected Integer audioQuality;

	public TorrentsSearchResult(String image, String name, String desc, String hash, String torrent, int seeds, int peers,
			Long size, Integer videoQuality, Integer audioQuality, boolean trailer, boolean playable) {
		super(image, name, desc, trailer, playable);
		this.id = hash;
		this.hash = hash;
		this.torrent = torrent;
		this.seeds = seeds;
		this.peers = peers;
		this.size = size;
		this.videoQuality = videoQuality;
		this.audioQuality = audioQuality;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSearchType() {
		return "movie";
	}

	@Override
	public String getHash() {
		return hash;
	}

	public String getTorrent() {
		return torrent;
	}

	/** The .torrent link, or a magnet link of the hash when there is none. */
	@Override
	public String getPlayerUrl(Map<String, String> params) throws IOException {
		// An empty link counts as none; hash H with no link gives "magnet:?xt=urn:btih:H".
		return torrent != null && !torrent.isEmpty() ? torrent : "magnet:?xt=urn:btih:" + hash;
	}

	public Integer getSeedsAsInt() {
		return seeds == null ? 0 : seeds;
	}

	public Integer getPeersAsInt() {
		return peers == null ? 0 : peers;
	}

	public Long getSizeAsLong() {
		return size;
	}

	/** The size as shown ("1.4 GB"); the byte count stays. */
	public void setSize(String size) {
		sizeText = size;
	}

	@Override
	public String getSize() {
		// Display text set through setSize wins; otherwise the byte count is shown as plain
		// digits, e.g. "1500000000", or "" when there is no size.
		return sizeText != null ? sizeText : size == null ? "" : String.valueOf(size);
	}

	public Integer getVideoQuality() {
		return videoQuality == null ? 0 : videoQuality;
	}

	public Integer getAudioQuality() {
		// Unlike video quality, a missing audio quality stays null.
		return audioQuality;
	}

	@Override
	public Map<String, String> toMap() {
		// Only hash, torrent, seeds and peers are added to the base map; size and qualities are
		// not written.
		Map<String, String> map = super.toMap();
		map.put("hash", hash);
		map.put("torrent", torrent);
		map.put("seeds", String.valueOf(seeds));
		map.put("peers", String.valueOf(peers));
		return map;
	}
}
