/*
 * Holds one torrent record, built either from an index doc (createBasisOfServerResponse) or from a
 * saved map (the public constructor), and supplies the values the rating aspects and the movie
 * page read. Index docs carry the file list, languages, subtitles, resolution and the
 * episode-to-file table. A saved map restores only the fields it reads, so those stay empty there.
 * The entity is fetched on the first getEntity call when absent and is cached afterwards. Load
 * failures combine the index's count with the incrementFailCount calls made during this run.
 */
package ru.normevel.search.zona;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ISO639;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.search.IVideoSearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.torrents.TorrentsSearchResult;

/** One torrent of the search index (a torrent-core doc), bound to its film or serial. */
public class ZonaTorrentSearchResult extends TorrentsSearchResult implements IVideoSearchResult {
	/**
	 * Null until known; getEntity fills it in from kinopoiskId and keeps it.
	 */
	private ZonaEntitySearchResult entity;
	/**
	 * The numeric part of the entity id. getEntityId adds the "e" prefix, and the map constructor
	 * strips it.
	 */
	private final long kinopoiskId;
	private final boolean privateTorrent;
	/**
	 * A positive value marks 3D video, which ThreeDRatingCalculator scores down.
	 */
	private final int type3d;
	/**
	 * Two-letter codes where ISO639 knows the token, otherwise the raw token.
	 * LanguageRatingCalculator matches user choices against this set.
	 */
	private final Set<String> languages;
	private final Set<String> subtitles;
	private final List<String> files = new ArrayList<String>();
	/**
	 * SxxEyy tokens joined by ";", or null for a movie. hasEpisode and nextEpisode split on ";"
	 * and depend on this form.
	 */
	private final String episodes;
	/**
	 * Maps an episode token to an index into files, e.g. "S01E02" to 1.
	 */
	private final Map<String, Object> episodesInfo;
	private final String resolution;
	/**
	 * The index's own load counts. LoadFailRatingCalculator turns the share of failures into a
	 * penalty.
	 */
	private final int loadFailCount;
	private final int loadSuccessCount;
	private final String translateInfo;
	/**
	 * Failures counted during this run, added to loadFailCount by getFailCount; volatile so other
	 * threads read the latest count.
	 */
	private volatile int failCount;

	private ZonaTorrentSearchResult(Map<String, Object> doc, ZonaEntitySearchResult entity, List<String> files) {
		// The title is the entity name, else the first file name, else the hash. The translation
		// info doubles as the description.
		super(entity == null ? null : ZonaEntitySearchResultParser.makePreviewUrl(entity.getId()),
				entity == null ? (files.isEmpty() ? Utils.getString(doc, "hash") : files.get(0)) : entity.getName(),
				Utils.getString(doc, "translate_info"), Utils.getString(doc, "hash"),
				Utils.getString(doc, "torrent_download_link", null), Utils.getInt(doc, "seeds"), Utils.getInt(doc, "peers"),
				Utils.getLong(doc, "size_bytes", null), Utils.getInt(doc, "quality_id"), Utils.getInt(doc, "audio_quality_id"),
				Utils.getBool(doc, "trailer"), hasPlayableFile(files));
		// Torrent ids carry a "t" prefix, while entity ids carry "e".
		this.id = "t" + Utils.getString(doc, "id");
		this.entity = entity;
		this.files.addAll(files);
		kinopoiskId = Utils.getLong(doc, "kinopoisk_id");
		privateTorrent = Utils.getBool(doc, "private");
		type3d = Utils.getInt(doc, "type3d");
		languages = codes(Utils.getString(doc, "languages"));
		subtitles = codes(Utils.getString(doc, "subtitles"));
		// Sorted here so nextEpisode walks season/episode order and hasEpisode sees ";" as the
		// only separator.
		episodes = EpisodeUtils.getSortedEpisodes(Utils.getString(doc, "episodes", null));
		Object info = parse(Utils.getString(doc, "episodesInfo", null));
		// Anything other than a JSON object (absent, malformed or an array) leaves an empty table,
		// so episode lookups give null.
		episodesInfo = info instanceof Map ? (Map<String, Object>) info : new HashMap<String, Object>();
		resolution = Utils.getString(doc, "resolution");
		loadFailCount = Utils.getInt(doc, "loading_fail_count");
		loadSuccessCount = Utils.getInt(doc, "loading_success_count");
		translateInfo = Utils.getString(doc, "translate_info");
	}

