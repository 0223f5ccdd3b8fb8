/*
 * Handles browser messages for the "search" listener. handleMessage switches on the operation id
 * and routes each request to one of these: a provider search, a "my", history, favorite or follow
 * page, a movie, episode or broadcast page, the music section, or suggestions. Replies go back to
 * the page through BrowserFunctionInvoker. Searches run through SearchProviderHelper with the
 * inner searchResultListener, which turns each result into a map, keeps it in SEARCH_RESULTS for
 * later clicks, and holds back error messages until one error per searched group has arrived.
 * Music pages first run loadAudios on a separate "vk-runnable" thread, which sets audiosInfo and
 * refills ALBUM_RESULTS and ALBUMS before the caller's runnable runs. The last opened album or
 * music top is saved as JSON under "Last music album id" and replayed when the music page opens
 * without parameters.
 */
package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreLifecycleAdapter;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.PlaylistListener;
import com.galderia.azureus.ui.swt.browser.listener.ResourceListener;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;
import com.galderia.azureus.ui.swt.browser.musicqueue.SearchPageStrategy;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.ISO639;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.TransliterateHelper;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.search.QueryBuilder;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.helper.ISearchResultListener;
import ru.normevel.search.helper.SearchProviderHelper;
import ru.normevel.search.helper.TopProviderHelper;
import ru.normevel.search.zona.EpisodeUtils;
import ru.normevel.search.zona.GameProvider;
import ru.normevel.search.zona.PlayableExtensions;
import ru.normevel.search.zona.Utils;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResultParser;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.tv.TVSearchResult;
import ru.normevel.vkontakte.Album;
import ru.normevel.vkontakte.VkontakteAudioResult;
import ru.normevel.vkontakte.VkontakteAudiosInfo;
import ru.normevel.vkontakte.VkontakteIOException;
import ru.normevel.vkontakte.VkontakteRunnable;
import ru.normevel.vkontakte.VkontakteSearchException;
import ru.normevel.vkontakte.VkontakteSearchProvider;
import ru.quasatec.download.DownloadFileManager;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.feature.notifications.NotificationManager;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Registered under the id "search"; the static caches and audiosInfo are shared by every instance,
 * while searchResultListener belongs to one instance.
 */
public class SearchListener extends AbstractBrowserMessageListener {
	private final static Charset CP1251 = Charset.forName("cp1251");
	private final static Logger LOGGER = LoggerFactory.getLogger(SearchListener.class);
	/**
	 * Results keyed by id, filled by addSearchResult from search callbacks and from the torrents
	 * of an opened movie page; a search with field "query" clears it, so it holds the latest
	 * search plus pages opened since.
	 */
	private final static Map<String, SearchResult> SEARCH_RESULTS = new ConcurrentHashMap<>();
	/**
	 * Every track of the user's audio keyed by id; loadAudios clears and refills it, swapping in
	 * the instance OpenMyPageListener already holds for the same id so both places share one
	 * object.
	 */
	private final static Map<String, SearchResult> ALBUM_RESULTS = new ConcurrentHashMap<>();
	/**
	 * Albums keyed by the string form of their album id, kept in insertion order so getAlbums
	 * lists them as loadAudios added them; the map is synchronized because loadAudios runs on a
	 * background thread.
	 */
	private final static Map<String, Album> ALBUMS = Collections.synchronizedMap(new LinkedHashMap<String, Album>());
	/**
	 * Set by loadAudios and loaded on first use by getVkontakteAudiosInfo.
	 */
	private static VkontakteAudiosInfo audiosInfo;
	
	public static final String QUERY_TYPE_BASIC = "query";
	public static final String QUERY_TYPE_TOP = "top";

	public static final String OPEN_MOVIE_PAGE = "openMoviePage";
	public static final String OPEN_PERSON_PAGE = "openPersonPage";
	public static final String ITEM_ID = "itemid";
	public static final String TITLE = "title";

