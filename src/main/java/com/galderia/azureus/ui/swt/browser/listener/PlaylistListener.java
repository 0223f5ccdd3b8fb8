/*
 * Handles the page's playlist operations on the browser's playlists and answers each with an
 * update call to the page, saving every change through the browser. openPlaylist turns a playlist
 * into a cached search response the page can show, and for audio also hands the item ids to the
 * music queue strategy.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.Playlist;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.musicqueue.SearchPageStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The user's playlists: "create" {title, group}, "edit" {id, title}, "delete" {id}, "addItem" and
 * "removeItem" {id, itemId}. openPlaylist shows one (the page's "search" in field "playlist").
 */
public class PlaylistListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "playlist";

	private final ZonaBrowser browser;

	public PlaylistListener(ZonaBrowser browser) {
		super(LISTENER_ID);
		this.browser = browser;
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map<String, Object> map = message.getDecodedMap();
		String op = message.getOperationId();
		String id = Utils.getString(map, "id");
		// Looked up once before dispatch; apart from "create" and "delete", every operation is
		// ignored when the id is missing or unknown.
		Playlist playlist = id == null ? null : browser.getPlayList(id);
		if ("create".equals(op)) {
			// The id is "pl" followed by the current millisecond count; the group defaults to
			// "video".
			browser.addPlayList(new Playlist("pl" + System.currentTimeMillis(), Utils.getString(map, "title"), Utils.getString(map, "group", "video")));
			browser.loadPlaylists();
		} else if ("delete".equals(op)) {
			// The page is told only when a playlist was actually removed.
			if (browser.removePlayList(id)) {
				BrowserFunctionInvoker.deletePlaylist(id);
			}
		} else if (playlist == null) {
			return;
		} else if ("edit".equals(op)) {
			playlist.setTitle(Utils.getString(map, "title"));
			browser.savePlaylists();
			BrowserFunctionInvoker.editPlaylist(id, playlist.getTitle());
		} else if ("addItem".equals(op) || "removeItem".equals(op)) {
			String itemId = Utils.getString(map, "itemId");
			if ("addItem".equals(op)) {
				// An item id the browser does not know leaves the playlist unchanged, and nothing
				// is saved or sent.
				SearchResult sr = browser.getSearchResult(itemId);
				if (sr == null) {
					return;
				}
				playlist.add(sr);
				BrowserFunctionInvoker.updatePlaylist(id, sr.getImageUrl(), itemId);
			} else {
				playlist.remove(itemId);
				BrowserFunctionInvoker.deleteItemFromPlaylist(itemId, id);
			}
			browser.savePlaylists();
			// The count goes as a string in a one-entry map, e.g. {id: "3"}.
			BrowserFunctionInvoker.setPlaylistCount(Collections.singletonMap(id, String.valueOf(playlist.getSearchResults().size())));
		}
	}

	/** Shows playlist key (titled query) as search results of its group; it becomes the current one. */
	public static void openPlaylist(String key, String query, String group) {
		ZonaBrowser browser = ZonaBrowser.getInstance();
		// Set before the lookup, so even an unknown key becomes current; it is then shown as an
		// empty list.
		browser.setCurrentPlaylist(key);
		Playlist playlist = browser.getPlayList(key);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		List<String> ids = new ArrayList<String>();
		if (playlist != null) {
			for (SearchResult sr : playlist.getSearchResults()) {
				items.add(new HashMap<String, Object>(sr.toMap()));
				ids.add(sr.getId());
			}
		}
		// Any group but "audio" is shown as video.
		String type = "audio".equals(group) ? "music" : "video";
		if ("music".equals(type)) {
			// The music queue gets the playlist's ids in playlist order.
			SearchPageStrategy.INSTANCE.setIdList(ids);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("query", query);
		data.put("response", Collections.singletonMap(type, items));
		// The page receives {query, response: {type: items}}, cached under the current page key.
		BrowserFunctionInvoker.setSearchCache(query, data, PageListener.getPageKey());
	}

	/** The playlists' copy of the result id. */
	public static SearchResult getSearchResult(String id) {
		return ZonaBrowser.getInstance().getSearchResult(id);
	}
}
