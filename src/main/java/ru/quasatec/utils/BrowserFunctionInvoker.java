/*
 * Bridges Java code to the page's JavaScript: each public static method turns its arguments into a
 * call of the form name(args); and passes it to invoke, which runs it in a BrowserContext, by
 * default the main ZonaBrowser one. Arguments reach the script in three ways: escaped by quote,
 * serialized by JSON.toString, or spliced in verbatim, often inside single quotes. Calls aimed at
 * the main context are dropped and reported as failed until ZonaBrowser is initialized. Two
 * methods keep their last failed payload in static fields so that a later call with null replays
 * it, and one suppresses repeated values. setLanguage builds a shared message map from locale data
 * and three remote translation sources, and sends it to the page as sources answer and once more
 * at the end.
 */
package ru.quasatec.utils;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.BrowserContext;
import com.galderia.azureus.ui.swt.browser.listener.ReportListener;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.core.html.HtmlUtils;
import ru.normevel.core.utils.ISO639;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.zona.GameProvider;
import ru.normevel.search.zona.TranslationProvider;
import ru.normevel.search.zona.translation.IMapConverter;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.FileInfo;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.variables.ActualTime;
import ru.quasatec.variables.Variable;

public class BrowserFunctionInvoker
{
	/**
	 * Used only to report scripts that executeInBrowser rejected; debug output goes to
	 * per-function loggers built in invoke.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BrowserFunctionInvoker.class);

	/**
	 * Last value passed to setActiveDownloadMenu. It starts false, so a first call with false
	 * sends nothing.
	 */
	private static boolean prevActiveDownloadMenu = false;

	/**
	 * Holds the text from the last setOnlineCounter call whose invoke returned false, so a later
	 * call with null can replay it. It stays null until such a failure and is not cleared by a
	 * later success.
	 */
	private static String USERS_ONLINE = null;
	/**
	 * Holds the payload from the last systemHasUpdate call that failed, replayed by a later call
	 * with null, following the same rules as USERS_ONLINE.
	 */
	private static Map<String, Object> UPDATE_DATA = null;

	/**
	 * Produces a JSON string literal for direct use as a script argument. String.valueOf turns a
	 * null argument into the four letters null, so the page receives the string "null", not a
	 * JavaScript null.
	 */
	private static String quote(String s)
	{
		StringBuffer sb = new StringBuffer();
		JSON.quote(sb, String.valueOf(s));
		return sb.toString();
	}

	/**
	 * Shorthand used by almost every method here; it targets the main ZonaBrowser context and
	 * therefore depends on the initialization check below.
	 */
	private static boolean invoke(String method, String args)
	{
		return invoke(method, args, ZonaBrowser.getInstance().getContext());
	}

	/**
	 * Returns false when the script was not run, either because the main browser is not yet
	 * initialized or because executeInBrowser reported failure. The args string is pasted between
	 * the parentheses unchanged, so it must already be valid JavaScript; an empty string gives a
	 * call with no arguments, such as stopSearching();.
	 */
	private static boolean invoke(String method, String args, BrowserContext context)
	{
		String s = method + "(" + args + ");";
		boolean result = true;

		// Only the main context waits for ZonaBrowser initialization. Any other context passed in,
		// such as the one given to setNotification, runs at once whatever state the main browser
		// is in.
		if (ZonaBrowser.isInitialized() || context != ZonaBrowser.getInstance().getContext())
		{
			// The logger name ends with the JavaScript function name, so debug output can be
			// switched on for one function; for example, setSkin logs under
			// ru.quasatec.utils.BrowserFunctionInvoker.setSkin.
			Logger l = LoggerFactory.getLogger("ru.quasatec.utils.BrowserFunctionInvoker." + method);
			l.debug(s);
			// A failure is logged but not retried here. Only setOnlineCounter and systemHasUpdate
			// use the returned flag; every other caller ignores it.
			if (!context.executeInBrowser(s))
			{
				LOGGER.error("Function wasn't executed: " + s);
				result = false;
			}
		}
		else
		{
			Logger l = LoggerFactory.getLogger("ru.quasatec.utils.BrowserFunctionInvoker." + method);
			l.debug("Error: Browser not initialized - " + s);
			result = false;
		}

		return result;
	}

