/*
 * Exercises the Zona search provider end to end. It covers name search returning entities, an
 * entity's ordered torrents, and the best-torrent choice for a film, an episode and a whole series
 * chain. It also covers browse filters kept across a reload, unknown ids, change detection by
 * linked episodes, and reloading country data after a failed download. The filter test stores its
 * state in a temporary folder and clears its genre at the end, because the provider's filter state
 * is shared with other tests that list films.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.utils.PairValue;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.searchsource.AbstractSearchSource;
import ru.normevel.search.zona.searchsource.RemoteSearchSource;
import ru.normevel.search.zona.type.SearchParams;

/** Against the stand-in servers (search index in Solr, kinopoisk pages); hosts via stubs/hosts. */
class ZonaSearchProviderTest {
	/**
	 * Collects result ids in iteration order so whole lists can be compared at once.
	 */
	private static List<String> ids(Iterable<? extends SearchResult> results) {
		List<String> ids = new ArrayList<String>();
		for (SearchResult r : results) {
			ids.add(r.getId());
		}
		return ids;
	}

	@Test
	void searchByNameReturnsEntities() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("QUERY", "тихая гавань");
		// Search takes its query under the QUERY key of a string map.
		SearchResults results = ZonaSearchProvider.getInstance().search(params);
		assertTrue(ids(results).contains("e1001"), ids(results).toString());
		// Results are read by position, so the entity's index is looked up in the id list.
		ZonaEntitySearchResult entity = (ZonaEntitySearchResult) results.get(ids(results).indexOf("e1001"));
		assertEquals("Quiet Harbour", entity.getName("en"));
		assertEquals(Integer.valueOf(2010), entity.getYear());
	}

	@Test
	void torrentsComeSortedAndTheBestIsPickedForFilmAndEpisode() throws Exception {
		ZonaEntitySearchResult film = ZonaSearchProvider.getEntity("e1001");
		// The film's torrents come back in this fixed order.
		assertEquals(List.of("t850403", "t850404"), ids(film.getTorrents()));
		Map<String, String> ctx = new HashMap<String, String>();
		ctx.put("PREFERRED_LANGUAGES", "ru-null;");
		// With only ru preferred, t850403 is the pick.
		assertEquals("t850403", film.getBestTorrent(true, ctx).getId());

		ZonaEntitySearchResult serial = ZonaSearchProvider.getEntity("e2001");
		// Copies the language preference and adds the wanted episode under the episodes key, which
		// the episode aspect reads.
		Map<String, Object> episodeCtx = new HashMap<String, Object>(ctx);
		episodeCtx.put("episodes", "S02E01");
		assertEquals("t850411", serial.getBestTorrentForEpisode(episodeCtx).getId());
		Map<String, ZonaTorrentSearchResult> chain = serial.getSeriesChain(ctx);
		// The chain is keyed by episode code in season and episode order. Episodes of different
		// seasons come from different torrents: S01E03 from t850410 and S02E02 from t850411.
		assertEquals(List.of("S01E01", "S01E02", "S01E03", "S02E01", "S02E02"), new ArrayList<String>(chain.keySet()));
		assertEquals("t850410", chain.get("S01E03").getId());
		assertEquals("t850411", chain.get("S02E02").getId());
	}

	@Test
	void filtersNarrowTheBrowseListAndAreKeptInTheUserFolder(@TempDir Path dir) throws Exception {
		// Both initializers point at the temporary folder, so the stored filter state stays out of
		// the real user folder.
		FilterStatePersister.init(dir.toString(), null);
		DataProviderFactory.init(dir.toString());
		ZonaSearchProvider.selectFilter("movie", "genre", "2", true);
		ZonaSearchProvider.selectFilter("movie", "genre", "13", true);
		// Selecting 13 and then unselecting it leaves only genre 2 selected.
		ZonaSearchProvider.selectFilter("movie", "genre", "13", false);
		assertEquals(Map.of("genre", "2"), ZonaSearchProvider.getFilterState("movie"));
		assertEquals(List.of("e1001", "e1002"), ids(ZonaSearchProvider.searchEntity(new SearchParams(0, 10, null), "movie")));
		// Episode browsing is not narrowed by the movie filter: the serial appears and the film
		// does not.
		List<String> serials = ids(ZonaSearchProvider.searchEntity(new SearchParams(0, 10, null), "episode"));
		assertTrue(serials.contains("e2001") && !serials.contains("e1001"), serials.toString());
		// Initializing again reloads the state from the folder, which shows the selection was
		// written there.
		DataProviderFactory.init(dir.toString());
		assertEquals(Map.of("genre", "2"), ZonaSearchProvider.getFilterState("movie"));
		ZonaSearchProvider.selectFilter("movie", "genre", "2", false); // the film top lists of other tests stay whole
	}

	@Test
	void unknownEntityIsNull() throws Exception {
		assertNull(ZonaSearchProvider.getEntity("e999999"));
		// The two-argument form also returns null for an id it does not know.
		assertNull(ZonaSearchProvider.getEntity("ZZZZ", true));
	}

	@Test
	void changesMatchAnyOfTheLinkedEpisodes() {
		// Any one of the space-separated linked episodes is enough for a match. S02E01 is in the
		// serial's chain; S09E09 is not.
		Map<String, Object> wanted = Map.of("episodes_linked", "S09E09 S02E01");
		// The map is keyed by the bare number, while the returned result carries the e prefix.
		SearchResults changes = ZonaSearchProvider.getChanges(Map.of("2001", wanted));
		assertNotNull(changes);
		assertEquals(List.of("e2001"), ids(changes));
	}

	@Test
	void countriesLoadAgainAfterAFailedDownload() throws Exception {
		// Overrides loadCountries so that only the first call throws and later calls use the real
		// download.
		AbstractSearchSource source = new RemoteSearchSource() {
			boolean failed;

			@Override
			public PairValue<List<Map<String, Object>>, Map<Long, String>> loadCountries() throws IOException {
				if (!failed) {
					failed = true;
					throw new IOException("once");
				}
				return super.loadCountries();
			}
		};
		// Loading genres runs the country load, so the first failing download surfaces through
		// getGenres.
		assertThrows(IOException.class, source::getGenres);
		// The failure must not stick: the next request loads the countries again and gets data.
		assertNotNull(source.getCountries());
	}
}
