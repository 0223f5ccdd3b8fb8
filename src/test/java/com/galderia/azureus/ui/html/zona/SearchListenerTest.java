/*
 * Drives the search part of the open window. It covers queries with and without results, a blank
 * query, Russian-only suggestions, and error reporting when VK is signed out or search groups
 * fail. It also covers the film, episode and person pages, including an unknown id. Each step
 * sends a message or calls a page function through eval, then page() waits until a JS condition
 * holds. The failing Provider is registered under two temporary group names and removed from both
 * group maps afterwards, so later tests see the usual groups.
 */
package com.galderia.azureus.ui.html.zona;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.helper.SearchProviderHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.services.VkontakteLoginProvider;

/** Against the search index in the Solr stand-in and the kinopoisk stand-in. */
class SearchListenerTest {
	/**
	 * Waits up to 15 s for the JS condition. On timeout the failure message holds the condition
	 * and the page's text, built only then.
	 */
	private static void page(String js) {
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return " + js)), 15000), () -> js + " on: " + eval("return E('page').textContent"));
	}

	@Test
	void searchShowsResultsTellsNoResultsAndSuggests() throws Exception {
		open();
		// The group select is filled by the program, so waiting for its music option makes sure
		// the groups arrived before searching.
		page("E('grp').innerHTML.indexOf('value=\"music\"') > 0");
		eval("E('q').value='Quiet'; E('grp').value='all'; doSearch()");
		page("cur == 'search' && /Quiet Harbour|Тихая гавань/.test(E('page').textContent)");
		eval("E('q').value='zzzqqq'; doSearch()");
		page("!E('srch') && /Nothing here/.test(E('page').textContent)");
		// A blank query is refused at once with a status message, so the status can be read in the
		// same eval without waiting.
		assertEquals("Type what to search for", eval("E('q').value=' '; doSearch(); return E('status').textContent"));

		String locale = MessageText.getCurrentLocale().toString();
		MessageText.loadBundle("ru_RU"); // suggestions come for the Russian UI only
		try {
			eval("send('search','suggest',{q:'Ти'})");
			page("E('sugg').options.length == 1 && E('sugg').options[0].value == 'Тихая гавань'");
		} finally {
			MessageText.loadBundle(locale);
		}
	}

	/** Signed out of VK, a music search asks for the sign-in; with a failing group too, both are told once both failed; a failure without a message is told too. */
	@Test
	void aMusicSearchSignedOutOfVkAndAFailedSearchAreTold() throws Exception {
		open();
		VkontakteLoginProvider.logout();
		// p1fail throws a wrapped IOException, while p2fail throws a search exception with a null
		// message, covering a failure without a message.
		SearchProviderHelper.addProvider("p1fail", new Provider());
		SearchProviderHelper.addProvider("p2fail", new Provider(new ZonaSearchException((String) null)));
		// Common prefix of the search messages, with the group left to be appended. It resets err
		// and puts a placeholder #srch on the search page, whose removal marks that the answer
		// came.
		String search = "window.err=[]; show('search','<p id=\"srch\"></p>'); send('search','search',{query:'road',field:'query',key:K(),pageKey:pk('search'),group:";
		try {
			// Error messages are captured in err instead of being shown, and the original function
			// is kept in err0 for the finally block.
			eval("window.err0=showSystemErrorMessage; showSystemErrorMessage=function(m){err.push(m)}");
			eval(search + "'music'})");
			// Signed out of VK, a music search gives exactly one message: the sign-in requirement.
			page("!E('srch') && err.join() == '" + MessageText.getString("Common.error.AuthorizationRequired") + "'");
			eval(search + "'p1fail music'})");
			// With p1fail failing as well, two messages come, one of them the general search
			// error.
			page("!E('srch') && err.length == 2 && err.indexOf('" + MessageText.getString("Common.error.ZonaSearch") + "') >= 0");
			eval(search + "'p2fail'})");
			// p2fail alone, whose exception has no message, still yields the general search error
			// exactly once.
			page("!E('srch') && err.join() == '" + MessageText.getString("Common.error.ZonaSearch") + "'");
		} finally {
			eval("showSystemErrorMessage=err0");
			// Each added name sits in both group maps, so it is removed from both.
			SearchProviderHelper.SEARCH_GROUPS.remove("p1fail");
			SearchProviderHelper.SEARCH_GROUPS_WD.remove("p1fail");
			SearchProviderHelper.SEARCH_GROUPS.remove("p2fail");
			SearchProviderHelper.SEARCH_GROUPS_WD.remove("p2fail");
		}
	}

	@Test
	void filmSerialAndPersonPagesAndAnUnknownId() throws Exception {
		open();
		eval("send('search','openMoviePage',{itemid:'e1001',title:'Quiet Harbour',pageKey:pk('movie')})");
		// The film page must show two table rows, a size of 9.5 KB, the countries, and related
		// titles in either UI language.
		page("cur == 'movie' && E('page').querySelectorAll('tr').length == 2 && /9\\.5 KB/.test(E('page').textContent)"
				+ " && /(USA|США), (France|Франция)/.test(E('page').textContent)"
				+ " && /Related.*(Quiet Harbour|Тихая гавань).*(The Last Flight|Последний рейс)/.test(E('page').textContent)");
		eval("send('search','openEpisodePage',{itemid:'e2001',title:'North Wind',pageKey:pk('movie')})");
		// The episode page opens on season 1, episode 1 and lists episodes of both seasons.
		page("cur == 'episode' && E('sea').value == '1' && E('epi').value == '1' && /S01E03/.test(E('page').textContent) && /S02E01/.test(E('page').textContent)");
		eval("send('search','openMoviePage',{itemid:'e999999',title:'Nope',pageKey:pk('movie')})");
		// An unknown id still opens the movie page, showing only the title passed in.
		page("cur == 'movie' && E('page').textContent == 'Nope'");
		eval("send('search','openPersonPage',{itemid:'p501',title:'Анна Лебедева',key:K(),pageKey:pk('search')})");
		page("cur == 'search' && /Quiet Harbour|Тихая гавань/.test(E('page').textContent)");
	}

	/**
	 * Search provider that throws the given exception on every search.
	 */
	private static final class Provider extends AbstractSearchProvider {
		private final ZonaSearchException error;

		Provider() {
			this(new ZonaSearchException(new IOException("down")));
		}

		Provider(ZonaSearchException error) {
			this.error = error;
		}

		public SearchResults search(Map<String, String> params) throws ZonaSearchException {
			throw error;
		}

		public String getSearchType() {
			return "movie";
		}

		public String getName() {
			return "p1";
		}
	}
}
