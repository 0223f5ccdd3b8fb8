/*
 * Tests the My page store of OpenMyPageListener, kept in a temporary user folder and read back
 * after initStatic(). The store holds favorites, followed, history and saved files, and each id is
 * rebuilt once. The first test fills the store with a music track, a film, a torrent, a radio
 * station and a URL download. It then restarts the store, checks titles and play URLs, clears
 * history, removes the favorite and restarts again. The second test drives the open window through
 * eval and watches both the page cards and the Java lists.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galderia.azureus.ui.html.zona.PlaylistTest.Track;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.radio.RadioSearchResult;
import ru.normevel.search.SearchResult;
import ru.normevel.search.UrlSearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;

class OpenMyPageListenerTest {
	private static String oldUserDir;

	@BeforeAll
	static void userDir() throws Exception {
		// Points the user folder at a new temporary folder for the class; the previous value is
		// put back, or cleared, in restore().
		oldUserDir = System.setProperty(FileUtil.USER_DIR_PROPERTY, Files.createTempDirectory("mypage").toString());
	}

	@AfterAll
	static void restore() {
		if (oldUserDir == null) {
			System.clearProperty(FileUtil.USER_DIR_PROPERTY);
		} else {
			System.setProperty(FileUtil.USER_DIR_PROPERTY, oldUserDir);
		}
	}

	@Test
	void storeKeepsItsListsAcrossRestartsWithOneInstancePerId() throws Exception {
		// initStatic loads the store from the user folder, and calling it again later stands for a
		// restart.
		OpenMyPageListener.initStatic();
		Track song = new Track("a1", "Song");
		song.setDoneFile(new File("/music/song.mp3"));
		// The same track is both a favorite and a saved file, so after the restart both lists
		// should point at one object.
		OpenMyPageListener.addFavorite(song, false);
		OpenMyPageListener.saveFile(song);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("itemId", "e5");
		m.put("title", "Film");
		OpenMyPageListener.addWatched(new ZonaEntitySearchResult(m));
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("id", "9");
		doc.put("hash", "abc");
		doc.put("kinopoisk_id", 5);
		// A torrent result built from a server-style document with its film entity. It is read
		// back below as t9, from the document id 9.
		OpenMyPageListener.saveFile(ZonaTorrentSearchResult.createBasisOfServerResponse(doc, new ZonaEntitySearchResult(m)));
		OpenMyPageListener.saveFile(new RadioSearchResult("7", null, "Radio", null, Arrays.asList("http://127.0.0.1/r7")));
		UrlSearchResult url = new UrlSearchResult("http://127.0.0.1/a.jpg", "image/jpeg", "a.jpg", false, false);
		OpenMyPageListener.saveFile(url);

		// Restart: everything below is read back from the files just written.
		OpenMyPageListener.initStatic();
		SearchResult read = OpenMyPageListener.getSearchResult("a1");
		assertEquals("Song", read.getName());
		assertTrue(OpenMyPageListener.hasResult("a1"));
		// assertSame: the favorites list holds the same instance that getSearchResult gives for
		// a1.
		assertSame(read, OpenMyPageListener.list(OpenMyPageListener.FAVORITE, "music").get(0));
		// A torrent, a radio and a URL download come back with their titles, playable again.
		assertEquals("Film", OpenMyPageListener.getSearchResult("t9").getName());
		// The torrent's play URL is a magnet link built from its hash, abc.
		assertEquals("magnet:?xt=urn:btih:abc", OpenMyPageListener.getSearchResult("t9").getPlayerUrl(null));
		assertEquals("e5", ((ZonaTorrentSearchResult) OpenMyPageListener.getSearchResult("t9")).getEntityId());
		assertEquals("Radio", OpenMyPageListener.getSearchResult("radio7").getName());
		assertEquals("http://127.0.0.1/r7", OpenMyPageListener.getSearchResult("radio7").getPlayerUrl(new HashMap<String, String>()));
		assertEquals("http://127.0.0.1/a.jpg", OpenMyPageListener.getSearchResult(url.getId()).getPlayerUrl(null));
		assertEquals("a.jpg", OpenMyPageListener.getSearchResult(url.getId()).getName());
		// Only the saved song contributes a file name; the torrent, radio and URL entries add
		// none.
		assertEquals(Arrays.asList("song.mp3"), Arrays.asList(OpenMyPageListener.getResolvedFilenames().toArray()));
		// Clearing the music history leaves the film; clearing all removes it.
		assertTrue(OpenMyPageListener.clearHistory("music").isEmpty());
		// Clearing the music history returns no ids. Clearing everything returns e5, the film that
		// addWatched put in history.
		assertEquals(Arrays.asList("e5"), OpenMyPageListener.clearHistory());

		// After the favorite is removed and the store restarted, favorites and history are empty,
		// yet a1 is still found as a saved file.
		OpenMyPageListener.removeFavorite(read, false);
		OpenMyPageListener.initStatic();
		assertTrue(OpenMyPageListener.list(OpenMyPageListener.FAVORITE, null).isEmpty());
		assertTrue(OpenMyPageListener.list(OpenMyPageListener.HISTORY, null).isEmpty());
		assertNotNull(OpenMyPageListener.getSearchResult("a1"));
	}

	private static boolean shown(boolean shown) {
		// Waits up to 10 s until the e1001 card is present, or absent, in the results, as shown
		// says.
		return until(() -> Boolean.valueOf(shown).equals(eval("return !!E('res').querySelector('.card[data-id=\"e1001\"]')")), 10000);
	}

	private static boolean listed(String list, boolean listed) {
		// Waits until the Java list named by list, filtered to movies, holds e1001 or not, as
		// listed says.
		return until(() -> listed == OpenMyPageListener.list(list, "movie").stream().anyMatch(sr -> "e1001".equals(sr.getId())), 10000);
	}

	@Test
	void thePlayersMarksShowOnMyPageUntilRemoved() throws Exception {
		ZonaBrowser zb = open();
		assertTrue(until(() -> zb.getPlayListener() != null, 10000));
		// The player's pl calls mark e1001 as favorite, followed and watched, and each must reach
		// the stored list of that name.
		for (String op : new String[] { "favorite", "follow", "history" }) {
			eval("pl('" + op + "',{},'e1001')");
			assertTrue(listed(op, true), op);
		}
		eval("renderMy();send('search','openFavoritePage',{type:'movie',pageKey:pk('my')})");
		assertTrue(shown(true));
		// Removing e1001 from favorites also drops its card from the favorite page being shown.
		eval("send('search','removeItem',{group:'favorite',type:'movie',itemId:'e1001'})");
		assertTrue(shown(false));
		assertTrue(listed(OpenMyPageListener.FAVORITE, false));

		// A different id is removed from follow, so e1001 stays. The follow page opened next must
		// show it, and E('res') is emptied first so the card has to be drawn again.
		eval("send('search','removeItem',{group:'follow',type:'movie',itemId:'e404'})");
		eval("E('res').innerHTML='';send('search','openFollowPage',{type:'movie',pageKey:pk('my')})");
		assertTrue(shown(true));

		eval("E('res').innerHTML='';send('search','openHistoryPage',{type:'movie',key:K(),pageKey:pk('my')})");
		assertTrue(shown(true));
		// The page drops the cards of the ids cleared.
		eval("send('search','clearHistory',{type:'movie'})");
		// Clearing the movie history removes e1001 from the page and from the history list.
		assertTrue(shown(false));
		assertTrue(listed(OpenMyPageListener.HISTORY, false));
	}
}
