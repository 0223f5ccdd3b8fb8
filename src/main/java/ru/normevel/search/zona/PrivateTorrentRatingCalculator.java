package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** A private-tracker torrent cannot be fetched without an account there: -50. */
public class PrivateTorrentRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		return t.isPrivate() ? -50 : 0;
	}
}
