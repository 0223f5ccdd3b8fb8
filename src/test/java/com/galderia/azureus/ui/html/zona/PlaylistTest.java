/*
 * Checks that a Playlist survives a round trip through JSON and that items whose class can't be
 * rebuilt are dropped. It also checks that playlists made, renamed, filled, emptied and deleted
 * from the page are stored in playlists.json and shown again after reloading. The first two tests
 * work on Playlist alone with the Track result below. The third drives the open window through
 * eval, waits on page state with until, and relies on ZonaBrowser for storage.
 */
package com.galderia.azureus.ui.html.zona;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;

public class PlaylistTest {
	/**
	 * A minimal music result with its own id, so playlists can hold and rebuild it without a
	 * server. The Map constructor is the one used when reading back, and it takes the id from
	 * "itemId".
	 */
	public static class Track extends SearchResult {
		private final String id;

		public Track(String id, String name) {
			super(null, name, "desc", false, true);
			this.id = id;
		}

		public Track(Map m) {
			super(m);
			id = (String) m.get("itemId");
		}

		public String getId() {
			return id;
		}

		public String getSearchType() {
			return "music";
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void readsBackWhatJsonWrites() {
		Playlist p = new Playlist("pl1", "Мой список", "audio");
		Track a = new Track("a1", "First");
		a.setPlayOnly(true);
		a.setDoneFile(new File("/music/first.mp3"));
		p.add(a);
		p.add(new Track("b2", "Second"));
		// ZonaBrowser writes all playlists as one array and reads each back from its map.
		String json = JSON.toString(new ArrayList<Playlist>(Arrays.asList(p)));
		// JSON.parse gives the array as Object[]. Its first element is the map of p, which is
		// passed to the constructor that rebuilds id, title, group and items.
		Playlist q = new Playlist((Map<String, String>) ((Object[]) JSON.parse(json))[0]);
		assertEquals("pl1", q.getId());
		assertEquals("Мой список", q.getTitle());
		assertEquals("audio", q.getGroup());
		List<SearchResult> items = q.getSearchResults();
		assertEquals(2, items.size());
		Track first = (Track) q.getSearchResult("a1");
		// assertSame shows that getSearchResult and getSearchResults hand back the same rebuilt
		// object.
		assertSame(first, items.get(0));
		assertEquals("First", first.getName());
		assertTrue(first.isPlayOnly());
		assertEquals(new File("/music/first.mp3"), first.getDoneFile());
		assertFalse(items.get(1).isPlayOnly());
		assertTrue(q.remove("a1"));
		assertNull(q.getSearchResult("a1"));
	}

	@Test
	void skipsItemsItCannotRebuild() {
		// resultClass names a class that doesn't exist, so the item can't be built, yet the
		// playlist itself still reads, with no items.
		String json = "{\"id\":\"x\",\"title\":\"t\",\"group\":\"video\",\"items\":[{\"itemId\":\"z\",\"resultClass\":\"no.such.Result\"}]}";
		Playlist q = new Playlist((Map<String, String>) JSON.parse(json));
		assertEquals("x", q.getId());
		assertTrue(q.getSearchResults().isEmpty());
	}

	/**
	 * Polls the page for up to 10 s until the JS expression evaluates to exactly true. Script
	 * errors count as "not yet", because until swallows runtime exceptions.
	 */
	private static boolean page(String js) {
		return until(() -> Boolean.TRUE.equals(eval("return " + js)), 10000);
	}

	@Test
	void thePagesPlaylistsAreKeptInTheFileAndLoadedAgain() throws Exception {
		ZonaBrowser zb = open();
		// n is a time suffix that keeps this run's playlist titles apart from those left in the
		// file by earlier runs.
		String n = " " + System.currentTimeMillis();
		// pt(t) looks through the video and audio groups of the page's pls for the playlist titled
		// t plus the suffix, and returns undefined when there is none.
		eval("window.pt=function(t){var r;['video','audio'].forEach(function(g){((pls[g]||{}).items||[]).forEach(function(p){if(p.title==t+'" + n + "')r=p})});return r}");
		eval("E('plname').value='Films" + n + "';E('plgrp').value='video';plNew()");
		assertTrue(page("!!pt('Films')"));
		eval("E('plname').value='Songs" + n + "';E('plgrp').value='audio';plNew()");
		assertTrue(page("!!pt('Songs')"));
		// The program assigns the ids, so they are read from the page rather than set here.
		String films = (String) eval("return pt('Films').id"), songs = (String) eval("return pt('Songs').id");
		eval("E('plsel').value='" + films + "';E('plname').value='My films" + n + "';plEdit()");
		assertTrue(page("!!pt('My films')"));
		eval("send(IDS.playlist,'addItem',{id:'" + films + "',itemId:'e404'})");
		eval("send(IDS.playlist,'addItem',{id:'" + films + "',itemId:'e1001'})");
		// Two ids are added, yet the count shown for the playlist is expected to settle at 1.
		assertTrue(page("!!E('plc-" + films + "') && E('plc-" + films + "').textContent == '1'"));

		eval("[].filter.call(document.querySelectorAll('#pls .pl'),function(x){return x.textContent == 'My films" + n + "'})[0].click()");
		assertTrue(page("!!E('res').querySelector('.card[data-id=\"e1001\"]')"));
		// The shown playlist's own remove button takes the item off the page and out of the stored playlist.
		eval("[].filter.call(E('res').querySelectorAll('.card[data-id=\"e1001\"] button'),function(x){return x.textContent == t('index.remove','Remove')})[0].click()");
		assertTrue(page("!E('res').querySelector('.card[data-id=\"e1001\"]') && E('plc-" + films + "').textContent == '0'"));
		// The Java-side Playlist loses the item too, not only the page.
		assertNull(zb.getPlayList(films).getSearchResult("e1001"));
		eval("send(IDS.playlist,'delete',{id:'" + songs + "'})");
		assertTrue(page("!pt('Songs')"));

		// Read straight from disk: the renamed title is there in quotes, and the deleted
		// playlist's title is absent.
		String file = new String(Files.readAllBytes(FileUtil.getUserFile("playlists.json").toPath()), "UTF-8");
		assertTrue(file.contains("\"My films" + n + "\"") && !file.contains("Songs" + n), file);
		// Clearing pls and the shown list first means the check after loadPlaylists can only pass
		// if the file was read and sent to the page again.
		eval("pls={};setUserPlaylists()");
		zb.loadPlaylists();
		assertTrue(page("(pt('My films') || {}).id == '" + films + "'"));
	}
}
