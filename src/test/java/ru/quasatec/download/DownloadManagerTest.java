/*
 * Checks the download manager's registry using torrent downloads built on dynamic proxies. It
 * covers finding the playing download, looking up ids, reading an episode index from a file name,
 * and the JSON listing. The downloads are added to the shared DownloadManager instance, so at the
 * end the test clears the playing download and marks each download as removing.
 */
package ru.quasatec.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;

class DownloadManagerTest {
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, java.util.function.Function<String, Object> answers) {
		// Every interface call is answered from the method name alone; the arguments are ignored.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> answers.apply(m.getName()));
	}

	static DiskManagerFileInfo file(int index, String name) {
		// A file answers its index and a path under /dl, and any other method gets 0L.
		return fake(DiskManagerFileInfo.class, m -> switch (m) {
			case "getIndex" -> index;
			case "getFile" -> new File("/dl/" + name);
			default -> 0L;
		});
	}

	static TorrentDownloadManager torrent(String id, boolean done, DiskManagerFileInfo... files) {
		// The file set answers every call with the given files array.
		DiskManagerFileInfoSet set = fake(DiskManagerFileInfoSet.class, m -> files);
		return new TorrentDownloadManager(id, fake(org.lanlelin.azureus2.core3.download.DownloadManager.class, m -> switch (m) {
			case "getDiskManagerFileInfoSet" -> set;
			// A finished torrent reports seeding and 1000 completed; an unfinished one reports
			// downloading and 250.
			case "getState" -> done ? org.lanlelin.azureus2.core3.download.DownloadManager.STATE_SEEDING : org.lanlelin.azureus2.core3.download.DownloadManager.STATE_DOWNLOADING;
			case "getCompleted" -> done ? 1000 : 250;
			case "isPaused" -> false;
			case "getDisplayName" -> id;
			case "getSize" -> 0L;
			// Any other method gets int 0.
			default -> 0;
		}), false);
	}

	@Test
	void findsThePlayingFileOfATorrentAndListsKeptDownloads() {
		DownloadManager dm = DownloadManager.instance();
		TorrentDownloadManager lost = torrent("lost", false, file(0, "Lost.S02E05.avi"), file(1, "readme.txt"));
		TorrentDownloadManager film = torrent("film_2", true);
		TorrentDownloadManager played = torrent("played", false);
		played.setPlayOnly(true);
		dm.add(lost);
		dm.add(film);
		dm.add(played);
		dm.setCurrentDownloadPlaying("lost", 3);
		// getDownload resolves the stored playing value back to the lost download.
		assertSame(lost, dm.getDownload(dm.getCurrentDownloadPlaying()));
		// an id that itself ends in "_<digits>" is found as it is
		assertSame(film, dm.getDownload("film_2"));
		assertNull(dm.getDownload("unknown_1"));

		// File 0, Lost.S02E05.avi, gives season 2 episode 5 as 2:5. A file without an episode code
		// gives null, and so does an index with no file.
		assertEquals("2:5", lost.getEpisodeIndex("0"));
		assertNull(lost.getEpisodeIndex("1"));
		assertNull(lost.getEpisodeIndex("7"));

		// The full list includes lost, marked as downloading and playing, and film_2, but leaves
		// out the play-only download.
		String all = dm.getDownloadsAsJSONString(false, 0, null, null);
		assertTrue(all.contains("\"lost\"") && all.contains("downloading playing") && all.contains("\"film_2\"") && !all.contains("\"played\""), all);
		// With true as the first argument, the unfinished lost is listed and the seeding film_2 is
		// not.
		String active = dm.getDownloadsAsJSONString(true, 0, Set.of("lost", "film_2"), null);
		assertTrue(active.contains("\"lost\"") && !active.contains("\"film_2\""), active);
		// An unknown id serializes to the text null.
		assertEquals("null", dm.getDownloadAsJSONString("unknown"));
		dm.setCurrentDownloadPlaying("");
		for (IDownload d : new IDownload[] { lost, film, played }) {
			d.setRemoving(true);
		}
	}
}