	public static void setTrackPosition(String playlistId, double position)
	{
		// The double is wrapped in quotes, so the page receives text. For example, playlist p1 at
		// 12.5 gives setTrackPosition('p1', '12.5');.
		invoke("setTrackPosition", String.format("'%s', '%s'", playlistId, position));
	}

	public static void setPlayerDownloadProgress(String playlistId, double progress)
	{
		invoke("setPlayerDownloadProgress", String.format("'%s', '%s'", playlistId, progress));
	}

	public static void endTrack(String playlistId)
	{
		invoke("endTrack", String.format("'%s'", playlistId));
	}

	public static void showError(String message)
	{
		// An empty message sends nothing to the page; it only prints the current stack trace to
		// standard error to show where the call came from.
		if (StringHelper.isEmpty(message))
		{
			new Throwable().printStackTrace();
		}
		else
		{
			invoke("showSystemErrorMessage", quote(message != null ? message : MessageText.getString("Common.error.unknown")) + "," + quote("error"));
		}
	}

	public static void showWarning(String message)
	{
		invoke("showSystemErrorMessage", quote(message) + "," + quote("warning"));
	}

	public static void showNotice(String message)
	{
		invoke("showSystemErrorMessage", quote(message) + "," + quote("notice"));
	}

	public static void setTrack(
		String playlistId,
		String trackId,
		String title,
		String album,
		String artist,
		String year,
		String genre,
		int length,
		boolean selected,
		String sex)
	{
		// Runs of whitespace in the title, including newlines, collapse to single spaces, and a
		// null title becomes an empty string rather than the text "null" that quote would produce.
		String quotedTitle = quote(title == null ? "" : title.replaceAll("\\s+", " "));
		// playlistId goes in raw inside single quotes and length and selected go in as bare number
		// and boolean literals, while the other text fields are JSON-escaped by quote.
		invoke("setTrack", String.format("'%s', %s, %s, %s, %s, %s, %s, '%s', %s, %s", playlistId, quote(trackId), quotedTitle, quote(album), quote(artist), quote(year), quote(genre), String.valueOf(length), String.valueOf(selected), quote(sex)));
	}

	public static void setTrackPreview(String trackId, String cover)
	{
		invoke("setTrackPreview", String.format("'%s', '%s'", trackId, cover));
	}

	public static void setPlayerToDefault()
	{
		invoke("setPlayerToDefault", "");
	}

	public static void updatePlaylist(String playlistId, String imgSrc, String trackId)
	{
		invoke("updatePlaylist", String.format("'%s', '%s', %s", playlistId, imgSrc, quote(trackId)));
	}

	public static void deleteItemFromDownloadPage(String hash, String status)
	{
		invoke("deleteItemFromDownloadPage", String.format("'%s', '%s'", hash, status));
	}

	public static void deleteItemFromPlaylist(String trackId, String playlistId)
	{
		invoke("deleteItemFromPlaylist", String.format("'%s', '%s'", trackId, playlistId));
	}

	public static void deletePlaylist(String playlistId)
	{
		invoke("deletePlaylist", String.format("'%s'", playlistId));
	}

	public static void openReportForm(boolean clearPage)
	{
		// Sends the report user id in quotes, clearPage as a bare boolean, and a fixed string
		// literal as the third argument.
		invoke("openReportForm", String.format("'%s', %s, '%s'", ReportListener.getUserId(), clearPage, "1.0.5.3"));
	}

	public static void setSearchGroups(LinkedHashMap<String, LinkedHashSet<String>> searchGroups)
	{
		invoke("setSearchGroups", JSON.toString(searchGroups));
	}

	public static void sortDownloadsByPriority(String[] hashes)
	{
	}

	public static void setSearchCache(String query, Map<String, Object> data, String type)
	{
		// query is escaped, but type and the ActualTime value are spliced in bare, so type must
		// already be a JavaScript expression, for example a quoted literal.
		invoke("setSearchCache", String.format("%s, %s, %s, %s", quote(query), JSON.toString(data), type, ActualTime.getInstance().getValue()));
	}

	public static void stopSearching()
	{
		invoke("stopSearching", "");
	}