	/**
	 * Tracks one search run at a time: starting resets the state for a new key, resultsReceived
	 * ignores callbacks whose key is not currentKey, and finished drops the error list of a key.
	 */
	private ISearchResultListener searchResultListener = new ISearchResultListener() {
		// Errors collected per search key; starting creates the list and finished removes it.
		private Map<String, List<Exception>> exceptions = Collections.synchronizedMap(new HashMap<String, List<Exception>>());
		// Number of groups in the current run; handleSearchException reports only once this many
		// errors have been stored for a key.
		private int activeProvidersCount = 0;
		// Stays true until any resultsReceived call of the run, and finished uses it to count
		// empty searches.
		private boolean searchIsEmpty;
		private String currentKey;
		private String currentQuery;
		private String currentPageKey;

		public void starting(String key, List<String> groups) {
			// With three groups, error messages appear only when the third provider error for the
			// key arrives.
			activeProvidersCount = groups.size();
			currentKey = key;
			currentQuery = null;
			currentPageKey = null;
			searchIsEmpty = true;
			List<Exception> list = Collections.synchronizedList(new ArrayList<Exception>());
			// Replaces any list left under the same key, so errors from an earlier run with that
			// key are not counted.
			exceptions.put(key, list);
		}

		// Builds one map per result under the name given by SEARCHTYPE and hands the whole
		// response to the page cache for PAGE_KEY. Synchronized so two callbacks do not interleave
		// their writes to currentQuery and currentPageKey.
		public synchronized void resultsReceived(Map<String, String> settings, SearchResults searchResults) {
			final Map<String, Object> map = new LinkedHashMap<>();

			lastQueryType = QUERY_TYPE_BASIC;
			String searchType = settings.get("SEARCHTYPE");
			if (searchResults == null) {
				// A null result set is treated as empty, so the page still gets a response for
				// this search type.
				searchResults = new SearchResults(new ArrayList<SearchResult>(0), 0);
			}
			// Cleared before the key check, so even a callback for an old key marks the run as not
			// empty.
			searchIsEmpty = false;

			String key = settings.get("SEARCHKEY");
			// Read before the key check, so a callback for an old key still changes
			// currentPageKey.
			currentPageKey = settings.get("PAGE_KEY");
			// Results for an earlier search key are dropped here, so a slow provider from a
			// previous query cannot overwrite the current page.
			if (StringHelper.isEmpty(key) || !key.equals(currentKey)) return;

			currentQuery = settings.get("QUERY");
			List<String> idList = new ArrayList<>();
			List<Map<?, ?>> resultMaps = new ArrayList<>();
			for (SearchResult result : searchResults) {
				if ("music".equals(searchType)) {
					// When OpenMyPageListener holds nothing for the id, the provider's own object
					// is kept.
					SearchResult sr = OpenMyPageListener.getSearchResult(result.getId());
					if (sr != null) {
						result = sr; // Берём не просто полученный от сервиса, а в формате плейлиста
					}
				}
				// The status is refreshed before toMap, so the map carries the current download
				// state.
				DownloadManager.instance().updateSearchResultStatus(result);
				// Copied into a new HashMap so keys can be added or overwritten below without
				// writing into the map toMap returned.
				Map<String, Object> resultMap = new HashMap<>(result.toMap());

				// Перевод заголовков
				Map<String, String> items;
				if (result instanceof ZonaEntitySearchResult) {
					// The title becomes a JSON object of localized names when any exist; otherwise
					// the title from toMap stays.
					items = Utils.getInternationalizedTitle((ZonaEntitySearchResult) result, false);
					if (!items.isEmpty()) {
						resultMap.put(TITLE, JSON.toString(items));
					}
					// Rating and quality are rewritten as display strings from the raw values.
					resultMap.put("rating", Utils.formatRating(ru.normevel.core.utils.Utils.getString(resultMap, "rating")));
					resultMap.put("quality", String.valueOf(((ZonaEntitySearchResult) result).getQuality()));
				} else if (result instanceof TVSearchResult) {
					// TV results get their program list added to the map.
					TopListener.addProgramList(result, resultMap);
				} else if (result instanceof BroadcastSearchResult) {
					TopListener.addDateTimeToBroadcastMap((BroadcastSearchResult) result, resultMap);
					// Broadcast titles fall back to the plain name when no localized names exist,
					// unlike entity results, which keep the toMap title.
					items = Utils.getInternationalizedTitle(result.getNameMap(), result.getName());
					if (!items.isEmpty()) {
						resultMap.put(TITLE, JSON.toString(items));
					} else {
						resultMap.put(TITLE, result.getName());
					}
				}

				if (result.isHidden()) {
					// Hidden results get " added" appended to the status string; for example, a
					// status of "done" becomes "done added".
					resultMap.put("status", resultMap.get("status") + " added");
				}
				resultMaps.add(resultMap);
				// Cached by id after enrichment, so a later click finds the same object.
				addSearchResult(result); // После обогащения сохраняем в кеше для обработки клика
				// Only music results feed the id list, and that list is passed on only when the
				// search type is music.
				if (result.isMusic()) {
					idList.add(result.getId());
				}
			}
			if ("music".equals(searchType)) {
				// Set only for a music search, so other searches leave the previous music id list
				// in place.
				SearchPageStrategy.INSTANCE.setIdList(idList);
			}

			// map is created fresh in each call, so this lookup always yields null and a new list
			// is made; each response carries only this call's results.
			List<Map<?, ?>> list = (List<Map<?, ?>>) map.get(searchType);
			if (list == null) {
				list = new ArrayList<>();
				map.put(searchType, list);
			}
			list.addAll(resultMaps);

			// Response shape: the query, the key, and a response map from search type to its list
			// of result maps.
			final Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("query", currentQuery);
			resultMap.put("key", currentKey);
			resultMap.put("response", map);

			StatsManager.statIncrement("SEARCH_SUCCESS");
			BrowserFunctionInvoker.setSearchCache(QUERY_TYPE_BASIC, resultMap, currentPageKey);
		}

		// Errors are grouped under their own SEARCHKEY, not currentKey, but the threshold passed
		// on is the current run's group count.
		public void errorOccurred(Map<String, String> map, Exception ex) {
			String key = map.get("SEARCHKEY");
			List<Exception> list = exceptions.get(key);
			// Creates a list if starting never ran for this key or finished has already removed
			// it.
			if (list == null) {
				list = Collections.synchronizedList(new ArrayList<Exception>());
				exceptions.put(key, list);
			}
			handleSearchException(ex, list, activeProvidersCount);
		}

		// Stores errors until count of them exist, then shows the messages and stops the page's
		// searching state.
		private void handleSearchException(Exception ex, List<Exception> list, int count) {
			String connectionLost = MessageText.getString("Common.error.InternetConnectionLost");
			String authorizationRequired = MessageText.getString("Common.error.AuthorizationRequired");

			synchronized (list) {
				// Errors past the count are not stored, so the list never grows beyond the group
				// count.
				if (list.size() < count) {
					list.add(ex);
				}
				// With count 2, the first error is only stored and the second reaches the
				// threshold and triggers the messages.
				if (list.size() >= count) {
					boolean allIsUnknownOrUnreachable = true;
					for (Exception e : list) {
						// String.valueOf turns a null message into the text "null", so an error
						// without a message counts as unreachable only if it is an
						// UnknownHostException.
						if (!(e instanceof UnknownHostException) && !String.valueOf(e.getMessage()).contains("Network is unreachable")) {
							allIsUnknownOrUnreachable = false;
							break;
						}
					}
					// Only when every stored error is a lost connection is a single message shown;
					// otherwise each error shows its own message.
					if (allIsUnknownOrUnreachable) {
						BrowserFunctionInvoker.showError(connectionLost);
					} else {
						for (Exception e : list) {
							String message;
							// Checked first, so the authorization message wins even for a
							// ZonaSearchException.
							if (String.valueOf(e.getMessage()).contains("remixsid is undefined")) {
								message = authorizationRequired;
							} else if (e instanceof ZonaSearchException) {
								message = MessageText.getString("Common.error.ZonaSearch");
								LOGGER.error(e.toString());
							} else {
								message = MessageText.getString("Common.error") + " " + e.getMessage();
							}
							BrowserFunctionInvoker.showError(message);
						}
					}
					// Runs at the threshold whichever message branch was taken.
					BrowserFunctionInvoker.stopSearching();
				}
			}
		}
		
		public void finished(String key) {
			// An empty search is counted only for the current key and only when no results
			// callback arrived during the run.
			if (key.equals(currentKey) && searchIsEmpty) {
				StatsManager.statIncrement("SEARCH_EMPTY");
			}
			List<Exception> list = exceptions.remove(key);
			if (list != null) {
				list.clear();
			}
		}
	};

	private final static boolean USE_CACHE_FOR_MOVIE_PAGE = true;
	public static final String DEFAULT_LISTENER_ID = "search";