	/** Restores what toMap wrote (My page); getEntity loads the entity again by its id. */
	public ZonaTorrentSearchResult(Map<String, Object> m) {
		// The saved "quality" is the combined value from toMap. It is restored as video quality
		// with no audio quality.
		super(Utils.getString(m, "imageUrl", null), Utils.getString(m, "title"), Utils.getString(m, "description", null), Utils.getString(m, "hash"),
				Utils.getString(m, "torrent", null), Utils.getInt(m, "seeds"), Utils.getInt(m, "peers"), Utils.getLong(m, "size", null),
				Utils.getInt(m, "quality"), null, Utils.getBool(m, "trailer"), Utils.getBool(m, "playable"));
		setSizeLong(Utils.getLong(m, "sizeLong"));
		id = Utils.getString(m, "itemId");
		// entityId has the form "e" plus a number, so dropping the first character gives the id;
		// "e301" gives 301.
		kinopoiskId = Utils.toLong(Utils.getString(m, "entityId").substring(1));
		privateTorrent = false;
		// Saved maps do not keep these fields, so a restored torrent rates as public, 2D and free
		// of index failures.
		type3d = loadFailCount = loadSuccessCount = 0;
		languages = codes(null);
		subtitles = codes(null);
		episodes = Utils.getString(m, "episodes", null);
		episodesInfo = new HashMap<String, Object>();
		resolution = null;
		translateInfo = getDesc();
	}

	/** Builds the torrent from a torrent-core doc; the entity may be null (loaded later by getEntity). */
	public static ZonaTorrentSearchResult createBasisOfServerResponse(Map<String, Object> doc, ZonaEntitySearchResult entity) {
		List<String> files = new ArrayList<String>();
		// The files field is a JSON array of objects whose "n" is the file name. Any other form
		// leaves the list empty, and the torrent then counts as playable.
		Object parsed = parse(Utils.getString(doc, "files", null));
		if (parsed instanceof Object[]) {
			for (Object f : (Object[]) parsed) {
				files.add(Utils.getString((Map<String, Object>) f, "n"));
			}
		}
		return new ZonaTorrentSearchResult(doc, entity, files);
	}