	public static void setPlayerLoadingText(String text)
	{
		invoke("setPlayerLoadingText", quote(text));
	}

	public static void hidePlayerLoadingText()
	{
		invoke("hidePlayerLoadingText", "");
	}

	public static void openDownloadPage()
	{
		invoke("openPage", "'download'");
	}

	public static void openDownloadPage(String status)
	{
		// The status becomes part of a jQuery selector that replaces the function name. For
		// example, status active produces $("#main-menu-downloads-active").click();, which clicks
		// that menu entry. The debug logger name then contains the selector too.
		invoke("$(\"#main-menu-downloads-" + status + "\").click", "");
	}

	public static void openDownloadPage(String hash, String status, String fileName)
	{
		// status is quoted here, but hash and fileName are inserted bare, so callers must pass
		// them already written as JavaScript literals.
		invoke("openDownloadPage", String.format("%s, '%s', %s", hash, status, fileName));
	}

	public static void updateDownloadStatus(String statuses)
	{
		invoke("updateDownloadStatus", statuses);
	}

	public static void updateDownloadsStatus(String[] hashes)
	{
		// Copying into a LinkedHashSet drops duplicate hashes and keeps their first-seen order;
		// for example, a, b, a becomes a, b.
		LinkedHashSet<String> hashesList = new LinkedHashSet<String>(Arrays.asList(hashes));
		invoke("updateDownloadStatus", DownloadManager.instance().getDownloadsAsJSONString(false, 0, hashesList, null));
	}

	public static void addDownloadItem(String statuses)
	{
		invoke("addDownloadItem", statuses);
	}

	public static void openTorrentFileList(String hash, FileInfo[] files)
	{
		invoke("openTorrentFileList", String.format("'%s', %s", hash, JSON.toString(files)));
	}

	public static void disablePlayerPanel(Boolean disable)
	{
		invoke("disablePlayerPanel", String.valueOf(disable));
	}

	public static void setVolumeJava(int volume, Boolean mute)
	{
		invoke("setVolumeJava", String.format("%s, %s", volume, mute));
	}

	public static void setCountInMenu(String count)
	{
		invoke("setCountInMenu", String.format("%s", count));
	}

	public static void setActiveDownloadMenu(boolean active)
	{
		// Sends only when the value differs from the last one recorded. Repeated calls with the
		// same value therefore cost nothing.
		if (prevActiveDownloadMenu != active)
		{
			invoke("setActiveDownloadMenu", String.format("%s", String.valueOf(active)));
			// The new value is recorded even if invoke failed, so a failed send is not retried by
			// calling again with the same value.
			prevActiveDownloadMenu = active;
		}
	}

	public static void searchNoResults()
	{
		invoke("searchNoResults", "");
	}

	/**
	 * Synchronized on the class, as setLanguage's other overload and addMessages are, so these
	 * merges into data take turns rather than running at the same time.
	 */
	public static synchronized void setLanguage(Map<String, String> data)
	{
		setLanguage(data, ZonaBrowser.getInstance().getContext());
	}

