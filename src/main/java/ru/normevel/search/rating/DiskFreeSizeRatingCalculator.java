package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.ZonaTorrentSearchResult;

/** A torrent larger than the free disk space (context DISK_FREE_SPACE, bytes) scores -100. */
public class DiskFreeSizeRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		Long free = Utils.toLong(context.get("DISK_FREE_SPACE"), null, false);
		Long size = t.getSizeAsLong();
		return free != null && size != null && size > free ? -100 : 0;
	}
}
