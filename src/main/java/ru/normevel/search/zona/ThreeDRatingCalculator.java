/*
 * Any positive type3d counts as 3D. Zero or a negative value scores 0, and RatingCalculator adds
 * the result to the other aspects.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** 3D video needs 3D glasses to watch: -20. */
public class ThreeDRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		return t.getType3d() > 0 ? -20 : 0;
	}
}
