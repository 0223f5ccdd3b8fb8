/*
 * Checks how a torrent is rated and picked. It covers single-aspect scores, the combined choice
 * over seeds, trailer, language and episodes with quality breaking ties, and the capping of video
 * quality by audio quality. Candidates are built from plain server-response maps, so each test
 * sets every rated field directly.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.search.rating.IRatingAspectCalculator;
import ru.normevel.search.rating.OneTorrentSelectorByQuality;
import ru.normevel.search.rating.RatingCalculator;
import ru.normevel.search.rating.SeedRatingCalculator;

class RatingTest {
	/**
	 * Builds a torrent from the same kind of map a server response gives. Numbers are stored as
	 * long, the id and hash are derived from the id, and audio quality is fixed at 3 so only the
	 * video quality argument varies.
	 */
	private static ZonaTorrentSearchResult torrent(int id, int seeds, String langs, int quality, boolean trailer, String episodes) {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("id", (long) id);
		doc.put("hash", "H" + id);
		doc.put("seeds", (long) seeds);
		doc.put("languages", langs);
		doc.put("quality_id", (long) quality);
		doc.put("audio_quality_id", 3L);
		doc.put("trailer", trailer);
		doc.put("episodes", episodes);
		return ZonaTorrentSearchResult.createBasisOfServerResponse(doc, null);
	}

	/**
	 * Rates the candidates with the four aspects used here and lets the quality selector break
	 * ties. The context map carries the user's preferences, such as PREFERRED_LANGUAGES or
	 * episodes.
	 */
	private static ZonaTorrentSearchResult best(List<ZonaTorrentSearchResult> candidates, Map<String, ?> ctx) throws Exception {
		List<IRatingAspectCalculator<ZonaTorrentSearchResult>> aspects = List.of(new SeedRatingCalculator(),
				new TrailerRatingCalculator(), new LanguageRatingCalculator(), new EpisodesRatingCalculator());
		return new RatingCalculator<ZonaTorrentSearchResult>(candidates, aspects, new OneTorrentSelectorByQuality<ZonaTorrentSearchResult>()).find(ctx);
	}

	@Test
	void episodeAspectScoresOnlyATorrentHoldingTheEpisode() {
		ZonaTorrentSearchResult season1 = torrent(1, 5, "rus", 3, false, "S01E02 S01E01");
		EpisodesRatingCalculator episodes = new EpisodesRatingCalculator();
		// With no episodes in the context, or with an episode the torrent lacks, the aspect scores
		// 0.
		assertEquals(0, episodes.calculate(season1, Map.of()));
		assertEquals(0, episodes.calculate(season1, Map.of("episodes", "S02E01")));
		// The episode list is stored sorted and joined with semicolons, whatever order the
		// response gave.
		assertEquals("S01E01;S01E02", season1.getEpisodes());
		assertEquals(true, episodes.calculate(season1, Map.of("episodes", "S01E02")) > 0);
	}

	@Test
	void bestTorrentByLanguageTrailerSeedsAndQuality() throws Exception {
		ZonaTorrentSearchResult rus = torrent(1, 90, "rus", 3, false, null);
		ZonaTorrentSearchResult eng = torrent(2, 10, "eng", 3, false, null);
		ZonaTorrentSearchResult trailer = torrent(3, 100, "eng", 3, true, null);
		List<ZonaTorrentSearchResult> candidates = new ArrayList<ZonaTorrentSearchResult>(List.of(rus, eng, trailer));
		// the first matching choice of the user wins over more seeds; a trailer never wins
		assertSame(eng, best(candidates, Map.of("PREFERRED_LANGUAGES", "en-null;ru-null;")));
		assertSame(rus, best(candidates, Map.of("PREFERRED_LANGUAGES", "ru-null;")));
		// Picking the best must leave the caller's list in its original order.
		assertEquals(List.of(rus, eng, trailer), candidates);
		// without seeds a torrent is dead; equal scores go to the higher quality
		assertSame(rus, best(List.of(torrent(4, 0, "eng", 3, false, null), rus), Map.of("PREFERRED_LANGUAGES", "en-null;ru-null;")));
		ZonaTorrentSearchResult hd = torrent(5, 10, "eng", 3, false, null);
		assertSame(hd, best(List.of(torrent(6, 10, "eng", 2, false, null), hd), Map.of()));
		// No candidates yields null rather than an exception.
		assertNull(best(List.of(), Map.of()));
	}

	@Test
	void qualityIsCappedByAudio() {
		assertEquals(3, ZonaEntitySearchResult.calculateQuality(3, 3));
		assertEquals(2, ZonaEntitySearchResult.calculateQuality(3, 2));
		assertEquals(1, ZonaEntitySearchResult.calculateQuality(2, 1));
		// A zero audio quality does not cap the result: 3 with audio 0 stays 3, while 3 with audio
		// 2 drops to 2.
		assertEquals(3, ZonaEntitySearchResult.calculateQuality(3, 0));
	}
}
