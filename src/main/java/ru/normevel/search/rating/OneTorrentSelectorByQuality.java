package ru.normevel.search.rating;

import java.util.List;

import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.torrents.TorrentsSearchResult;

/** Of equally rated torrents, the one of the highest quality (video capped by audio); the first on a tie. */
public class OneTorrentSelectorByQuality<T extends TorrentsSearchResult> implements ITorrentSelector<T> {
	@Override
	public T select(List<T> bestRated) {
		T best = null;
		int bestQuality = Integer.MIN_VALUE;
		for (T t : bestRated) {
			Integer q = ZonaEntitySearchResult.calculateQuality(t.getVideoQuality(), t.getAudioQuality());
			if (q != null && q > bestQuality || best == null) {
				best = t;
				bestQuality = q == null ? Integer.MIN_VALUE : q;
			}
		}
		return best;
	}
}