	public static synchronized void setLanguage(Map<String, String> data, BrowserContext context)
	{
		// data is the caller's map and is changed in place. Translation callbacks that finish
		// later keep adding to the same map after this method has returned.
		Locale locale = MessageText.getCurrentLocale();
		data.put("language.code", locale.getLanguage());
		// add to data
		for (Map.Entry<String, String> e : ISO639.getLanguageNames("index.movie.language.", locale).entrySet())
		{
			// Language names are added only for keys the caller has not already set, so entries
			// the caller supplied win over the ISO639 defaults.
			if (!data.containsKey(e.getKey()))
			{
				data.put(e.getKey(), e.getValue());
			}
		}
		// This ISO 639-2 code of the current locale is passed with each source URL to
		// TranslationProvider.getTranslation.
		String code = ISO639.getISO639_2FromLocale(locale);

		// This source's JSON already has the two-level shape the converter must return, so it is
		// only cast, without being checked or copied.
		addMessages(data, GameProvider.TRANSLATION_URL, code, new IMapConverter()
		{
			@Override
			public Map<String, Map<String, String>> getTranslationMap(Map<String, Object> map)
			{
				return (Map) map;
			}
		}, context);

		// The sport genre source is reshaped so that the keys of each genre's l map become the
		// outer keys. For example, {"g1": {"l": {"a": "X"}}} becomes {"a":
		// {"index.mainmenu.sport.genre.g1": "X"}}.
		addMessages(data, BroadcastParser.getJsonUrl(Variable.SPORT_SEARCH_HOST.getValue(), "genres"), code, new IMapConverter()
		{
			@Override
			public Map<String, Map<String, String>> getTranslationMap(Map<String, Object> obj)
			{
				Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, Object>> messages = (Map) obj;
				for (String key : messages.keySet())
				{
					// Every genre entry must carry an l map. If it is missing, m is null and the
					// loop below calls entrySet on null.
					Map<String, String> m = (Map<String, String>) messages.get(key).get("l");
					for (Map.Entry<String, String> e : m.entrySet())
					{
						Map<String, String> subMap = map.get(e.getKey());
						if (subMap == null)
						{
							subMap = new HashMap<String, String>();
							map.put(e.getKey(), subMap);
						}
						subMap.put("index.mainmenu.sport.genre." + key, e.getValue());
					}
				}
				return map;
			}
		}, context);

		// Same regrouping as for sport, but each TV genre's value is itself the inner map with no
		// l level between; for example, {"g1": {"a": "X"}} becomes {"a":
		// {"index.mainmenu.tv.genre.g1": "X"}}.
		addMessages(data, BroadcastParser.getJsonUrl(Variable.TV_SEARCH_HOST.getValue(), "genres"), code, new IMapConverter()
		{
			@Override
			public Map<String, Map<String, String>> getTranslationMap(Map<String, Object> obj)
			{
				Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
				Map<String, Map<String, String>> messages = (Map) obj;
				for (String key : messages.keySet())
				{
					Map<String, String> m = messages.get(key);
					for (Map.Entry<String, String> e : m.entrySet())
					{
						Map<String, String> subMap = map.get(e.getKey());
						if (subMap == null)
						{
							subMap = new HashMap<String, String>();
							map.put(e.getKey(), subMap);
						}
						subMap.put("index.mainmenu.tv.genre." + key, e.getValue());
					}
				}
				return map;
			}
		}, context);

		// Adds one label per year from 2010 to the current year inclusive, each keyed by and
		// showing the year itself. A clock set before 2010 adds none.
		int currentYear = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
		for (int year = 2010; year <= currentYear; year++)
		{
			data.put("index.mainmenu.movie.year." + year, String.valueOf(year));
		}

		// This final send always happens, even if no translation source answered yet. Earlier
		// sends from addMessages may already have passed partial maps to the same function.
		invoke("setLanguage", String.format("%s", JSON.toString(data)), context);
	}

	/**
	 * Asks TranslationProvider for the converted messages of this source. A non-null result is
	 * merged into data and the whole map is sent again at once. A null result merges nothing now;
	 * the runnable handed over calls this method again with the same arguments, which requests
	 * again and, on a non-null result, merges and sends.
	 */
	private static synchronized void addMessages(final Map<String, String> data, final String url, final String code, final IMapConverter converter, final BrowserContext context)
	{
		Map<String, String> messages = TranslationProvider.getTranslation(
			new TranslationReadyCallbackRunnable(data, url, code, converter, context),
			code, url, converter);
		// Because every non-null result triggers its own send, the page can get setLanguage
		// several times for one setLanguage call: once per answering source, plus the final one.
		if (messages != null)
		{
			data.putAll(messages);
			invoke("setLanguage", String.format("%s", JSON.toString(data)), context);
		}
	}

	/**
	 * Carries the arguments of one addMessages call so that it can be repeated later. It keeps
	 * references, not copies, so a replay writes into the same data map and context.
	 */
	private static class TranslationReadyCallbackRunnable implements Runnable
	{
		private Map<String, String> data;
		private String url;
		private String code;
		private IMapConverter converter;
		private BrowserContext context;

		public TranslationReadyCallbackRunnable(final Map<String, String> data, final String url, final String code, final IMapConverter converter, final BrowserContext context)
		{
			this.data = data;
			this.url = url;
			this.code = code;
			this.converter = converter;
			this.context = context;
		}

