/*
 * Runs the developers' main methods through UtilsTest.runMain, which captures standard output, and
 * checks what they print. The search main prints its results. Notification prints one JSON object
 * per line. DownloadFileManager prints a URL in Base64. PlayListener probes the given URL and
 * prints its Content-Type with the derived extension.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.core.utils.UtilsTest.runMain;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.download.DownloadFileManager;
import ru.quasatec.feature.notifications.Notification;

/** The developers' main methods, run against the stand-in servers. */
class DeveloperMainsTest {
	@Test
	void searchAndNotificationMainsPrintWhatTheSearchHostHolds() throws Throwable {
		assertTrue(runMain(() -> ZonaSearchProvider.main(new String[0])).contains("ZonaTorrentSearchResult[t850403 Тихая гавань]"));
		// Splitting on \R accepts both \n and \r\n line ends, and trim drops the trailing one
		// first.
		String[] json = runMain(() -> Notification.main(new String[0])).trim().split("\\R");
		// Three notifications: a quality entry, the movie of the day, and one listing two
		// episodes.
		assertEquals(3, json.length);
		assertTrue(json[0].contains("\"entityId\":\"e6034\"") && json[0].contains("\"type\":\"QUALITY\""), json[0]);
		assertTrue(json[1].contains("\"type\":\"MOVIE_OF_THE_DAY\""), json[1]);
		assertTrue(json[2].contains("\"entityId\":\"e306084\"") && json[2].contains("\"value\":[\"S07E20\",\"S07E21\"]"), json[2]);
	}

	@Test
	void downloadAndPlayerProbesPrintTheirResults() throws Throwable {
		String encoded = runMain(() -> DownloadFileManager.main(new String[0])).trim();
		// The printed text is Base64; decoded as UTF-8, it must start with the mp3 address.
		assertTrue(new String(Base64.getDecoder().decode(encoded), "UTF-8").startsWith("http://f.mp3poisk.net/mp3/000/253/612/253612.mp3?"));
		// a Content-Type with parameters ("text/plain; charset=utf-8") gives the subtype
		String probe = runMain(() -> PlayListener.main(new String[] { "http://backend.test/online.html?guid=probe" }));
		assertTrue(probe.contains("Content-Type: text/plain; charset=utf-8 [ext=plain, try=1"), probe);
	}
}
