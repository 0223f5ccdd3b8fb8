package ru.normevel.search.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.ZonaSearchProvider;

/** Runs a search on every provider of the chosen groups, each on its own thread. */
public class SearchProviderHelper {
	/** Group to its providers; other groups (music...) are added by their providers' owners. */
	public static final Map<String, List<AbstractSearchProvider>> SEARCH_GROUPS = new LinkedHashMap<String, List<AbstractSearchProvider>>();
	/** Group to the search types its results have, for the page. */
	public static final LinkedHashMap<String, LinkedHashSet<String>> SEARCH_GROUPS_WD = new LinkedHashMap<String, LinkedHashSet<String>>();

	static {
		addProvider("video", ZonaSearchProvider.getInstance(), "movie", "episode");
		addProvider("music", ru.normevel.vkontakte.VkontakteSearchProvider.getInstance(), "music");
	}

	public static synchronized void addProvider(String group, AbstractSearchProvider provider, String... resultTypes) {
		if (!SEARCH_GROUPS.containsKey(group)) {
			SEARCH_GROUPS.put(group, new ArrayList<AbstractSearchProvider>());
			SEARCH_GROUPS_WD.put(group, new LinkedHashSet<String>());
		}
		SEARCH_GROUPS.get(group).add(provider);
		SEARCH_GROUPS_WD.get(group).addAll(Arrays.asList(resultTypes));
	}

	/**
	 * Reports each provider's results (kept to the result types in tags, when given) or
	 * error to the listener, then finished once all have answered. userParams: the user's
	 * sign-in data for providers that need it (may be null).
	 */
	public static void doSearch(final Map<String, String> query, Set<String> groups, final Set<String> tags, final String key,
			final String pageKey, final ISearchResultListener listener, final IValueProvider<Map<String, Object>> userParams) {
		final List<AbstractSearchProvider> providers = new ArrayList<AbstractSearchProvider>();
		// One group entry per provider: the listener waits for that many answers (one that needs a
		// sign-in answers with its error while signed out).
		List<String> started = new ArrayList<String>();
		for (String group : groups) {
			List<AbstractSearchProvider> list = SEARCH_GROUPS.get(group);
			if (list != null) {
				for (AbstractSearchProvider p : list) {
					providers.add(p);
					started.add(group);
				}
			}
		}
		listener.starting(key, started);
		final CountDownLatch done = new CountDownLatch(providers.size());
		for (final AbstractSearchProvider provider : providers) {
			final Map<String, String> settings = new HashMap<String, String>();
			settings.put("SEARCHTYPE", provider.getSearchType());
			settings.put("SEARCHKEY", key);
			settings.put("PAGE_KEY", pageKey);
			settings.put("QUERY", query.get("QUERY"));
			final ValueHolder<Map<String, Object>> cookies = new ValueHolder<Map<String, Object>>(
					userParams == null ? null : userParams.getValue());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						provider.wrapLogin(new IRunnableWithException<Exception>() {
							@Override
							public void run() throws Exception {
								listener.resultsReceived(settings, filter(provider.search(query), tags));
							}
						}, query, cookies).run();
					} catch (Exception e) {
						listener.errorOccurred(settings, e);
					} finally {
						done.countDown();
					}
				}
			}, "search-" + provider.getName()).start();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					done.await();
				} catch (InterruptedException e) {
					return;
				}
				listener.finished(key);
			}
		}, "search-finished").start();
	}

	private static SearchResults filter(SearchResults results, Set<String> tags) {
		if (results == null || tags == null || tags.isEmpty()) {
			return results;
		}
		List<SearchResult> kept = new ArrayList<SearchResult>();
		for (SearchResult r : results) {
			if (tags.contains(r.getSearchType())) {
				kept.add(r);
			}
		}
		return new SearchResults(kept, kept.size());
	}
}