		@Override
		public void run()
		{
			addMessages(data, url, code, converter, context);
		}
	}

	public static void setFilters(Map<?, ?> obj)
	{
		invoke("setFilters", String.format("%s", JSON.toString(obj)));
	}

	public static void setFilterQuickSearch(int row, Long id)
	{
		invoke("setFilterQuickSearch", String.format("%s, %s", row, id));
	}

	public static void changeLanguage(Map<String, String> data)
	{
		invoke("changeLanguage", String.format("%s", JSON.toString(data)));
	}

	public static void setSkin(String skinCode)
	{
		// The skin is stored in the configuration before the page is told, so the choice is saved
		// even when the browser call fails.
		COConfigurationManager.setParameter("skin", skinCode);
		invoke("setSkin", String.format("'%s'", skinCode));
	}

	// Cache users online
	public static void setOnlineCounter(String users)
	{
		// A null argument means replay: the value cached by an earlier failed send is used, or
		// nothing happens if there is none. For example, if a send of 42 failed, a later
		// setOnlineCounter(null) sends '42' again.
		if (users == null)
		{
			if (USERS_ONLINE == null)
			{
				return;
			}
			else
			{
				users = USERS_ONLINE;
			}
		}
		boolean ok = invoke("setOnlineCounter", String.format("'%s'", users));
		if (!ok)
		{
			// Only a failure caches the value; the cache is overwritten on the next failure and
			// never cleared.
			USERS_ONLINE = users;
		}
	}

	public static void openTopPage(String type, List<Map<String, Object>> itemsList, int version, String url, Map<String, String> filters, int page)
	{
		// type is quoted, while url and the ActualTime value go in bare, as do the JSON-serialized
		// list and filters.
		invoke("openTopPage", String.format("'%s', %s, %s, %s, %s, %s, %s", type, JSON.toString(itemsList), String.valueOf(version), url, JSON.toString(filters), ActualTime.getInstance().getValue(), page));
	}

	public static void openMovieOrEpisodePage(String method, Map<String, Object> map, String fromPage)
	{
		invoke(method, String.format("%s, %s", JSON.toString(map), fromPage));
	}

	public static void openBroadcastEntityPage(Map<String, Object> item, String type, String section)
	{
		invoke("openBroadcastEntityPage", String.format("%s, %s, %s", JSON.toString(item), type, quote(section)));
	}

	public static void openTVPage(Map<String, Object> obj, String url)
	{
		invoke("openTVPage", String.format("%s, %s", JSON.toString(obj), url));
	}

	public static void removeSearchHistoryItem(List<String> list, String query, String type)
	{
		invoke("removeSearchHistoryItem", String.format("%s, %s, %s", JSON.toString(list), quote(query), quote(type)));
	}

	public static void setSpeedRange(Map<?, ?> speeds)
	{
		invoke("setSpeedRange", String.format("%s", JSON.toString(speeds)));
	}

	public static void setCurrentSpeed(Map<?, ?> speeds)
	{
		invoke("setCurrentSpeed", String.format("%s", JSON.toString(speeds)));
	}

	public static void setCurrentSpeedLimit(Map<?, ?> speeds)
	{
		invoke("setCurrentSpeedLimit", String.format("%s", JSON.toString(speeds)));
	}

	public static void openGamesPage(String category, String uri)
	{
		invoke("openGamesPage", String.format("%s, %s", category, uri));
	}

	public static void openGamePage(String uri)
	{
		invoke("openGamePage", String.format("%s", uri));
	}

	public static void openSettingsPage(String fromPage)
	{
		invoke("openSettingsPage", String.format("%s", fromPage));
	}

	public static void setSettings(Map<String, Object> settings)
	{
		invoke("setSettings", String.format("%s", JSON.toString(settings)));
	}

	public static void systemHasUpdate(Map<String, Object> data)
	{
		// Same replay scheme as setOnlineCounter: null resends the payload from the last failed
		// send, or does nothing when none is cached.
		if (data == null)
		{
			if (UPDATE_DATA == null)
			{
				return;
			}
			else
			{
				data = UPDATE_DATA;
			}
		}
		boolean ok = invoke("systemHasUpdate", String.format("%s", JSON.toString(data)));
		if (!ok)
		{
			UPDATE_DATA = data;
		}
	}

