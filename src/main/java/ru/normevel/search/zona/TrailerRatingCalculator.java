/*
 * At -200 a trailer loses far more than seeds can add (at most 10), though an episode match
 * (+1000) still outweighs it.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** A trailer is not the film: -200. */
public class TrailerRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		return t.isTrailer() ? -200 : 0;
	}
}
