/*
 * Checks the top page by polling its rendered text. The first test walks through films, episodes
 * and sport, then switches TopListener to the local-database state and back. The second narrows
 * the film list with filter buttons. It then reloads the data providers to check the saved filter
 * state and checks the error for an unknown filter. TopListener's state and the filter state
 * outlive each test, so both are put back.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.browser.listener.pagelistener.DefaultTopState;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListenerStateDownloadZSolr;

import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader.LoadInfo;
import ru.normevel.search.zona.type.EntityType;

/** Against the search index in the Solr stand-in and the broadcasts stand-in. */
class TopListenerTest {
	/**
	 * FILMS counts the cards; THRILLERS holds when one title is shown and the other is not, which
	 * shows the genre filter is on.
	 */
	private static final String FILMS = "E('topv').querySelectorAll('.card').length";
	private static final String THRILLERS = "/Последний рейс/.test(E('topv').textContent) && !/Тихая гавань/.test(E('topv').textContent)";

	/**
	 * Waits up to 15 s; the failure message is built from the page text only when the wait fails.
	 */
	private static void page(String js) {
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return " + js)), 15000), () -> js + " on: " + eval("return E('page').textContent"));
	}

	/** Clicks the filter button labelled text on the top page. */
	private static void click(String text) {
		// Matches the exact label, so a checked button ("✓ x") needs its own text, and a label
		// that is not found is a silent no-op.
		eval("[].forEach.call(E('topv').querySelectorAll('.flt button'), function(b){if(b.textContent=='" + text + "')b.click()})");
	}

	@Test
	void topListsAndTheLocalDatabaseStates() throws Exception {
		open();
		eval("nav('top')");
		page(FILMS + " >= 3 && /Тихая гавань/.test(E('topv').textContent)");
		eval("send('top','open',{type:'episode',step:0,pageKey:pk()})");
		page("/Северный ветер/.test(E('topv').textContent) && !/Тихая гавань/.test(E('topv').textContent)");
		eval("nav('sport')");
		page("cur == 'sport' && /Spartak - Zenit/.test(E('topv').textContent)");

		// While the local search database is offered or loading, the top page shows that instead.
		PageListenerStateDownloadZSolr.showConfirmRecoveryDialog(); // as ZonaBrowser's search-source callback does
		// Without the finally block, the top page would stay in the recovery view for the tests
		// after this one.
		TopListener.getInstance().setState(PageListenerStateDownloadZSolr.getInstance());
		try {
			eval("nav('top')");
			page("/does not answer/.test(E('rec').textContent) && " + FILMS + " == 0");
			// The 40 and 12 given here are the "40%" and "12 s" the next check looks for.
			PageListenerStateDownloadZSolr.showConfirmRecoveryProgress(new LoadInfo(LoadInfo.Stage.DOWNLOAD, "zsolr.zip", 40, 2048, 12));
			eval("nav('top')");
			page("/40%.*12 s/.test(E('rec').textContent)");
		} finally {
			TopListener.getInstance().setState(DefaultTopState.getInstance());
		}
		eval("nav('top')");
		page(FILMS + " >= 3");
	}

	@Test
	void filtersNarrowTheFilmListAndKeepTheirState() throws Exception {
		open();
		String dir = FileUtil.getUserFile("").getAbsolutePath();
		// The filter state is emptied so a filter saved by an earlier run does not narrow the
		// list.
		FilterStatePersister.init(dir, null);
		DataProviderFactory.getInstance().getDataProvider(EntityType.MOVIE).getFilterSuite().setFiltersState(new HashMap<String, String>());
		// Filters and quality ratings are requested before navigating, so cards carry the genre,
		// country and "high" labels checked next.
		eval("send('resource','getFilters'); send('resource','getVideoQualityRate'); nav('top')");
		page(FILMS + " >= 3 && /триллер/.test(E('topv').textContent) && /USA|США/.test(E('topv').textContent)"
				+ " && /high/.test(E('topv').querySelector('.card small').textContent)");
		click("триллер");
		page(THRILLERS + " && /✓ триллер/.test(E('topv').textContent)");
		click("France");
		// The country label depends on the language in use, so both spellings are clicked and only
		// one matches.
		click("Франция");
		page("!/Последний рейс/.test(E('topv').textContent) && /✓ (France|Франция)/.test(E('topv').textContent)");
		click("✓ France");
		// Switching the country off is what saves the state that survives the reload below.
		click("✓ Франция"); // switched off: the state is saved
		page(THRILLERS + " && !/✓ (France|Франция)/.test(E('topv').textContent)");

		eval("nav('sport')");
		page("cur == 'sport'");
		// Leaving for sport first means the top page is rebuilt from the reloaded providers.
		DataProviderFactory.init(dir); // as after a restart
		eval("nav('top')");
		page(THRILLERS + " && /✓ триллер/.test(E('topv').textContent)");

		// Swaps the error display to capture the message; it is restored right after the check.
		eval("window.err0=showSystemErrorMessage; showSystemErrorMessage=function(m){window.err=m};"
				+ " send('top','selectFilter',{type:'movie',name:'nosuch',value:'1',on:true,step:0,pageKey:pk()})");
		page("window.err == 'unknown filter nosuch'");
		eval("showSystemErrorMessage=err0");
		// Unchecking the genre brings the other title back and leaves no filter on for later
		// tests.
		click("✓ триллер");
		page("/Тихая гавань/.test(E('topv').textContent)");
	}
}