	public static void openMusicPage(String url, String category)
	{
		invoke("openMusicPage", String.format("%s, %s", url, category));
	}

	public static void openMusicPage(String url, String category, boolean scroll, String idPlaylist, String title, boolean play)
	{
		// The playlist details reach the page as a JSON object in the params slot. The top key is
		// always my, and playlistTitle is present only when title is non-empty.
		Map<String, String> map = new HashMap<String, String>();
		map.put("top", "my");
		map.put("playlistId", idPlaylist);
		if (!StringHelper.isEmpty(title))
		{
			map.put("playlistTitle", title);
		}
		openMusicPage(url, category, scroll, JSON.toString(map));
	}

	public static void openMusicPage(String url, String category, boolean scroll, String params)
	{
		invoke("openMusicPage", String.format("%s,  %s, %s, %s", url, category, String.valueOf(scroll), params));
	}

	public static void setMusicPlaylists(String playlists)
	{
		invoke("setMusicPlaylists", String.format("%s", playlists));
	}

	public static void setMusicFriends(String friends, String idFriend)
	{
		invoke("setMusicFriends", String.format("%s, %s", friends, idFriend));
	}

	public static void setStatisticFrameSrc(String param, String path)
	{
		setStatisticFrameSrc(param, path, null);
	}

	public static void setStatisticFrameSrc(String param, String path, Map map)
	{
		// A null map is sent as an empty object literal, so the function always receives three
		// arguments.
		invoke("setStatisticFrameSrc", String.format("'%s', '%s', %s", param, path, map != null ? JSON.toString(map) : "{}"));
	}

	public static void editPlaylist(String text, String input)
	{
		invoke("editPlaylist", String.format("'%s',  %s", text, quote(input)));
	}

	public static void editMusicItem(String element, String id, String textIn, String padding)
	{
		invoke("editMusicItem", String.format("'%s', %s, %s, '%s'", element, quote(id), quote(textIn), padding));
	}

	public static void setMusicItemTitle(String text, String id, String val, String extText)
	{
		invoke("setMusicItemTitle", String.format("'%s', %s, %s, '%s'", text, quote(id), quote(val), extText));
	}

	public static void setNewPlaylistId(String oldIdPlaylist, String newIdPlaylist)
	{
		invoke("setNewPlaylistId", String.format("'%s', '%s'", oldIdPlaylist, newIdPlaylist));
	}

	public static void setPlaylistCount(Map<String, String> map)
	{
		invoke("setPlaylistCount", String.format("%s", JSON.toString(map)));
	}

	public static void setMusicItemPlaylistId(String id, String text)
	{
		invoke("setMusicItemPlaylistId", String.format("'%s', '%s'", id, text));
	}

	public static void setMovieOrEpisodePageFields(String method, Map<String, Object> map, String fromPage)
	{
		invoke(method, String.format("%s, %s", JSON.toString(map), fromPage));
	}

	public static void setVideoQualityRate(List<Object[]> qualities)
	{
		setVideoQualityRate(qualities, ZonaBrowser.getInstance().getContext());
	}

	public static void setVideoQualityRate(List<Object[]> qualities, BrowserContext context)
	{
		invoke("setVideoQualityRate", String.format("%s", JSON.toString(qualities)), context);
	}

	public static void playerButtonsSwitch(String buttonId, String state)
	{
		invoke("playerButtonsSwitch", String.format("'%s', '%s'", buttonId, state));
	}

	public static void playerCloseButtonSwitch(boolean enable)
	{
		invoke("playerCloseButtonSwitch", String.format("%s", String.valueOf(enable)));
	}

	public static void removeTopItemStatus(String type, String itemId)
	{
		invoke("removeTopItemStatus", String.format("'%s', '%s'", type, itemId));
	}

	public static void setTopIphoneScore(long countNew)
	{
		// The count is wrapped in quotes, so the page receives it as a string, for example '3'.
		invoke("setTopIphoneScore", String.format("'%s'", countNew));
	}

	public static void openIphonePage(String screen, String category)
	{
		invoke("openIphonePage", String.format("%s, %s", screen, category));
	}

	public static void openPromoHint(String anchor)
	{
		invoke("openPromoHint", "'" + anchor + "'");
	}

