package ru.normevel.search.zona.searchsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.search.zona.ZonaSearchProvider;

class SearchSourceRouterTest {
	@Test
	void installedLocalDatabaseIsLoadedAndTakesOverFromTheRemoteIndex() throws Exception {
		SearchSourceRouter router = SearchSourceRouter.getInstance();
		assertTrue(router.makePreviewUrl(1001, false).startsWith("http://img2.backend.test/images/film_160/1/"));
		final List<String> calls = new ArrayList<String>();
		final CountDownLatch registered = new CountDownLatch(1);
		router.setSolrPluginLoader(new ISolrPluginLoader() {
			public boolean isInstalled() {
				return true;
			}

			public int getPort() {
				return -1;
			}

			// the stand-in's Solr plays the local database
			public int load(IDataReceiver<LoadInfo> progress) {
				progress.onReceive(new LoadInfo(LoadInfo.Stage.DONE, "zsolr", 100, 0, 0));
				return 8983;
			}

			public void cancel() {
				calls.add("cancel");
			}
		});
		router.setSearchSourceCallback(new ISearchSourceCallback() {
			public void showConfirmRecoveryDialog() {
				calls.add("confirm");
			}

			public void onLocalSourceRegistered() {
				registered.countDown();
			}
		}, info -> calls.add(info.getStage().name()));
		assertTrue(registered.await(10, TimeUnit.SECONDS));
		assertEquals("http://st.kinopoisk.ru/images/film_iphone/iphone360_1001.jpg", router.makePreviewUrl(1001, false));
		assertTrue(router.getSearchEntityUrl().startsWith("http://127.0.0.1:8983/solr/movie/select/"));
		assertEquals("e1001", ZonaSearchProvider.getEntity("e1001").getId());
		router.cancelLoad();
		assertEquals(List.of("DONE", "cancel"), calls);
	}
}
