package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.DefaultTopState;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListenerState;
import com.galderia.azureus.ui.swt.browser.musicqueue.SearchPageStrategy;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.radio.RadioSearchResult;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.DataProvider;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.SearchParams;
import ru.normevel.tv.BaseTVParser;
import ru.normevel.tv.TVSearchResult;
import ru.normevel.vkontakte.VkontakteSearchProvider;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

/**
 * The top lists: films, serials and music (pages of ROWS from the browse lists and VK) and the sport
 * and TV broadcasts (whole lists, kept for BROADCAST_TTL). What "open" shows depends on the state:
 * the top list normally, the local database recovery while that is offered or loading.
 */
public class TopListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "top";
	static final int ROWS = 30;
	static final long BROADCAST_TTL = 5 * 60 * 1000L;

	private static TopListener instance;
	private static final Map<String, SearchResult> RESULTS = new ConcurrentHashMap<String, SearchResult>();
	private static final Map<EntityType, Map<String, SearchResult>> BROADCAST_TOPS = new HashMap<EntityType, Map<String, SearchResult>>();
	private static final Map<EntityType, Long> BROADCAST_LOADED = new HashMap<EntityType, Long>();

	private volatile PageListenerState state = DefaultTopState.getInstance();

	public TopListener() {
		super(LISTENER_ID);
		instance = this;
	}

	public static TopListener getInstance() {
		return instance;
	}

	public void setState(PageListenerState state) {
		this.state = state;
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map<String, Object> params = message.getDecodedMap();
		if ("open".equals(message.getOperationId())) {
			state.openTop(params, Utils.getString(params, "pageKey"));
		} else if ("selectFilter".equals(message.getOperationId())) {
			// A film or serial filter value switched on or off ({type, name, value, on}); the list shows again.
			try {
				ZonaSearchProvider.selectFilter(Utils.getString(params, "type"), Utils.getString(params, "name"),
						Utils.getString(params, "value"), Utils.getBool(params, "on"));
			} catch (RuntimeException e) {
				BrowserFunctionInvoker.showError(String.valueOf(e.getMessage()));
				return;
			}
			state.openTop(params, Utils.getString(params, "pageKey"));
		}
	}

	/** Shows the top list of params.type ("movie", "episode", "music", "sport", "tv", "radio"), page params.step. */
	public static void openTop(Map<String, Object> params, String pageKey) {
		String type = Utils.getString(params, "type", "movie");
		int step = Utils.getLong(params, "step").intValue();
		try {
			List<SearchResult> results = new ArrayList<SearchResult>();
			Map<String, String> filters = new HashMap<String, String>();
			if ("music".equals(type)) {
				// The VK provider offers the user's own tracks only (as the music page last loaded them): they are the
				// music top, page by page. "friends" sends the page the friends; "friend" shows one friend's tracks.
				String topType = Utils.getString(params, "topType", "popular"), token = VkontakteLoginProvider.getAccessToken();
				List<SearchResult> all = new ArrayList<SearchResult>();
				if ("friends".equals(topType)) {
					List<Map<String, String>> friends = new ArrayList<Map<String, String>>();
					for (SearchResult f : VkontakteSearchProvider.getFriends(token)) {
						friends.add(f.toMap());
					}
					BrowserFunctionInvoker.setMusicFriends(JSON.toString(friends), "null");
				} else if ("friend".equals(topType)) {
					all = VkontakteSearchProvider.getAudios(Utils.getString(params, "friendId"), token);
				} else {
					all = SearchListener.getVkontakteAudiosInfo().addAllAlbum();
				}
				results.addAll(all.subList(Math.min(all.size(), step * ROWS), Math.min(all.size(), (step + 1) * ROWS)));
			} else if ("radio".equals(type)) {
				// The radio stations the TV host lists, all on one page.
				results.addAll(RadioSearchResult.parseStations(Variable.TV_SEARCH_HOST.getValue()));
			} else {
				EntityType et = EntityType.getById(type);
				if (et == EntityType.BROADCAST || et == EntityType.TV) {
					results.addAll(getBroadcastTop(et).values());
				} else {
					DataProvider provider = DataProviderFactory.getInstance().getDataProvider(et);
					results.addAll(provider.searchEntity(new SearchParams(step * ROWS, ROWS, null)).getResults());
					filters = provider.getFilterSuite().getFiltersState();
				}
			}
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			List<String> ids = new ArrayList<String>();
			for (SearchResult sr : results) {
				addSearchResult(sr);
				Map<String, Object> m = new HashMap<String, Object>(sr.toMap());
				if (sr instanceof BroadcastSearchResult) {
					addDateTimeToBroadcastMap((BroadcastSearchResult) sr, m);
				} else if (sr instanceof TVSearchResult) {
					addProgramList(sr, m);
				}
				items.add(m);
				ids.add(sr.getId());
			}
			if ("music".equals(type)) {
				SearchPageStrategy.INSTANCE.setIdList(ids);
			}
			BrowserFunctionInvoker.openTopPage(type, items, 1, pageKey, filters, step);
		} catch (Exception e) {
			e.printStackTrace();
			BrowserFunctionInvoker.showError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/** A result shown on a top page, or one of the broadcasts loaded. */
	public static SearchResult getSearchResult(String id) throws IOException {
		SearchResult sr = RESULTS.get(id);
		if (sr == null) {
			synchronized (BROADCAST_TOPS) {
				for (Map<String, SearchResult> top : BROADCAST_TOPS.values()) {
					sr = top.get(id);
					if (sr != null) {
						break;
					}
				}
			}
		}
		return sr;
	}

	public static void addSearchResult(SearchResult sr) {
		if (sr != null) {
			RESULTS.put(sr.getId(), sr);
		}
	}

	/** The sport (BROADCAST) or TV broadcasts by id, loaded again once BROADCAST_TTL old. */
	public static Map<String, SearchResult> getBroadcastTop(EntityType type) throws IOException {
		synchronized (BROADCAST_TOPS) {
			Long loaded = BROADCAST_LOADED.get(type);
			if (loaded == null || System.currentTimeMillis() - loaded > BROADCAST_TTL) {
				Map<String, SearchResult> top = new LinkedHashMap<String, SearchResult>();
				List<? extends SearchResult> list = type == EntityType.BROADCAST ? new BroadcastParser(Variable.SPORT_SEARCH_HOST.getValue()).parseBroadcasts()
						: BaseTVParser.parseChannels(Variable.TV_SEARCH_HOST.getValue());
				for (SearchResult sr : list) {
					top.put(sr.getId(), sr);
				}
				BROADCAST_TOPS.put(type, top);
				BROADCAST_LOADED.put(type, System.currentTimeMillis());
			}
			return BROADCAST_TOPS.get(type);
		}
	}

	/** A TV channel's programme ("programs"). */
	public static void addProgramList(SearchResult result, Map<String, Object> map) {
		if (result instanceof TVSearchResult) {
			map.put("programs", ((TVSearchResult) result).getProgramList());
		}
	}

	/** The broadcast's start as local "date" (dd.MM.yyyy) and "time" (HH:mm). */
	public static void addDateTimeToBroadcastMap(BroadcastSearchResult bsr, Map<String, Object> map) {
		Date date = bsr.getDate();
		if (date != null) {
			map.put("date", new SimpleDateFormat("dd.MM.yyyy").format(date));
			map.put("time", new SimpleDateFormat("HH:mm").format(date));
		}
	}
}
