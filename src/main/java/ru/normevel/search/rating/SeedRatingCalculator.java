package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.search.zona.ZonaTorrentSearchResult;

/** A torrent without seeds cannot be loaded (-100); otherwise more seeds score higher, up to 10. */
public class SeedRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		int seeds = t.getSeedsAsInt();
		return seeds <= 0 ? -100 : Math.min(seeds, 100) / 10.0;
	}
}
