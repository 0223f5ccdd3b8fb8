/*
 * Checks the statistics counters and the upload of torrent load times. The first test starts the
 * core and expects a report to list counted stats as &NAME=value pairs, to leave out a name it
 * does not know, and to keep an increment made after it through later refreshes. The second test
 * expects load times sent for an id to show up on the info host.
 */
package ru.quasatec.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.core.impl.AzureusCoreImpl;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.Utils;
import ru.quasatec.variables.Variable;

class StatsManagerTest {
	@Test
	void aReportTakesTheCountersAndKeepsWhatCameAfterIt() {
		AzureusCoreImpl.getSingleton().start();
		// The later expectation of exactly 2 relies on this report and refresh leaving the counter
		// at zero, whatever the core start or earlier tests counted.
		StatsManager.getStats();
		StatsManager.refresh();
		StatsManager.statIncrement("ZSTREAM_PLAYBACK_STARTED");
		StatsManager.statIncrement("ZSTREAM_PLAYBACK_STARTED");
		StatsManager.statIncrement("NO_SUCH_STAT");
		StatsManager.setStatTrue("TORRENT_DOWNLOADING");
		String report = StatsManager.getStats();
		assertTrue(report.contains("&ZSTREAM_PLAYBACK_STARTED=2") && report.contains("&TORRENT_DOWNLOADING=true"), report);
		assertFalse(report.contains("NO_SUCH_STAT"), report);
		StatsManager.statIncrement("ZSTREAM_PLAYBACK_STARTED");
		StatsManager.refresh();
		assertEquals(1L, StatsManager.getNumericStat("ZSTREAM_PLAYBACK_STARTED"));
		assertEquals(Boolean.TRUE, StatsManager.getBooleanStat("TORRENT_DOWNLOADING"));
		StatsManager.refresh();
		assertEquals(1L, StatsManager.getNumericStat("ZSTREAM_PLAYBACK_STARTED"));
	}

	@Test
	void torrentLoadTimesGoToTheInfoHost() throws Exception {
		// The id comes from the clock so that each run asks the info host about entries it has not
		// seen before.
		String id = String.valueOf(System.nanoTime() % 1000000000L);
		StatsManager.addTorrentLoadingTimeInMillis("t" + id, 1500);
		StatsManager.addTorrentLoadingTimeInMillis("t" + id, Long.MAX_VALUE);
		StatsManager.addTorrentLoadingTimeInMillis("m" + id, 10);
		String seen = "";
		// Polls up to 100 times, 100 ms apart (about 10 s), so the times may reach the info host
		// after the calls have returned.
		for (int i = 0; i < 100 && !seen.equals("ok 1 1 1500"); i++) {
			Thread.sleep(100);
			seen = FileDownload.downloadUrl(Variable.INFO_HOST + "/content/torrentStats?id=" + id, Utils.UTF_8_CHARSET);
		}
		assertEquals("ok 1 1 1500", seen);
	}
}
