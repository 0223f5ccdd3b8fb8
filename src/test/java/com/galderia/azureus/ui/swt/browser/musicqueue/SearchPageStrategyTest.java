/*
 * Tests SearchPageStrategy, the shared singleton that steps through the page's track ids, both
 * directly and through MusicQueueProvider. The second argument of getNext picks the direction,
 * with true going backward. reset runs after each test and turns shuffle and repeat off and
 * empties the list, because INSTANCE keeps its state from one test to the next.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SearchPageStrategyTest {
	private final SearchPageStrategy s = SearchPageStrategy.INSTANCE;

	@AfterEach
	void reset() {
		s.setShuffling(false);
		s.setRepeating(false);
		s.setIdList(new ArrayList<String>());
	}

	@Test
	void nextAndPreviousStopAtTheEndsUnlessRepeating() {
		s.setIdList(Arrays.asList("a", "b", "c"));
		MusicQueueProvider.INSTANCE.setCurrentStrategy(s);
		// Without repeat, stepping past either end gives null: nothing follows c and nothing comes
		// before a.
		assertEquals("b", MusicQueueProvider.INSTANCE.getNextMusicId("a", false));
		assertEquals("a", MusicQueueProvider.INSTANCE.getPreviousMusicId("b"));
		assertNull(MusicQueueProvider.INSTANCE.getNextMusicId("c", false));
		assertNull(MusicQueueProvider.INSTANCE.getPreviousMusicId("a"));
		// A track not on the page starts it from its first (or last) track.
		assertEquals("a", s.getNext("x", false));
		assertEquals("c", s.getNext("x", true));
		s.setRepeating(true);
		assertTrue(s.isRepeating());
		// With repeat on, the ends wrap around: after c comes a, and before a comes c.
		assertEquals("a", s.getNext("c", false));
		assertEquals("c", s.getNext("a", true));
		s.setIdList(new ArrayList<String>());
		// An empty list gives null even while repeating.
		assertNull(s.getNext("a", false));
	}

	@Test
	void shufflePlaysEveryTrackOnceInOneOrder() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			ids.add("t" + i);
		}
		s.setIdList(ids);
		s.setShuffling(true);
		List<String> played = new ArrayList<String>();
		// Starting from null gives the first shuffled track. The loop stops at the null that
		// follows the last track, because repeat is off.
		for (String id = s.getNext(null, false); id != null; id = s.getNext(id, false)) {
			played.add(id);
		}
		assertEquals(new HashSet<String>(ids), new HashSet<String>(played));
		assertEquals(20, played.size());
		// Going back retraces the same order.
		assertEquals(played.get(4), s.getNext(played.get(5), true));
		s.setShuffling(false);
		// With shuffle off, list order applies again, so t5 is followed by t6.
		assertEquals("t6", s.getNext("t5", false));
	}
}
