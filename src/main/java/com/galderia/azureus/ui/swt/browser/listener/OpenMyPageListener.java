/*
 * Keeps four static lists of search results (favourites, followed, watch history, my downloads),
 * each an id-keyed map in insertion order, and writes all of them to one JSON file after every
 * change. initStatic must run first: until it sets the store, save does nothing. Adds go through
 * known, so each id is one object shared by all lists, while saveFile puts a new object in every
 * list. getType and isOfType filter what the pages open, and updateItemCounters refreshes the menu
 * counts.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.ui.html.zona.Playlist;
import com.galderia.azureus.ui.swt.browser.BrowserContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.feature.notifications.NotificationManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The "my page" store, kept in the user folder (mypage.json): favourites, followed items, the
 * watch history and my downloads (results saved for download or play). One instance stands for an
 * id in all four lists. Types are "movie", "episode", "music", "sport", "tv"; "video" means movie
 * and episode, null or "all" any.
 */
public class OpenMyPageListener {
	static final String FILE = "mypage.json";
	static final String FAVORITE = "favorite", FOLLOW = "follow", HISTORY = "history", DOWNLOADS = "downloads";

	/**
	 * Fixed order favourite, follow, history, downloads; save writes them and updateItemCounters
	 * counts them in this order.
	 */
	private static final Map<String, Map<String, SearchResult>> LISTS = new LinkedHashMap<String, Map<String, SearchResult>>();
	private static FileStore store;

	static {
		for (String l : new String[] { FAVORITE, FOLLOW, HISTORY, DOWNLOADS }) {
			LISTS.put(l, new LinkedHashMap<String, SearchResult>());
		}
	}

	/** Reads the store of the user folder. */
	@SuppressWarnings("rawtypes")
	public static synchronized void initStatic() {
		store = new FileStore(FileUtil.getUserFile(FILE));
		// Built results by id, so an entry stored in several lists is rebuilt once and those lists
		// share the object.
		Map<String, SearchResult> byId = new HashMap<String, SearchResult>();
		Object o = JSON.parse(store.load());
		for (Map.Entry<String, Map<String, SearchResult>> e : LISTS.entrySet()) {
			e.getValue().clear();
			Object items = o instanceof Map ? ((Map) o).get(e.getKey()) : null;
			if (items instanceof Object[]) {
				for (Object item : (Object[]) items) {
					String id = (String) ((Map) item).get("itemId");
					// An item whose class cannot be rebuilt gives null and is left out of that
					// list.
					SearchResult sr = byId.containsKey(id) ? byId.get(id) : Playlist.fromStoredMap((Map) item);
					if (sr != null) {
						byId.put(sr.getId(), sr);
						e.getValue().put(sr.getId(), sr);
					}
				}
			}
		}
	}