	/**
	 * Empty or malformed JSON gives null instead of an exception, so one bad field does not stop
	 * the whole torrent.
	 */
	private static Object parse(String json) {
		try {
			return StringHelper.isEmpty(json) ? null : JSON.parse(json);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Space-separated ISO 639-2 codes ("rus eng") as ISO 639-1 codes ("ru", "en"). */
	private static Set<String> codes(String langs) {
		Set<String> set = new LinkedHashSet<String>();
		// Tokens are split on whitespace, commas and semicolons. The set keeps first-seen order,
		// so a code listed twice appears once.
		for (String l : Utils.split(langs == null ? "" : langs, "[\\s,;]+")) {
			String code = ISO639.getCode(l);
			set.add(code != null ? code : l);
		}
		return set;
	}

	private static boolean hasPlayableFile(List<String> files) {
		// With no file list known, the torrent is taken as playable, so
		// TorrentFilesRatingCalculator does not penalize it.
		if (files.isEmpty()) {
			return true;
		}
		for (String f : files) {
			// The extension is compared in lower case, so "MKV" matches "mkv".
			if (PlayableExtensions.allowedExtensions.contains(FileHelper.getExtension(f).toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public ZonaEntitySearchResult getEntity() throws ZonaSearchException {
		// A kinopoiskId of 0 or less means there is nothing to fetch, and null is returned. If the
		// fetch throws, entity stays null and the next call tries again.
		if (entity == null && kinopoiskId > 0) {
			entity = ZonaSearchProvider.getEntity(getEntityId(), false, false, false, null);
		}
		return entity;
	}

	public String getEntityId() {
		return "e" + kinopoiskId;
	}

	@Override
	public String getSearchType() {
		// Any torrent that lists episodes counts as a serial.
		return isSerial() ? "episode" : "movie";
	}

	@Override
	public String getPlayerUrl(Map<String, String> params) throws IOException {
		return super.getPlayerUrl(params);
	}

	/** The episodes this torrent holds, "S01E01;S01E02", or null. */
	public String getEpisodes() {
		return episodes;
	}

	public boolean isSerial() {
		return !StringHelper.isEmpty(episodes);
	}

	public boolean hasEpisode(String episode) {
		// An exact token match: "S01E02" is found in "S01E01;S01E02", but "s01e02" is not.
		return episodes != null && Arrays.asList(episodes.split(";")).contains(episode);
	}

	/** The episode after the given one in this torrent, or null. */
	public String nextEpisode(String episode) {
		if (episodes == null) {
			return null;
		}
		List<String> list = Arrays.asList(episodes.split(";"));
		int i = list.indexOf(episode);
		// For index docs this is the sorted order. The last episode or one not listed gives null.
		return i >= 0 && i + 1 < list.size() ? list.get(i + 1) : null;
	}

	/** The file that holds the episode, or null. */
	public String getModerationFileName(int season, int episode) {
		// A missing entry or an index outside the file list gives null rather than an exception.
		Integer index = Utils.toInt(episodesInfo.get(EpisodeInfo.makeEpisodeNum(season, episode)), null);
		return index != null && index >= 0 && index < files.size() ? files.get(index) : null;
	}

	/** The file of each episode ("S01E02" to "Serial.S01/Serial.S01E02.mp4"). */
	public Map<String, String> getEpisodesMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : episodesInfo.entrySet()) {
			// Entries whose value is not a valid file index are left out of the map.
			Integer index = Utils.toInt(e.getValue(), null);
			if (index != null && index >= 0 && index < files.size()) {
				map.put(e.getKey(), files.get(index));
			}
		}
		return map;
	}

	/** The names of files the player can play, samples left out. */
	public static Set<String> getFilteredSamplesPlayableFiles(Set<String> fileNames) {
		Set<String> result = new LinkedHashSet<String>();
		for (String name : fileNames) {
			if (PlayableExtensions.allowedExtensions.contains(FileHelper.getExtension(name).toLowerCase())
					&& !name.toLowerCase().contains("sample")) {
				result.add(name);
			}
		}
		return result;
	}

	/** The file index of each episode ("S01E02" to 1). */
	public Map<String, Object> getEpisodesInfo() {
		return episodesInfo;
	}

	public List<String> getFiles() {
		return files;
	}

	public boolean isPrivate() {
		return privateTorrent;
	}

	public int getType3d() {
		return type3d;
	}

	public Set<String> getLanguages() {
		return languages;
	}

	public Set<String> getSubtitles() {
		return subtitles;
	}

	public String getResolution() {
		return resolution;
	}

	/** Failures reported by the index plus the ones seen here. */
	public int getFailCount() {
		return loadFailCount + failCount;
	}

	public int getSuccessCount() {
		return loadSuccessCount;
	}

	public void incrementFailCount() {
		failCount++;
	}

	public Map<String, Object> getMapForMoviePage() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("hash", getHash());
		map.put("size", getSize());
		map.put("seeds", getSeedsAsInt());
		map.put("peers", getPeersAsInt());
		// The same combined video/audio quality that OneTorrentSelectorByQuality ranks by.
		map.put("quality", ZonaEntitySearchResult.calculateQuality(getVideoQuality(), getAudioQuality()));
		map.put("languages", StringHelper.concat(languages, " "));
		map.put("subtitles", StringHelper.concat(subtitles, " "));
		// Distinct lower-case extensions in first-seen order, e.g. files "a.MKV", "b.mkv" and
		// "c.srt" give ["mkv", "srt"].
		Set<String> format = new LinkedHashSet<String>();
		for (String f : files) {
			format.add(FileHelper.getExtension(f).toLowerCase());
		}
		map.put("format", new ArrayList<String>(format));
		map.put("translation", translateInfo);
		map.put("episodes", episodes);
		map.put("type3d", type3d);
		map.put("trailer", isTrailer());
		map.put("playable", isPlayable());
		map.put("status", makeStatus());
		return map;
	}

	@Override
	public Map<String, String> toMap() {
		// Adds the fields the map constructor reads back beyond the base ones. A quality that
		// calculateQuality leaves null is written as "null".
		Map<String, String> map = super.toMap();
		map.put("entityId", getEntityId());
		map.put("episodes", episodes);
		map.put("quality", String.valueOf(ZonaEntitySearchResult.calculateQuality(getVideoQuality(), getAudioQuality())));
		return map;
	}
}
