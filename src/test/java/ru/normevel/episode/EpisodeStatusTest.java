/*
 * Checks getByCode: codes are case-sensitive, "d" is DELETED, and null or unknown codes such as
 * "D" give AUTO_NORMAL. Multi-letter codes map to statuses whose visibility differs.
 */
package ru.normevel.episode;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EpisodeStatusTest {
	@Test
	void codesMapToStatusesAndUnknownIsAuto() {
		assertSame(EpisodeStatus.DELETED, EpisodeStatus.getByCode("d"));
		assertFalse(EpisodeStatus.getByCode("dftu").isVisibleInZona());
		assertTrue(EpisodeStatus.getByCode("hn").isVisibleInZona());
		assertSame(EpisodeStatus.AUTO_NORMAL, EpisodeStatus.getByCode("D"));
		assertSame(EpisodeStatus.AUTO_NORMAL, EpisodeStatus.getByCode(null));
	}
}
