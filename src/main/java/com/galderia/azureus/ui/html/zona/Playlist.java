package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import ru.normevel.search.SearchResult;

/**
 * A user playlist of search results in a group ("video" or "audio"). JSON.toString writes it as
 * {id, title, group, items: [result maps]}; each result map is the result's toMap() plus its class,
 * play-only flag and done file, and Playlist(Map) reads that back.
 */
public class Playlist implements Convertible {
	private static final String CLASS = "resultClass";

	private String id;
	private String title;
	private String group;
	private final Map<String, SearchResult> items = new LinkedHashMap<String, SearchResult>();

	public Playlist(String id, String title, String group) {
		this.id = id;
		this.title = title;
		this.group = group;
	}

	/** Items that cannot be read back are left out. */
	public Playlist(Map<String, String> map) {
		fromJSON(map);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGroup() {
		return group;
	}

	public synchronized void add(SearchResult sr) {
		items.put(sr.getId(), sr);
	}

	public synchronized boolean remove(String itemId) {
		return items.remove(itemId) != null;
	}

	public synchronized SearchResult getSearchResult(String itemId) {
		return items.get(itemId);
	}

	public synchronized List<SearchResult> getSearchResults() {
		return new ArrayList<SearchResult>(items.values());
	}

	public synchronized void toJSON(Output out) {
		out.add("id", id);
		out.add("title", title);
		out.add("group", group);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (SearchResult sr : items.values()) {
			list.add(toStoredMap(sr));
		}
		out.add("items", list);
	}

	@SuppressWarnings("rawtypes")
	public synchronized void fromJSON(Map map) {
		id = (String) map.get("id");
		title = (String) map.get("title");
		group = (String) map.get("group");
		Object list = map.get("items");
		if (list instanceof Object[]) {
			for (Object o : (Object[]) list) {
				SearchResult sr = fromStoredMap((Map) o);
				if (sr != null) {
					items.put(sr.getId(), sr);
				}
			}
		}
	}

	/** The result's map with its class, for fromStoredMap. */
	public static Map<String, Object> toStoredMap(SearchResult sr) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(sr.toMap());
		m.put(CLASS, sr.getClass().getName());
		m.put("playOnly", sr.isPlayOnly());
		if (sr.getDoneFile() != null) {
			m.put("doneFile", sr.getDoneFile().getPath());
		}
		return m;
	}

	/** A result rebuilt by its class's Map constructor; null if that fails. */
	@SuppressWarnings("rawtypes")
	public static SearchResult fromStoredMap(Map m) {
		try {
			SearchResult sr = Class.forName((String) m.get(CLASS)).asSubclass(SearchResult.class).getConstructor(Map.class).newInstance(m);
			sr.setPlayOnly(Boolean.TRUE.equals(m.get("playOnly")));
			if (m.get("doneFile") != null) {
				sr.setDoneFile(new File((String) m.get("doneFile")));
			}
			return sr;
		} catch (Exception e) {
			System.err.println("Playlist item not read: " + e + " " + m);
			return null;
		}
	}
}
