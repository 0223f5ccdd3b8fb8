package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/** A torrent with no file the player can play: -100. */
public class TorrentFilesRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		return t.isPlayable() ? 0 : -100;
	}
}
