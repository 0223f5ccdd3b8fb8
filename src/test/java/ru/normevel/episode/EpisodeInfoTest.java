/*
 * Checks how EpisodeInfo parses names into a film key, season and episode, the SxxExx number
 * format, film key normalisation, and the analysis of file paths against the known seasons of a
 * show.
 */
package ru.normevel.episode;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.UtilsTest;

class EpisodeInfoTest {
	@Test
	void mainPrintsParsedSamples() throws Throwable {
		String out = UtilsTest.runMain(() -> EpisodeInfo.main(new String[0]));
		// main prints one candidate list per sample; the third sample gives two candidates.
		assertTrue(out.startsWith("[game.of.thrones.S01E01]\n[juzhnyj.park.S13E06]\n[xmen3.09.tvrip.S576E432, xmen.S03E09]"), out);
	}

	@Test
	void seasonSlashEpisodeKeepsTheFilmName() {
		// "season" before or after the number both give season 2, episode 5 of "lost".
		assertTrue(EpisodeInfo.parseEpisodeInfo("lost season 2/5").contains(new EpisodeInfo("lost", 2, 5)));
		assertTrue(EpisodeInfo.parseEpisodeInfo("lost 2 season/5").contains(new EpisodeInfo("lost", 2, 5)));
	}

	@Test
	void episodeNumbersAndKeys() {
		PairValue<Integer, Integer> p = EpisodeInfo.parseEpisodeNum("S03E07");
		assertEquals(new PairValue<Integer, Integer>(3, 7), p);
		assertEquals("S03E07", EpisodeInfo.makeEpisodeNum(p));
		// Only upper-case S and E are accepted.
		assertNull(EpisodeInfo.parseEpisodeNum("s03e07"));
		// The Cyrillic name is transliterated and lowercased, the double space becomes one dot,
		// and the trailing dot is dropped.
		assertEquals("juzhnyj.park", EpisodeInfo.getFilmKey("Южный  парк."));
	}

	@Test
	void analyzeChecksCandidatesAgainstSeasons() {
		Map<Integer, Set<Integer>> seasons = Map.of(1, Set.of(1, 2), 2, Set.of(1, 2, 3));
		assertEquals(new EpisodeInfo("show", 2, 3), EpisodeInfo.analyzeFileEpisodeInfo("/v/show.s02e03.avi", seasons).getInfo());
		// Season 5 is not in the map, so there is no info and an error is reported.
		EpisodeInfoAnalyze bad = EpisodeInfo.analyzeFileEpisodeInfo("/v/show.s05e03.avi", seasons);
		assertNull(bad.getInfo());
		assertEquals("wrong season or episode", bad.getError());
		// With no SxxExx, 08 is read as episode 8 of season 1, which exists, and the whole name
		// stays as the film key.
		assertEquals(new EpisodeInfo("08.seria.iz.23", 1, 8),
				EpisodeInfo.analyzeFileEpisodeInfo("08.seria.iz.23.avi", Map.of(1, Set.of(8, 23))).getInfo());
	}
}
