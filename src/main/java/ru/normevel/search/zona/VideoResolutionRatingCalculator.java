/*
 * Reads the resolution as "WxH" and compares each side with the screen limits from the context. A
 * missing or malformed resolution scores 0, and so does a missing limit.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.rating.IRatingAspectCalculator;

/** Video wider or taller than the screen (context MAX_WIDTH, MAX_HEIGHT) is wasted load: -5. */
public class VideoResolutionRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		String[] wh = t.getResolution() == null ? new String[0] : t.getResolution().split("x");
		Integer maxW = Utils.toInt(context.get("MAX_WIDTH"), null);
		Integer maxH = Utils.toInt(context.get("MAX_HEIGHT"), null);
		if (wh.length != 2 || maxW == null || maxH == null) {
			return 0;
		}
		// For "1920x1080" with MAX_WIDTH 1280 and MAX_HEIGHT 720 the width exceeds the limit, so
		// the result is -5. A side that cannot be read falls back to 0.
		return Utils.toInt(wh[0].trim(), 0) > maxW || Utils.toInt(wh[1].trim(), 0) > maxH ? -5 : 0;
	}
}
