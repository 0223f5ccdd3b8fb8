package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** With an episode asked for (context "episodes"), only a torrent that holds it scores above 0 (+1000). */
public class EpisodesRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		Object episode = context.get("episodes");
		return episode != null && t.hasEpisode(episode.toString()) ? 1000 : 0;
	}
}