	static {
		// Runs once when the class loads, before any listener instance exists.
		TopProviderHelper.setImageCaching(true);
	}

	public SearchListener() {
		super(DEFAULT_LISTENER_ID);

		// Each constructed listener registers its own adapter, so the top updater stops when the
		// core stops.
		AzureusCoreImpl.getSingleton().addLifecycleListener(new AzureusCoreLifecycleAdapter() {
			@Override
			public void stopping(AzureusCore core) {
				TopProviderHelper.stopTopUpdater();
			}
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(BrowserMessage message) {
		String operationId = message.getOperationId();
		Map<String, Object> map = message.getDecodedMap();
		Object keyObj = map.get("key");
		// The key may be any object and is turned into a string, while pageKey must already be a
		// string or the cast fails.
		String key = keyObj != null ? keyObj.toString() : null;
		String pageKey = (String) map.get("pageKey");
		if ("search".equals(operationId)) {
			System.out.println("SEARCH " + map);
			String query = (String) map.get("query");
			String group = (String) map.get("group");
			String field = (String) map.get("field");
			try {
				// A failure to clear the current playlist is only printed, and the search goes on.
				ZonaBrowser.getInstance().setCurrentPlaylist("");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty group or "all" searches every group in SEARCH_GROUPS; otherwise the group
			// is space-separated, so "video music" gives two groups.
			Set<String> groups = StringHelper.isEmpty(group) || "all".equals(group) ? SearchProviderHelper.SEARCH_GROUPS.keySet()
					: new HashSet<>(Arrays.asList(group.split(" ")));
			if ("query".equals(field)) {
				// Only a "query" field search clears the click cache; the "my" and "playlist"
				// fields leave it as is.
				SEARCH_RESULTS.clear();

				String tagList = (String) map.get("tags");
				Set<String> tags = null;
				if (!StringHelper.isEmpty(tagList)) {
					// Tags are space-separated and stay null when none are given.
					tags = new HashSet<>(Arrays.asList(tagList.split(" ")));
				}

				// The builder receives the negation of the family-filter setting.
				QueryBuilder builder = new QueryBuilder(!COConfigurationManager.getBooleanParameter("family-filter"));
				builder.query(query);
				SearchProviderHelper.doSearch(builder.build(), groups, tags, key, pageKey, searchResultListener,
						VkontakteLoginProvider.PARAMS);
			} else if ("my".equals(field)) {
				OpenMyPageListener.handleMessage(group, key, pageKey, getContext());
			} else if ("playlist".equals(field)) {
				PlaylistListener.openPlaylist(key, query, group);
			}
		} else if ("openPersonPage".equals(operationId)) {
			String itemId = (String) map.get(ITEM_ID);
			String title = (String) map.get(TITLE);
			// The first character of itemid is dropped to get the person id, so an itemid of
			// "x123" gives "123".
			String personId = itemId.substring(1);
			QueryBuilder builder = new QueryBuilder(!COConfigurationManager.getBooleanParameter("family-filter"));
			builder.query(title).personId(personId);
			// A person search always covers exactly the video and music groups, with no tags.
			SearchProviderHelper.doSearch(builder.build(), new HashSet<>(Arrays.asList("video", "music")), null, key,
					pageKey, searchResultListener, VkontakteLoginProvider.PARAMS);
		} else if ("openMyMovie".equals(operationId)) {
			OpenMyPageListener.handleMessage("movie", key, pageKey, getContext());
		} else if ("openMyEpisode".equals(operationId)) {
			OpenMyPageListener.handleMessage("episode", key, pageKey, getContext());
		} else if ("openHistoryPage".equals(operationId)) {
			OpenMyPageListener.handleMessage((String) map.get("type"), key, pageKey, getContext());
		} else if ("openFavoritePage".equals(operationId)) {
			OpenMyPageListener.openFavorites((String) map.get("type"), pageKey);
		} else if ("openFollowPage".equals(operationId)) {
			OpenMyPageListener.openFollowed((String) map.get("type"), pageKey);
		} else if ("openNotificationPage".equals(operationId)) {
			BrowserFunctionInvoker.openNotificationPage(NotificationManager.instance().toJSON(), pageKey);
		} else if ("getSearchGroups".equals(operationId)) {
			BrowserFunctionInvoker.setSearchGroups(SearchProviderHelper.SEARCH_GROUPS_WD);
		} else if ("removeItem".equals(operationId)) {
			String group = (String) map.get("group");
			String type = (String) map.get("type");
			// An id unknown to OpenMyPageListener makes this operation do nothing.
			SearchResult r = OpenMyPageListener.getSearchResult((String) map.get("itemId"));
			if (r != null) {
				if ("favorite".equals(group)) {
					OpenMyPageListener.removeFavorite(r, true);
				} else if ("follow".equals(group)) {
					OpenMyPageListener.removeFollow(r, true);
				} else if ("history".equals(group)) {
					OpenMyPageListener.removeWatched(r);
				}
				// The page removes the item from the list named by the type and group whichever
				// group matched, or none.
				BrowserFunctionInvoker.removeSearchHistoryItem(Arrays.asList(r.getId()), type, group);
			}
		} else if ("clearHistory".equals(operationId)) {
			String type = (String) map.get("type");
			List<String> ids;
			// A null type clears all history; otherwise only history of that type is cleared.
			if (type == null) {
				ids = OpenMyPageListener.clearHistory();
			} else {
				ids = new LinkedList<>();
				ids.addAll(OpenMyPageListener.clearHistory(type));
			}
			List<String> removedIds = new ArrayList<>();
			// The page is told only when at least one id was removed.
			if (ids != null && !ids.isEmpty()) {
				removedIds.addAll(ids);
				BrowserFunctionInvoker.removeSearchHistoryItem(removedIds, type, "history");
			}
		} else if (OPEN_MOVIE_PAGE.equals(operationId) || "openEpisodePage".equals(operationId)) {
			final String itemId = (String) map.get("itemid");
			try {
				// Предварительное открытие страницы с превью до загрузки данных
				final HashMap<String, Object> moviePageMap = new HashMap<>();
				// A preview page opens at once, before any entity data is fetched.
				moviePageMap.put("preview", ZonaEntitySearchResultParser.makePreviewUrl(itemId, true));
				moviePageMap.put("itemId", itemId);
				BrowserFunctionInvoker.openMovieOrEpisodePage(operationId, moviePageMap, pageKey);
				// A result already known to ZonaBrowser skips the first fetch; zesr then stays
				// null and the fetch with a receiver below runs.
				SearchResult searchResult = ZonaBrowser.getInstance().getSearchResult(itemId);
				ZonaEntitySearchResult zesr = null;
				if (searchResult == null) {
					// Fetch without a receiver; a non-null entity counts as cached, is shown at
					// once, and is also added to TopListener's cache.
					zesr = ZonaSearchProvider.getEntity(itemId, false, true, true, null);
					if (zesr != null) {
						TopListener.addSearchResult(zesr);
					}
				}
				final Map<String, String> captionMap = new HashMap<>();
				boolean cachedResponse = true;
				if (zesr == null) {
					cachedResponse = false;
					// On this path cachedResponse is false, so showAdditionalInfo below only fills
					// r; the receiver instead pushes the page fields itself when its data arrives.
					zesr = ZonaSearchProvider.getEntity(itemId, false, true, true, new IDataReceiver<ZonaEntitySearchResult>() {
						public void onReceive(ZonaEntitySearchResult object) {
							Map<String, Object> pageMap = new HashMap<>();
							try {
								// The receiver fills its own fresh map and sends it, independent
								// of r.
								showAdditionalInfo(operationId, pageKey, captionMap, object, pageMap, true);
							} catch (ZonaSearchException ex) {
								ex.printStackTrace();
								BrowserFunctionInvoker.showError(MessageText.getString("Common.error.ZonaSearch"));
							}
						}
					});
				}

				Map<String, Object> r = new HashMap<>();
				if (zesr != null) {
					DownloadManager.instance().updateSearchResultStatus(zesr);
					showAdditionalInfo(operationId, pageKey, captionMap, zesr, r, cachedResponse);
					for (ZonaTorrentSearchResult videoSR : zesr.getTorrents()) {
						Long size = videoSR.getSizeAsLong();
						// The raw byte size is replaced by a short display string; a null size
						// keeps the existing value.
						if (size != null) {
							videoSR.setSize(DisplayFormatters.formatByteCountToKiBEtcShort(size));
						}
						DownloadManager.instance().updateSearchResultStatus(videoSR);
						// Each torrent is cached by id so a click on it can be resolved later.
						addSearchResult(videoSR);
					}

					// Copied so "episodes" can be added further down without writing into the map
					// PlayListener returned.
					Map<String, Object> parameterMap = new HashMap<String, Object>(PlayListener.getDownloadTorrentParameterMap(zesr));
					Map<String, Object> mapForMoviePage = zesr.getMapForMoviePage(parameterMap);

					final List<String> languageOrder = new ArrayList<>();
					final List<String> subtitlesOrder = new ArrayList<>();
					final Map<String, String> prefLangs = (Map) SettingsListener.getPreferredLanguages();
					final int langCount = ConfigurationDefaults.getInstance().getIntParameter("Preferred language options count");
					// Language slots run from 1 to langCount; each slot whose prefer-language-N is
					// "true" adds its voice and subtitles codes when they are set.
					for (int i = 1; i <= langCount; i++) {
						String preferred = prefLangs.get("prefer-language-" + i);
						if (!StringHelper.isEmpty(preferred) && "true".equals(preferred)) {
							String voice = prefLangs.get("voice-" + i);
							if (!StringHelper.isEmpty(voice)) {
								languageOrder.add(voice);
							}
							String subtitles = prefLangs.get("subtitles-" + i);
							if (!StringHelper.isEmpty(subtitles)) {
								subtitlesOrder.add(subtitles);
							}
						}
					}

					// Locale languages not already in the voice list are appended to both lists
					// after the preferred ones; the check looks only at the voice list.
					for (Locale locale : LocaleProvider.getLocales()) {
						String code = locale.getLanguage();
						if (!languageOrder.contains(code)) {
							languageOrder.add(code);
							subtitlesOrder.add(code);
						}
					}
					// Reversed so the most preferred code has the highest index, which the
					// comparators below rely on.
					Collections.reverse(languageOrder);
					Collections.reverse(subtitlesOrder);

					/**
					 * Сортировка языков по добавленным в настройках приоритетам
					 */
					List<Map<String, Object>> listOfMovies = (List<Map<String, Object>>) mapForMoviePage.get("items");
					for (Map<String, Object> json : listOfMovies) {
						// Formats are reduced to the playable extensions, keeping their original
						// order and dropping duplicates.
						Set<Object> newExtensions = new LinkedHashSet<>((List<?>) json.get("format"));
						newExtensions.retainAll(PlayableExtensions.allowedExtensions);
						json.put("format", new ArrayList<>(newExtensions));
						String languages = (String) json.get("languages");
						String subtitles = (String) json.get("subtitles");
						if (!StringHelper.isEmpty(languages)) {
							List<String> arr = new ArrayList<>(Arrays.asList(languages.split(" ")));
							// Sorts by descending index in the reversed order. With preferences ru
							// then en, languageOrder is [en, ru], so "de en ru" sorts to "ru en
							// de": de has index -1 and goes last.
							Collections.sort(arr, new Comparator<String>() {
								public int compare(String o1, String o2) {
									int value1 = languageOrder.indexOf(o1);
									int value2 = languageOrder.indexOf(o2);
									return value2 - value1;
								}
							});
							json.put("languages", ru.normevel.core.utils.Utils.collectionToString(arr, " "));
						}
						if (!StringHelper.isEmpty(subtitles)) {
							List<String> arr = new ArrayList<>(Arrays.asList(subtitles.split(" ")));
							Collections.sort(arr, new Comparator<String>() {
								public int compare(String o1, String o2) {
									int value1 = subtitlesOrder.indexOf(o1);
									int value2 = subtitlesOrder.indexOf(o2);
									return value2 - value1;
								}
							});
							json.put("subtitles", ru.normevel.core.utils.Utils.collectionToString(arr, " "));
						}
					}

					r.put("items", listOfMovies);
					r.put("torrentToPlay", mapForMoviePage.get("torrentToPlay"));
					List<?> relations = zesr.getRelations();
					if (relations != null) {
						// originalPos records the index of the first relation with rel -1, or
						// stays -1; originalPosSet turns true on any rel of 1 or -1 and decides
						// whether the current item joins the list.
						int originalPos = -1;
						boolean originalPosSet = false;
						int pos = 0;
						List<Map<String, Object>> relationList = new ArrayList<>();
						for (Object o : relations) {
							pos++;
							Map<String, ?> relation = (Map<String, ?>) o;
							Map<String, Object> relatedItem = new HashMap<>();
							// Related item ids are built as "e" followed by the numeric id.
							relatedItem.put("itemId", "e" + ru.normevel.core.utils.Utils.getLong(relation, "id"));
							relatedItem.put("preview", ru.normevel.core.utils.Utils.getString(relation, "preview"));

							int rel = ru.normevel.core.utils.Utils.getInt(relation, "rel");
							if (rel == 1 || rel == -1) {
								originalPosSet = true;
								if (rel == -1 && originalPos == -1) {
									// pos was already incremented, so pos - 1 is this relation's
									// index. Relations with rel [2, -1, 1] give originalPos 1, and
									// the current item is inserted ahead of the second one.
									originalPos = pos - 1;
								}
							}
							// The sign of rel only marks the position, so the page gets its
							// absolute value.
							relatedItem.put("relatedType", Math.abs(rel));
							relatedItem.put("year", ru.normevel.core.utils.Utils.getInt(relation, "year"));
							relatedItem.put("searchType", ru.normevel.core.utils.Utils.getBool(relation, "serial") ? "episode" : "movie");

							Map<String, String> localizedNames = new HashMap<>();
							for (String name : relation.keySet()) {
								if (name.startsWith("name_") && !"name_original".equals(name)) {
									ZonaEntitySearchResultParser.addInternationalizedString(localizedNames, name,
											ru.normevel.core.utils.Utils.getString(relation, name));
								}
							}

							// The fallback title is name_original, then name_rus, then the empty
							// string, resolved by getRelName.
							relatedItem.put("title", JSON.toString(Utils.getInternationalizedTitle(localizedNames,
									getRelName(relation, "name_original", getRelName(relation, "name_rus", "")))));
							relationList.add(relatedItem);
						}

						if (originalPosSet) {
							// Текущий элемент добавляется в список связанных
							Map<String, Object> currentItem = new HashMap<>();
							currentItem.put("itemId", zesr.getId());
							currentItem.put("preview", zesr.getImageUrl());
							currentItem.put("relatedType", 1);
							currentItem.put("year", zesr.getYear());
							currentItem.put("searchType", zesr.getSearchType());

							if (!captionMap.isEmpty()) {
								currentItem.put(TITLE, JSON.toString(captionMap));
							} else {
								Map<String, String> items = Utils.getInternationalizedTitle(zesr, false);
								if (!items.isEmpty()) {
									currentItem.put(TITLE, JSON.toString(items));
								}
							}

							// When only rel 1 relations exist, the current item is appended at the
							// end.
							if (originalPos == -1) {
								relationList.add(currentItem);
							} else {
								relationList.add(originalPos, currentItem);
							}
						}

						r.put("relatedItems", relationList);
					}

					if (zesr.isSerial()) {
						// The episode comes from the player's current episode, else the entity's
						// first episode, else "S01E01".
						String episodeId = ZonaBrowser.getInstance().getVideoPlayer().getCurrentEpisode(zesr.getId());
						if (StringHelper.isEmpty(episodeId)) {
							episodeId = EpisodeUtils.getFirstEpisode(zesr.getEpisodes());
							if (StringHelper.isEmpty(episodeId)) {
								episodeId = "S01E01";
							}
						}

						// A null parse result leaves lastSeason and lastEpisode unset at this
						// point.
						PairValue<Integer, Integer> pair = EpisodeInfo.parseEpisodeNum(episodeId);
						if (pair != null) {
							r.put("lastSeason", String.valueOf(pair.getFirstValue()));
							r.put("lastEpisode", String.valueOf(pair.getSecondValue()));
						}

						parameterMap.put("episodes", episodeId);
						ZonaTorrentSearchResult ts = zesr.getBestTorrentForEpisode(parameterMap);
						// If the best torrent for the episode does not contain it, the season and
						// episode shown switch to that torrent's first episode.
						if (ts != null && !ts.getEpisodes().contains(episodeId)) {
							pair = EpisodeInfo.parseEpisodeNum(EpisodeUtils.getFirstEpisode(ts.getEpisodes()));
							if (pair != null) {
								r.put("lastSeason", String.valueOf(pair.getFirstValue()));
								r.put("lastEpisode", String.valueOf(pair.getSecondValue()));
							}
						}

						// For serials this replaces the movie-level torrentToPlay, and is null
						// when no torrent matched.
						r.put("torrentToPlay", ts != null ? ts.getMapForMoviePage() : null);

					}
					String method = OPEN_MOVIE_PAGE.equals(operationId) ? "setMoviePageFields" : "setEpisodePageFields";
					BrowserFunctionInvoker.setMovieOrEpisodePageFields(method, r, pageKey);
				} else {
					// When the message carries a title, the page shows not-found for it; otherwise
					// the error names the known result with its year, or only the id.
					String title = (String) map.get(TITLE);
					if (!StringHelper.isEmpty(title)) {
						BrowserFunctionInvoker.entityPageNotFound(title);
					} else {
						String error;
						if (searchResult instanceof ZonaEntitySearchResult) {
							ZonaEntitySearchResult s = (ZonaEntitySearchResult) searchResult;
							Integer year = s.getYear();
							// A null year becomes an empty string in the message.
							error = MessageText.getString("film.not_found", new String[] { s.getName(),
									String.valueOf(year == null ? "" : year) });
						} else {
							error = MessageText.getString("film.not_found2", new String[] { itemId });
						}
						BrowserFunctionInvoker.showError(error);
						LOGGER.error("Сервер вернул пустую entity по ID=" + itemId);
					}
				}
			} catch (Exception e) {
				// Lost connection and search errors show a message; every other exception is only
				// logged.
				if (e instanceof UnknownHostException
						|| (e.getMessage() != null && e.getMessage().contains("Network is unreachable"))) {
					BrowserFunctionInvoker.showError(MessageText.getString("Common.error.InternetConnectionLost"));
				} else if (e instanceof ZonaSearchException) {
					BrowserFunctionInvoker.showError(MessageText.getString("Common.error.ZonaSearch"));
				}
				LOGGER.error("", e);
			}
		} else if ("openBroadcastEntityPage".equals(operationId)) {
			String itemId = (String) map.get("itemid");
			String type = (String) map.get("type");

			// Looks first in ZonaBrowser's results, then in the sport or TV top for the given
			// type; any other type leaves bsr null.
			BaseBroadcastSearchResult bsr = (BaseBroadcastSearchResult) ZonaBrowser.getInstance().getSearchResult(itemId);
			if (bsr == null) {
				Map<String, SearchResult> presults = null;
				try {
					if ("sport".equals(type)) {
						presults = TopListener.getBroadcastTop(EntityType.BROADCAST);
					} else if ("tv".equals(type)) {
						presults = TopListener.getBroadcastTop(EntityType.TV);
					}
					if (presults != null) {
						bsr = (BaseBroadcastSearchResult) presults.get(itemId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Shows the not-available error and stops when neither source had the item.
			if (bsr == null) {
				BrowserFunctionInvoker.showError(MessageText.getString("Common.error.BroadcastingNotAvailable"));
				return;
			}

			try {
				Map<String, Object> json = bsr.getMapForBroadcastPage();
				Map<String, String> nameMap = null;
				if (bsr instanceof BroadcastSearchResult) {
					nameMap = Utils.getInternationalizedTitle(bsr.getNameMap(), ((BroadcastSearchResult) bsr).getNameWithOutcome());
					List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("bitems");
					// Items are sorted by bitrate from highest to lowest, then alphabetically by
					// the localized name of each item's first language code.
					Collections.sort(items, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> o1, Map<String, Object> o2) {
							long i1 = ru.normevel.core.utils.Utils.getLong(o1, "bitrate");
							long i2 = ru.normevel.core.utils.Utils.getLong(o2, "bitrate");
							if (i1 != i2) {
								// The long difference is narrowed to int for the comparator
								// result.
								return (int) (i2 - i1);
							}
							final String[] langs1 = ru.normevel.core.utils.Utils.getString(o1, "languages").split(" ");
							final String[] langs2 = ru.normevel.core.utils.Utils.getString(o2, "languages").split(" ");
							// The language name table is fetched again on every comparison with
							// equal bitrate.
							final Map<String, String> languageNames = ISO639.getLanguageNames("", MessageText.getCurrentLocale());
							String lang1 = ru.normevel.core.utils.Utils.getString(languageNames, langs1[0]);
							String lang2 = ru.normevel.core.utils.Utils.getString(languageNames, langs2[0]);
							return lang1.compareTo(lang2);
						}
					});

					for (Map<String, Object> item : items) {
						// The item now playing gets " playing" appended to its status.
						if (((String) item.get("id")).equals(DownloadManager.instance().getCurrentDownloadPlaying())) {
							item.put("status", (String) item.get("status") + " playing");
						}
						Long bitrate = (Long) item.get("bitrate");
						if (bitrate != null) {
							// bitrate / 8 turns bits into bytes for the formatter, so a bitrate of
							// 8000 passes 1000.
							item.put("bitrateStr", DisplayFormatters.formatByteCountToBitsPerSec(bitrate / 8, 1));
						}
					}

					TopListener.addDateTimeToBroadcastMap((BroadcastSearchResult) bsr, json);
				} else if (bsr instanceof TVSearchResult) {
					nameMap = Utils.getInternationalizedTitle(bsr.getNameMap(), bsr.getName());
				}

				// The caption is set only when localized names exist.
				if (!nameMap.isEmpty()) {
					json.put("caption", JSON.toString(nameMap));
				}

				Map<String, Object> parameterMap = new HashMap<>();
				parameterMap.put("lang", SettingsListener.getPreferredLanguagesList());
				// The link to play is picked with the preferred language list as its parameter.
				json.put("itemToPlay", bsr.getBestBroadcastLink(parameterMap));
				BrowserFunctionInvoker.openBroadcastEntityPage(json, pageKey, type);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ("openGamesPage".equals(operationId)) {
			openGamesPage(map);
		} else if ("openMusicPage".equals(operationId)) {
			initMusic(pageKey, new VkontakteRunnable() {
				private int execCount = 0;
				public void run() {
					// execCount persists across calls of this same object, so from the fourth run
					// on it logs out instead of opening a page.
					execCount++;
					if (execCount > 3) {
						SettingsListener.vkLogout();
					} else if (VkontakteLoginProvider.isAuthorized()) {
						String type = ru.normevel.core.utils.Utils.getString(map, QUERY_TYPE_TOP);
						String id = (String) map.get("id");
						String title = (String) map.get("title");
						Boolean openNew = ru.normevel.core.utils.Utils.getBool(map, "new");
						String lastAlbum = null;
						// The saved album is used only when the message names neither a top type
						// nor an id.
						if (StringHelper.isEmpty(type) && StringHelper.isEmpty(id)) {
							lastAlbum = COConfigurationManager.getStringParameter("Last music album id");
						}
						if (!StringHelper.isEmpty(lastAlbum)) {
							try {
								// The saved value is normally a JSON map written by openMusicTop
								// or openAlbumPage; an entry with top "my" reopens that album, any
								// other entry reopens that top.
								Map<?, ?> top = (Map<?, ?>) JSON.parse(lastAlbum);
								if ("my".equals(ru.normevel.core.utils.Utils.getString(top, QUERY_TYPE_TOP))) {
									String albumId = ru.normevel.core.utils.Utils.getString(top, "id");
									if (!openAlbumPage(albumId, null, false, pageKey)) { // Попали на страницу альбума, которого больше нет среди аудиозаписей пользователя
										// The key "null" matches an album whose id is null, since
										// addAlbum keys by String.valueOf.
										openAlbumPage("null", null, false, pageKey); // Открываем мои аудиозаписи
									}
								} else {
									openMusicTop(pageKey, top);
								}
							} catch (Exception e) { // Если ошибка парсинга JSON
								// A saved plain "top" string opens the top with the parameters of
								// the incoming message.
								if (lastAlbum.equals(QUERY_TYPE_TOP)) {
									openMusicTop(pageKey, map);
								} else { // Пробуем использовать lastAlbum как id aльбома
									if (!openAlbumPage(lastAlbum, null, false, pageKey)) { // Попали на страницу альбума, которого больше нет среди аудиозаписей пользователя
										openAlbumPage("null", null, false, pageKey); // Открываем мои аудиозаписи
									}
								}
							}
						} else if (!StringHelper.isEmpty(id)) {
							// An explicit id opens that album, or an empty page titled with title
							// when openNew is true and the album is unknown.
							openAlbumPage(id, title, openNew, pageKey);
						} else if (!StringHelper.isEmpty(type)) {
							openMusicTop(pageKey, map);
						} else { // Последний запрос без каких-либо параметров
							openAlbumPage("null", null, false, pageKey); // Открываем мои аудиозаписи
						}
					} else {
						// Without authorization an empty music page is opened.
						BrowserFunctionInvoker.openMusicPage("{}", pageKey);
					}
				}
			});
		} else if ("openIphonePage".equals(operationId)) {
			try {
				BrowserFunctionInvoker.openIphonePage(JSON.toString(ResourceListener.getLeadersMap()), pageKey);
				// Set only after the page opened; an IOException from getLeadersMap skips both
				// steps.
				COConfigurationManager.setParameter("promo.hint.last", Long.MAX_VALUE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ("suggest".equals(operationId)) {
			// Suggestions run only when the provider is enabled and the UI locale is Russian; a
			// null result sends nothing.
			if (ZonaSearchProvider.getInstance().isEnabled() && MessageText.LOCALE_RUSSIAN.equals(MessageText.getCurrentLocale())) {
				try {
					String query = (String) map.get("q");
					List<Map<String, String>> result = ZonaSearchProvider.quickSearch(query);
					if (result != null) {
						BrowserFunctionInvoker.setSuggestItems(query, result);
					}
				} catch (IOException ex) {
					System.err.println(ex);
				}
			}
		}
	}

	public static Thread initMusic(final String pageKey, final VkontakteRunnable runnable) {
		return executeVkontakteRunnable(pageKey, new VkontakteRunnable() {
			@Override
			public void run() throws IOException {
				// Albums load before the playlists are sent and the runnable runs, so the caches
				// are filled first; an IOException here skips both.
				List<Album> albums = SearchListener.loadAudios();
				BrowserFunctionInvoker.setMusicPlaylists(JSON.toString(albums));
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

	public static Thread executeVkontakteRunnable(final String pageKey, final VkontakteRunnable runnable) {
		// The thread is already started when returned. A VkontakteSearchException other than the
		// rate-limit message logs out and hands the same runnable to vkLogin; other IOExceptions
		// are only printed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (IOException e) {
					e.printStackTrace();
					if (e instanceof VkontakteSearchException && !e.getMessage().contains("Too many requests per second")) {
						VkontakteLoginProvider.logout();
						try {
							SettingsListener.vkLogin(PageListener.getCurrentPage(), pageKey, runnable);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}, "vk-runnable");
		thread.start();
		return thread;
	}

	private void openMusicTop(String pageKey, Map<?, ?> map) {
		Map<String, Object> topPageMap = new LinkedHashMap<>();
		topPageMap.put("pageKey", pageKey);
		topPageMap.put("type", "music");
		topPageMap.put("step", 0);
		// topType defaults to "popular" when the map has no top entry.
		topPageMap.put("topType", ru.normevel.core.utils.Utils.getString(map, QUERY_TYPE_TOP, "popular"));
		topPageMap.put("onlyEng", map.get("onlyEng"));
		topPageMap.put("friendId", map.get("friendId"));
		topPageMap.put("genreId", map.get("genreId"));
		// The incoming map itself is saved, so the next parameterless music open replays this top.
		COConfigurationManager.setParameter("Last music album id", JSON.toString(map));
		BrowserMessage message = new BrowserMessage("top", "open", topPageMap);
		// Dispatched as a "top"/"open" message through ZonaBrowser's context rather than answered
		// here.
		ZonaBrowser.getInstance().getContext().getDispatcher().dispatch(message);
	}

	/**
	 * @return false, если альбом не найден и заголовок не задан
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean openAlbumPage(String id, String title, Boolean openNew, String pageKey) {
		List<Map<?, ?>> resultMaps = new ArrayList<>();
		String albumTitle = null;
		Album album = getAlbum(id);
		// Without an album, only openNew true lets the given title through, which opens an empty
		// titled page.
		if (album == null && openNew != null && openNew) {
			albumTitle = title;
		}
		if (album != null) {
			List<String> resultIds = new ArrayList<>();
			Set<String> names = new HashSet<>();
			// Seeded with names already resolved elsewhere, so new track names are chosen against
			// them.
			names.addAll(OpenMyPageListener.getResolvedFilenames());
			for (SearchResult result : album) {
				DownloadManager.instance().updateSearchResultStatus(result);
				String albumName = album.getAlbumName();
				File file = PlayListener.getDownloadDir("music", true);
				if (!StringHelper.isEmpty(albumName)) {
					file = new File(file, TransliterateHelper.transliterate(albumName));
					// mkdir runs for each track; after the first call the folder already exists.
					file.mkdir();
				}
				String fileName = DownloadFileManager.createAudioFileName(result, names);
				// Added so that later tracks in the loop see this name when createAudioFileName
				// picks theirs.
				names.add(fileName);
				result.setDoneFile(new File(file, fileName));

				Map map = result.toMap();
				// Album tracks always get " added" appended to their status.
				map.put("status", (String) map.get("status") + " added");
				resultMaps.add(map);
				resultIds.add(result.getId());
			}
			// The player's music id list becomes this album's track order.
			SearchPageStrategy.INSTANCE.setIdList(resultIds);
			albumTitle = album.getAlbumName();
		}
		if (album == null && StringHelper.isEmpty(albumTitle)) {
			return false;
		}

		BrowserFunctionInvoker.openMusicPage(JSON.toString(resultMaps), pageKey, VkontakteLoginProvider.isAuthorized(), id, albumTitle,
				openNew.booleanValue());
		Map<String, String> map = new HashMap<>();
		map.put(QUERY_TYPE_TOP, "my");
		map.put("id", id);
		// Saves {top: "my", id} so the next parameterless music open reopens this album.
		COConfigurationManager.setParameter("Last music album id", JSON.toString(map));
		return true;
	}

	private void showAdditionalInfo(String operationId, String pageKey, Map<String, String> captionMap, ZonaEntitySearchResult zesr,
			Map<String, Object> result, boolean cached) throws ZonaSearchException {
		Map<String, Object> parameterMap = new HashMap<String, Object>(PlayListener.getDownloadTorrentParameterMap(zesr));
		// Passed as the string "true", not a boolean.
		parameterMap.put("previewMap", String.valueOf(true));
		result.putAll(zesr.getMapForMoviePage(parameterMap));
		// A caption already received takes priority over titles built from the entity.
		if (!captionMap.isEmpty()) {
			result.put("caption", JSON.toString(captionMap));
		} else {
			Map<String, String> items = Utils.getInternationalizedTitle(zesr, false);
			if (!items.isEmpty()) {
				result.put("caption", JSON.toString(items));
			}
		}

		Map<String, String> description = Utils.getInternationalizedDescription(zesr);
		if (!description.isEmpty()) {
			result.put("description", JSON.toString(description));
		}

		// Actor and director lists are replaced by localized person maps only when present.
		List<Map<?, ?>> actors = (List<Map<?, ?>>) result.get("actors");
		List<Map<String, String>> actorsI = new ArrayList<Map<String, String>>();
		if (actors != null) {
			for (Map<?, ?> actor : actors) {
				actorsI.add(Utils.internationalizePerson(actor));
			}
			result.put("actors", actorsI);
		}

		List<Map<?, ?>> directors = (List<Map<?, ?>>) result.get("director");
		List<Map<String, String>> directorsI = new ArrayList<Map<String, String>>();
		if (directors != null) {
			for (Map<?, ?> director : directors) {
				directorsI.add(Utils.internationalizePerson(director));
			}
			result.put("director", directorsI);
		}

		// When cached, the fields are pushed to the page now; otherwise only result is filled and
		// the caller sends it.
		if (cached) {
			String method = OPEN_MOVIE_PAGE.equals(operationId) ? "setMoviePageFields" : "setEpisodePageFields";
			BrowserFunctionInvoker.setMovieOrEpisodePageFields(method, result, pageKey);
		}
	}

	public static SearchResult getSearchResult(String key) {
		return SEARCH_RESULTS.get(key);
	}

	/**
	 * Null is ignored, and a result with an existing id replaces the old one.
	 */
	public static void addSearchResult(SearchResult res) {
		if (res != null) {
			SEARCH_RESULTS.put(res.getId(), res);
		}
	}

	private static String lastQueryType;

	/**
	 * Shared with resultsReceived, which sets it to QUERY_TYPE_BASIC on every callback.
	 */
	public static void setLastQueryType(String lastQueryType) {
		SearchListener.lastQueryType = lastQueryType;
	}

	private File getTopFile() {
		return FileUtil.getUserFile("top.json");
	}

	public static SearchResult getAlbumResult(String key) {
		return ALBUM_RESULTS.get(key);
	}

	public static void addAlbumResult(SearchResult result, String key) {
		ALBUM_RESULTS.put(result.getId(), result);
	}

	/**
	 * Returns the removed result, or null when the id was not cached.
	 */
	public static SearchResult removeAlbumResult(String key) {
		return ALBUM_RESULTS.remove(key);
	}

	/**
	 * Loads once under the class lock. Any load failure leaves audiosInfo null and surfaces as a
	 * VkontakteIOException with the localized access message.
	 */
	public static VkontakteAudiosInfo getVkontakteAudiosInfo() throws IOException {
		if (audiosInfo == null) {
			synchronized (SearchListener.class) {
				if (audiosInfo == null) {
					try {
						loadAudios();
					} catch (IOException e) {
						audiosInfo = null;
					}
				}
			}
		}
		if (audiosInfo == null) {
			throw new VkontakteIOException(MessageText.getString("Common.error.VKAccess"));
		}
		return audiosInfo;
	}

	public static Album getAlbum(String albumId) {
		return ALBUMS.get(albumId);
	}

	public static List<Album> getAlbums() {
		// Returns a copy, so callers can iterate it while loadAudios refills the map.
		return new ArrayList<>(ALBUMS.values());
	}

	public static void addAlbum(Album album) {
		ALBUMS.put(String.valueOf(album.getAlbumId()), album);
	}

	public static void removeAlbum(Album album) {
		ALBUMS.remove(String.valueOf(album.getAlbumId()));
	}

	/**
	 * Загрузка аудиозаписей и списка альбомов с заполнением кешей
	 */
	private static List<Album> loadAudios() throws IOException {
		// The token comes from VkontakteLoginProvider; the list from addAllAlbum supplies the
		// tracks cached in ALBUM_RESULTS.
		VkontakteAudiosInfo info = VkontakteSearchProvider.loadAudios(VkontakteLoginProvider.getAccessToken());
		List<SearchResult> all = info.addAllAlbum();
		// Published before the two caches are rebuilt.
		audiosInfo = info;
		ALBUM_RESULTS.clear();
		Map<String, SearchResult> idLinks = new HashMap<>();
		for (SearchResult result : all) {
			SearchResult loaded = OpenMyPageListener.getIdLink(result.getId());
			// When OpenMyPageListener already holds this id, that instance takes this track's
			// album, replaces it in the cache, and is remembered in idLinks for the album pass.
			if (loaded != null) { // заменить ссылку
				if (loaded instanceof VkontakteAudioResult) {
					Album album = ((VkontakteAudioResult) result).getAlbum();
					((VkontakteAudioResult) loaded).setAlbum(album);
				}
				idLinks.put(result.getId(), loaded);
				result = loaded;
			}
			ALBUM_RESULTS.put(result.getId(), result);
		}

		ALBUMS.clear();
		List<Album> albums = info.getAlbums();
		for (Album album : albums) {
			List<SearchResult> results = album.getResults();
			// Album track lists are patched in place with set, so each album refers to the same
			// instances as ALBUM_RESULTS.
			for (int i = 0; i < results.size(); i++) {
				SearchResult result = results.get(i);
				SearchResult loaded = idLinks.get(result.getId());
				if (loaded != null) {
					results.set(i, loaded);
				}
			}

			addAlbum(album);
		}

		return albums;
	}

	private void openGamesPage(Map<?, ?> map) {
		String pageKey = (String) map.get("pageKey");
		String gamesJSON = "{}";
		try {
			// The list is requested with the platform GUID and the user directory path; any
			// IOException keeps "{}", so the page always opens.
			gamesJSON = GameProvider.getGameList(PlatformManagerFactory.getPlatformManager().getGUID(), FileUtil.getUserFile("").getAbsolutePath());
		} catch (IOException ignore) {
		}
		BrowserFunctionInvoker.openGamesPage(gamesJSON, pageKey);
	}

	/**
	 * Returns defaultValue for a null map, a missing key, or a value whose string is empty; for
	 * example, an empty name_original with name_rus "X" yields "X".
	 */
	private static String getRelName(Map<?, ?> map, String param, String defaultValue) {
		if (map == null) {
			return defaultValue;
		}
		Object obj = map.get(param);
		if (obj == null || obj.toString().isEmpty()) {
			return defaultValue;
		}
		return obj.toString();
	}

}
