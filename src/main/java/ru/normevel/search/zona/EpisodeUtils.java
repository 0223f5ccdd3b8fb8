package ru.normevel.search.zona;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.search.SearchResult;

/**
 * Episode lists: "SxxEyy" tokens joined by ";" (or another delimiter), and the torrent file index
 * form "season:episode".
 */
public class EpisodeUtils {
	/** Season, then episode; tokens that are not SxxEyy go last in text order. */
	private static final Comparator<String> ORDER = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			PairValue<Integer, Integer> x = EpisodeInfo.parseEpisodeNum(a);
			PairValue<Integer, Integer> y = EpisodeInfo.parseEpisodeNum(b);
			if (x == null || y == null) {
				return x != null ? -1 : y != null ? 1 : a.compareTo(b);
			}
			int c = x.getFirstValue().compareTo(y.getFirstValue());
			return c != 0 ? c : x.getSecondValue().compareTo(y.getSecondValue());
		}
	};

	private static List<String> sorted(String episodes) {
		TreeSet<String> set = new TreeSet<String>(ORDER);
		set.addAll(Utils.split(episodes, "[\\s;,]+"));
		return new ArrayList<String>(set);
	}

	public static String getSortedEpisodes(String episodes) {
		return getSortedEpisodes(episodes, ";");
	}

	/** The episodes (separated by spaces, ";" or ",") sorted and joined by the delimiter; null stays null. */
	public static String getSortedEpisodes(String episodes, String delimiter) {
		return episodes == null ? null : StringHelper.concat(sorted(episodes), delimiter);
	}

	public static String getFirstEpisode(String episodes) {
		List<String> list = sorted(episodes);
		return list.isEmpty() ? null : list.get(0);
	}

	public static String getFirstEpisodeOfSeason(String episodes, int season) {
		for (String e : sorted(episodes)) {
			PairValue<Integer, Integer> p = EpisodeInfo.parseEpisodeNum(e);
			if (p != null && p.getFirstValue() == season) {
				return e;
			}
		}
		return null;
	}

	/** The episode of the entity that follows the given one, or null. */
	public static String getNextEpisode(ZonaEntitySearchResult entity, String episode) {
		List<String> list = sorted(entity.getEpisodes());
		int i = list.indexOf(episode);
		return i >= 0 && i + 1 < list.size() ? list.get(i + 1) : null;
	}

	/** "S01E02" to "1:2"; null for a token that is not an episode. */
	public static String episodeToFileIndex(String episode) {
		PairValue<Integer, Integer> p = EpisodeInfo.parseEpisodeNum(episode);
		return p == null ? null : p.getFirstValue() + ":" + p.getSecondValue();
	}

	/** "1:2" to "S01E02"; null when it is not such an index. */
	public static String fileIndexToEpisode(String fileIndex) {
		String[] parts = fileIndex == null ? new String[0] : fileIndex.split(":");
		Integer season = parts.length == 2 ? Utils.toInt(parts[0], null) : null;
		Integer episode = parts.length == 2 ? Utils.toInt(parts[1], null) : null;
		return season == null || episode == null ? null : EpisodeInfo.makeEpisodeNum(season, episode);
	}

	/** The "season:episode" indexes of the torrent's episodes in the season (0: all seasons). */
	public static List<String> episodesToFileIndexList(SearchResult torrent, int season) {
		LinkedHashSet<String> list = new LinkedHashSet<String>();
		if (torrent instanceof ZonaTorrentSearchResult) {
			for (String e : sorted(((ZonaTorrentSearchResult) torrent).getEpisodes())) {
				PairValue<Integer, Integer> p = EpisodeInfo.parseEpisodeNum(e);
				if (p != null && (season == 0 || p.getFirstValue() == season)) {
					list.add(episodeToFileIndex(e));
				}
			}
		}
		return new ArrayList<String>(list);
	}
}
