package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;

public class PlaylistTest {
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
		Playlist q = new Playlist((Map<String, String>) ((Object[]) JSON.parse(json))[0]);
		assertEquals("pl1", q.getId());
		assertEquals("Мой список", q.getTitle());
		assertEquals("audio", q.getGroup());
		List<SearchResult> items = q.getSearchResults();
		assertEquals(2, items.size());
		Track first = (Track) q.getSearchResult("a1");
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
		String json = "{\"id\":\"x\",\"title\":\"t\",\"group\":\"video\",\"items\":[{\"itemId\":\"z\",\"resultClass\":\"no.such.Result\"}]}";
		Playlist q = new Playlist((Map<String, String>) JSON.parse(json));
		assertEquals("x", q.getId());
		assertTrue(q.getSearchResults().isEmpty());
	}
}