	public static void vkLogout(BrowserContext browser)
	{
		// Runs directly in the given context and skips invoke. There is no initialization check
		// and no logging, and the result is ignored. The script navigates the page to the href of
		// its logout_link element.
		browser.executeInBrowser("document.location.href=document.getElementById('logout_link').href;");
	}

	public static void settingsVkLogout()
	{
		invoke("settingsVkLogout", "");
	}

	public static void winnerEmailSet(boolean success)
	{
		invoke("winnerEmailSet", String.format("%s", String.valueOf(success)));
	}

	public static void pasteInSearchInput(String text, int start, int end)
	{
		invoke("pasteInSearchInput", String.format("%s, %s, %s", quote(text), start, end));
	}

	public static void openSearchInputContextMenu(int x, int y, String clipboard, int start, int end, boolean hasFocus)
	{
		invoke("openSearchInputContextMenu", String.format("%s, %s, %s, %s, %s, %s", x, y, quote(clipboard), start, end, String.valueOf(hasFocus)));
	}

	public static void setSuggestItems(String q, List<Map<String, String>> suggests)
	{
		// The query text travels inside the JSON object, so it is encoded by JSON.toString rather
		// than by quote.
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("q", q);
		map.put("items", suggests);
		invoke("setSuggestItems", JSON.toString(map));
	}

	public static void entityPageNotFound(String mess)
	{
		// HTML entities are decoded and non-breaking spaces (U+00A0) turned into ordinary spaces
		// before the text is JSON-escaped.
		mess = HtmlUtils.htmlUnescape(mess).replace('\u00a0', ' ');
		invoke("entityPageNotFound", quote(mess));
	}

	public static void showFullscreenSystemMessage(String type, Map<String, Object> messages, String title, String text)
	{
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("id", type);
		// The title is sent under the key params, and template is added only when text is
		// non-empty, so the page sees no template key otherwise.
		data.put("params", title);
		data.put("messages", messages);

		if (!StringHelper.isEmpty(text))
		{
			data.put("template", text);
		}

		invoke("showFullscreenSystemMessage", JSON.toString(data));
	}

	public static void showFullscreenAd(String type, String url)
	{
		Map<String, Object> data = new HashMap<String, Object>();

		data.put("id", type);
		data.put("message", url);

		invoke("showFullscreenAd", JSON.toString(data));
	}

	public static void setTopPageWithManyPictures(boolean topImgRows)
	{
		invoke("setTopPageWithManyPictures", String.format("%s", String.valueOf(topImgRows)));
	}

	public static void showNotificationMessage(Map obj)
	{
		// The second argument tells the page whether the main window is currently minimized.
		invoke("showNotificationMessage",
			String.format("%s, %s", JSON.toString(obj),
				String.valueOf(ZonaBrowser.isMinimized())));
	}

	public static void openHistoryPage(String screen, List<Map<String, Object>> map, String category)
	{
		invoke("openHistoryPage", String.format("'%s', %s, %s", screen, JSON.toString(map), category));
	}

	public static void openFavoritePage(String screen, List<Map<String, Object>> map, String category)
	{
		invoke("openFavoritePage", String.format("'%s', %s, %s", screen, JSON.toString(map), category));
	}

	public static void openNotificationPage(String slug, String category)
	{
		invoke("openNotificationPage", String.format("%s, %s", slug, category));
	}

	public static void openFollowPage(String screen, List<Map<String, Object>> map, String category)
	{
		invoke("openFollowPage", String.format("'%s', %s, %s", screen, JSON.toString(map), category));
	}

	public static void recoveryPageError(boolean fullPage, String message)
	{
		invoke("recoveryPageError", String.format("%s, '%s'", fullPage, message));
	}

	public static void openRecoveryBasePage(String screen, String category)
	{
		invoke("openRecoveryBasePage", String.format("'%s', '%s'", screen, category));
	}

	public static void openRecoveryBasePageInLoadProgress(String screen, String fileName, String txtv, String txts1, String txts2, String txts3)
	{
		// All three openRecoveryBasePage variants call the same JavaScript function with two,
		// three or six arguments; only fileName is JSON-escaped, and the rest go in raw inside
		// single quotes.
		invoke("openRecoveryBasePage", String.format("'%s', %s, '%s','%s','%s','%s'", screen, quote(fileName), txtv, txts1, txts2, txts3));
	}