	/** Restarts the file downloads of my downloads (torrents are restored by the core). */
	public static void initMyDownloads() {
		for (SearchResult sr : list(DOWNLOADS, null)) {
			// Play-only results and those that are not direct URLs are skipped; a failure for one
			// result is printed and the others still start.
			if (!sr.isPlayOnly() && DownloadManager.isDirectUrl(sr)) {
				try {
					DownloadManager.instance().addFile(sr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static synchronized void save() {
		if (store == null) {
			return;
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Map<String, SearchResult>> e : LISTS.entrySet()) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (SearchResult sr : e.getValue().values()) {
				l.add(Playlist.toStoredMap(sr));
			}
			m.put(e.getKey(), l);
		}
		store.save(JSON.toString(m));
	}

	/**
	 * Order matters: a result that is a BroadcastSearchResult counts as "sport" even if it is also
	 * a BaseBroadcastSearchResult.
	 */
	static String getType(SearchResult sr) {
		if (sr instanceof ZonaEntitySearchResult) {
			return ((ZonaEntitySearchResult) sr).isSerial() ? "episode" : "movie";
		} else if (sr instanceof BroadcastSearchResult) {
			return "sport";
		} else if (sr instanceof BaseBroadcastSearchResult) {
			return "tv";
		}
		// Other results are "music" when isMusic holds, else whatever getSearchType returns.
		return sr.isMusic() ? "music" : sr.getSearchType();
	}

	private static boolean isOfType(SearchResult sr, String type) {
		String t = getType(sr);
		// Example: type "video" accepts "movie" and "episode" but not "music"; null or "all"
		// accept everything.
		return type == null || "all".equals(type) || type.equals(t) || "video".equals(type) && ("movie".equals(t) || "episode".equals(t));
	}

	/**
	 * Returns a new list, so callers may change the live maps while walking it.
	 */
	static synchronized List<SearchResult> list(String list, String type) {
		List<SearchResult> l = new ArrayList<SearchResult>();
		for (SearchResult sr : LISTS.get(list).values()) {
			if (isOfType(sr, type)) {
				l.add(sr);
			}
		}
		return l;
	}

	/** The instance known for id: the result of the same id in any list. */
	private static synchronized SearchResult known(SearchResult sr) {
		// Lists are searched in LISTS order, and the first match wins.
		for (Map<String, SearchResult> l : LISTS.values()) {
			SearchResult k = l.get(sr.getId());
			if (k != null) {
				return k;
			}
		}
		return sr;
	}

	private static void add(String list, SearchResult sr, boolean notify) {
		synchronized (OpenMyPageListener.class) {
			// Putting an id already present keeps its place in the order; the lock covers only the
			// map change and the write, and the counters are sent after it is released.
			LISTS.get(list).put(sr.getId(), known(sr));
			save();
		}
		if (notify) {
			updateItemCounters();
		}
	}

	private static boolean remove(String list, SearchResult sr, boolean notify) {
		boolean removed;
		synchronized (OpenMyPageListener.class) {
			// The file is written even when the id was not in the list.
			removed = LISTS.get(list).remove(sr.getId()) != null;
			save();
		}
		if (notify) {
			updateItemCounters();
		}
		return removed;
	}

	public static synchronized SearchResult getSearchResult(String id) {
		for (Map<String, SearchResult> l : LISTS.values()) {
			if (l.containsKey(id)) {
				return l.get(id);
			}
		}
		return null;
	}

	public static SearchResult getIdLink(String id) {
		return getSearchResult(id);
	}

	public static void addFavorite(SearchResult sr, boolean notify) {
		add(FAVORITE, sr, notify);
	}

	public static void removeFavorite(SearchResult sr, boolean notify) {
		remove(FAVORITE, sr, notify);
	}

	public static void addFollow(SearchResult sr, boolean notify) {
		add(FOLLOW, sr, notify);
	}

	public static void addFollowBroadcast(BaseBroadcastSearchResult sr, boolean notify) {
		add(FOLLOW, sr, notify);
		if (sr instanceof BroadcastSearchResult) {
			// Its reminders: 30 minutes before the start and at the start.
			NotificationManager.instance().addSportNotification((BroadcastSearchResult) sr);
		}
	}

	public static void removeFollow(SearchResult sr, boolean notify) {
		remove(FOLLOW, sr, notify);
	}

	public static void addWatched(ZonaEntitySearchResult sr) {
		synchronized (OpenMyPageListener.class) {
			// The latest watched comes last.
			LISTS.get(HISTORY).remove(sr.getId());
		}
		// known still finds the object in the other lists, so the new history entry is that same
		// instance.
		add(HISTORY, sr, false);
	}

	public static void removeWatched(SearchResult sr) {
		remove(HISTORY, sr, false);
	}

	/** Empties the history; the ids removed. */
	public static List<String> clearHistory() {
		return clearHistory(null);
	}

	public static synchronized List<String> clearHistory(String type) {
		List<String> ids = new ArrayList<String>();
		// Walks a filtered copy, so removing from the live map is allowed; with type "video" only
		// movies and episodes go and the rest of the history stays.
		for (SearchResult sr : list(HISTORY, type)) {
			LISTS.get(HISTORY).remove(sr.getId());
			ids.add(sr.getId());
		}
		save();
		return ids;
	}

	/** Followed films and serials by id. */
	public static synchronized Map<String, SearchResult> getFollowedMovies() {
		Map<String, SearchResult> m = new LinkedHashMap<String, SearchResult>();
		for (SearchResult sr : list(FOLLOW, "video")) {
			m.put(sr.getId(), sr);
		}
		return m;
	}

	public static synchronized Map<String, BroadcastSearchResult> getFollowedSport() {
		Map<String, BroadcastSearchResult> m = new LinkedHashMap<String, BroadcastSearchResult>();
		for (SearchResult sr : LISTS.get(FOLLOW).values()) {
			if (sr instanceof BroadcastSearchResult) {
				m.put(sr.getId(), (BroadcastSearchResult) sr);
			}
		}
		return m;
	}

	/** Keeps sr (in its current state) in my downloads. */
	public static void saveFile(SearchResult sr) {
		synchronized (OpenMyPageListener.class) {
			Map<String, SearchResult> downloads = LISTS.get(DOWNLOADS);
			// Unlike add, the given object replaces any earlier one of this id, here and in every
			// other list holding the id.
			downloads.put(sr.getId(), sr);
			// Other lists hold the same object.
			for (Map<String, SearchResult> l : LISTS.values()) {
				if (l.containsKey(sr.getId())) {
					l.put(sr.getId(), sr);
				}
			}
			save();
		}
	}

	/** Adds sr to my downloads and starts its file download (a torrent's is started by the core). */
	public static void addResult(SearchResult sr) {
		// An item already in my downloads is not replaced.
		if (!hasResult(sr.getId())) {
			saveFile(sr);
		}
		// A file download starts only if none exists for this id; if adding it fails, the
		// exception is rethrown unchecked and the counters are not updated.
		if (DownloadManager.isDirectUrl(sr) && DownloadManager.instance().getDownload(sr.getId()) == null) {
			try {
				DownloadManager.instance().addFile(sr);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		updateItemCounters();
	}

	public static synchronized boolean hasResult(String id) {
		return LISTS.get(DOWNLOADS).containsKey(id);
	}

	public static synchronized SearchResult removeResult(String id) {
		// Only my downloads lose the item; other lists keep it. Returns null when the id was
		// absent, and the file is written either way.
		SearchResult sr = LISTS.get(DOWNLOADS).remove(id);
		save();
		return sr;
	}

	/** The file names my downloads already use. */
	public static synchronized Set<String> getResolvedFilenames() {
		Set<String> names = new LinkedHashSet<String>();
		for (SearchResult sr : LISTS.get(DOWNLOADS).values()) {
			File f = sr.getDoneFile();
			if (f != null) {
				// Names without folders, so two done files of the same name in different folders
				// count once.
				names.add(f.getName());
			}
		}
		return names;
	}

	/** The menu counters: favourites, followed, downloads and new notifications. */
	public static void updateItemCounters() {
		// History is not counted; the page gets, for example,
		// {"favorite":2,"follow":0,"downloads":1,"notification":3}.
		Map<String, Object> counts = new LinkedHashMap<String, Object>();
		synchronized (OpenMyPageListener.class) {
			for (Map.Entry<String, Map<String, SearchResult>> e : LISTS.entrySet()) {
				if (!HISTORY.equals(e.getKey())) {
					counts.put(e.getKey(), e.getValue().size());
				}
			}
		}
		counts.put("notification", NotificationManager.instance().getNewNotificationsCount());
		BrowserFunctionInvoker.setCountInMenu(JSON.toString(counts));
	}

	private static List<Map<String, Object>> maps(List<SearchResult> results) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (SearchResult sr : results) {
			// Each result's download status is refreshed before its map is copied.
			DownloadManager.instance().updateSearchResultStatus(sr);
			l.add(new HashMap<String, Object>(sr.toMap()));
		}
		return l;
	}

	/** Opens "my" items of type: my downloads and then the watch history (latest first). */
	public static void handleMessage(String type, String key, String pageKey, BrowserContext context) {
		List<SearchResult> l = list(DOWNLOADS, type);
		List<SearchResult> history = list(HISTORY, type);
		// Example: downloads [A] and history [A, B, C] give [A, C, B]; A is not repeated and the
		// newest history entry comes first.
		for (int i = history.size() - 1; i >= 0; i--) {
			if (!l.contains(history.get(i))) {
				l.add(history.get(i));
			}
		}
		BrowserFunctionInvoker.openHistoryPage(type, maps(l), pageKey);
	}

	public static void openFavorites(String type, String pageKey) {
		BrowserFunctionInvoker.openFavoritePage(type, maps(list(FAVORITE, type)), pageKey);
	}

	public static void openFollowed(String type, String pageKey) {
		BrowserFunctionInvoker.openFollowPage(type, maps(list(FOLLOW, type)), pageKey);
	}
}
