package ru.normevel.broadcast.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.search.SearchResult;

/** A channel or broadcast with several streams; ids start with "sport@" (the player's route). */
public abstract class BaseBroadcastSearchResult extends SearchResult {
	public static final String ID_PREFIX = "sport@";
	private final Map<String, String> nameMap;

	public BaseBroadcastSearchResult(String imageUrl, String name, String desc, Map<String, String> nameMap) {
		super(imageUrl, name, desc, false, true);
		this.nameMap = nameMap == null ? Collections.<String, String>emptyMap() : nameMap;
	}

	public abstract List<BroadcastLink> getBroadcastLinks() throws IOException;

	@Override
	public Map<String, String> getNameMap() {
		return nameMap;
	}

	/**
	 * The link to play for options.lang (preferred languages, best first): the one with the
	 * earliest preferred language, then the highest bitrate; null when there is no link.
	 */
	public Map<String, Object> getBestBroadcastLink(Map<String, Object> options) throws IOException {
		Object lang = options == null ? null : options.get("lang");
		List<?> preferred = lang instanceof List ? (List<?>) lang : Collections.emptyList();
		BroadcastLink best = null;
		int bestRank = 0;
		for (BroadcastLink link : getBroadcastLinks()) {
			List<String> langs = Arrays.asList(link.languages.split(" "));
			int rank = preferred.size();
			for (int i = 0; i < preferred.size(); i++) {
				if (langs.contains(String.valueOf(preferred.get(i)))) {
					rank = i;
					break;
				}
			}
			if (best == null || rank < bestRank || (rank == bestRank && link.bitrate > best.bitrate)) {
				best = link;
				bestRank = rank;
			}
		}
		return best == null ? null : best.getMap(this);
	}

	public BroadcastLink getBroadcastLink(String key) throws IOException {
		for (BroadcastLink link : getBroadcastLinks()) {
			if (link.url.equals(key)) {
				return link;
			}
		}
		return null;
	}

	/** The page's fields and bitems, the items of its links. */
	public Map<String, Object> getMapForBroadcastPage() throws IOException {
		Map<String, Object> map = new HashMap<String, Object>(toMap());
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (BroadcastLink link : getBroadcastLinks()) {
			items.add(link.getMap(this));
		}
		map.put("bitems", items);
		return map;
	}
}
