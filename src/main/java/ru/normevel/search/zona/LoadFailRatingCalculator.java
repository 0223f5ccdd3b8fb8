package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** Failed loads count against a torrent: -20 times the failed share of its loads. */
public class LoadFailRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		int fails = t.getFailCount();
		return fails == 0 ? 0 : -20.0 * fails / (fails + t.getSuccessCount());
	}
}