	public static void openRecoveryBasePageInUnpackProgress(String screen, String fileName, String category)
	{
		invoke("openRecoveryBasePage", String.format("'%s', %s, '%s'", screen, quote(fileName), category));
	}

	public static void setRecoveryProgressDownload(double downloaded, String speed, String time, String left)
	{
		// The download and unpack progress methods share one JavaScript function: the download
		// form sends four arguments, with the fraction bare and the rest quoted, and the unpack
		// form below sends only the number.
		invoke("setRecoveryProgress", String.format("%s,'%s','%s','%s'", downloaded, speed, time, left));
	}

	public static void setRecoveryProgressUnpack(double downloaded)
	{
		invoke("setRecoveryProgress", String.format("%s", downloaded));
	}

	public static void setSWFToPlayer(String url)
	{
		// The first argument is the local web server address with /swf/zona.swf appended, and the
		// second is the caller's url in quotes.
		invoke("setSWFToPlayer", String.format("'%s', '%s'", ZonaBrowser.getInstance().getWebServerUrl() + "/swf/zona.swf", url));
	}

	public static void hideSWFToPlayer()
	{
		invoke("hideSWFToPlayer", "");
	}

	public static void settingsPageUpdatesCheck(boolean success)
	{
		invoke("settingsPageUpdatesCheck", String.format("%s", String.valueOf(success)));
	}

	public static void settingsPageUpdatesLoading(boolean start)
	{
		invoke("settingsPageUpdatesLoading", String.format("%s", String.valueOf(start)));
	}

	public static void settingsPageUpdatesComplete(boolean success)
	{
		invoke("settingsPageUpdatesComplete", String.format("%s", String.valueOf(success)));
	}

	public static void openEntityPageFromNotification(String screen, String category)
	{
		invoke("openEntityPageFromNotification", String.format("'%s',  '%s'", screen, category));
	}

	public static void setAdmultiBanners(String str)
	{
		invoke("setAdmultiBanners", String.format("%s", str));
	}

	public static void showTopBanner(Long n)
	{
		// Formatter prints a null Long as null, so the page then receives the JavaScript null
		// literal.
		invoke("showTopBanner", String.format("%d", n));
	}

	public static void setAdmultiCache(String cache)
	{
		invoke("setAdmultiCache", String.format("%s", cache));
	}

	public static void openCaptchaDialog(String url, String js)
	{
		invoke("openCaptchaDialog", String.format("'%s', '%s'", url, js));
	}

	public static void setNotification(String s, BrowserContext context)
	{
		// Takes an explicit context; a context other than the main one runs even before
		// ZonaBrowser is initialized.
		invoke("setNotification", String.format("%s", s), context);
	}

	public static void setUserInfo(String msg)
	{
		invoke("setUserInfo", msg);
	}

	public static void setUserAvaList(String msg)
	{
		invoke("setUserAvaList", msg);
	}

	public static void setUserResponse(String response)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		// The response is wrapped as {"code": response} so the page receives an object instead of
		// a bare value.
		map.put("code", response);
		invoke("setUserResponse", JSON.toString(map));
	}

	public static void setUserHurray(String msg)
	{
		invoke("setUserHurray", msg);
	}

	public static void setLanguageCode(String msg)
	{
		// msg goes between single quotes as it is, without escaping, so it must not contain a
		// single quote.
		invoke("setLanguageCode", "'" + msg +"'");
	}

	public static void playerAdCountdownShow(int sec)
	{
		invoke("playerAdCountdownShow", String.format("%d", sec));
	}

	public static void playerAdCountdownHide()
	{
		invoke("playerAdCountdownHide", "");
	}

	public static void setUserSyncAvailable()
	{
		invoke("setUserSyncAvailable", "");
	}

	public static void setUserSyncDone()
	{
		invoke("setUserSyncDone", "");
	}

	public static void setUserPreferences()
	{
		invoke("setUserPreferences", "");
	}

	public static void setUserSyncStart()
	{
		invoke("setUserSyncStart", "");
	}
}
