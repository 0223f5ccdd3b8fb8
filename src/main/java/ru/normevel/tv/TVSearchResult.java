/*
 * Represents a TV channel with its stream links and programme list. A channel built from
 * channels.json gets its links directly. One restored from its toMap form has none, so
 * getBroadcastLinks downloads the host's channel list, takes the links of the channel whose
 * prefixed id matches, and caches them.
 */
package ru.normevel.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.Utils;
import ru.quasatec.variables.Variable;

/** A TV channel: its streams and its programmes ({title, start, end} in ms). */
public class TVSearchResult extends BaseBroadcastSearchResult {
	private final String id;
	private final String genre;
	/**
	 * Not final: null means not yet read, and getBroadcastLinks fills it later.
	 */
	private List<BroadcastLink> links;
	private final List<Map<String, Object>> programList;

	public TVSearchResult(String id, String image, String name, Map<String, String> nameMap, String genre, List<BroadcastLink> links,
			List<Map<String, Object>> programList) {
		super(image, name, null, nameMap);
		this.id = id;
		this.genre = genre;
		this.links = links;
		this.programList = programList;
	}

	/** Restores what toMap wrote (My page); its streams are the TV host's for the channel, read when first needed. */
	public TVSearchResult(Map<String, Object> m) {
		// itemId carries ID_PREFIX + "tv" before the channel id, as getId builds it; the prefix is
		// cut off so getId does not repeat it. Programmes are not restored and start empty.
		this(Utils.getString(m, "itemId").substring((ID_PREFIX + "tv").length()), Utils.getString(m, "imageUrl", null), Utils.getString(m, "title"), null,
				Utils.getString(m, "genre", null), null, new ArrayList<Map<String, Object>>());
	}

	@Override
	public String getId() {
		return ID_PREFIX + "tv" + id;
	}

	@Override
	public String getSearchType() {
		return "tv";
	}

	@Override
	public synchronized List<BroadcastLink> getBroadcastLinks() throws IOException {
		if (links == null) {
			for (TVSearchResult c : BaseTVParser.parseChannels(Variable.TV_SEARCH_HOST.getValue())) {
				// With no match, links stay null and the next call downloads again; if several
				// channels match, the last one wins.
				if (c.getId().equals(getId())) {
					links = c.links;
				}
			}
		}
		// Callers get an empty list, never null.
		return links != null ? links : new ArrayList<BroadcastLink>();
	}

	public List<Map<String, Object>> getProgramList() {
		return programList;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put("genre", genre);
		return map;
	}
}
