package ru.normevel.tv;

import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;

/** A TV channel: its streams and its programmes ({title, start, end} in ms). */
public class TVSearchResult extends BaseBroadcastSearchResult {
	private final String id;
	private final String genre;
	private final List<BroadcastLink> links;
	private final List<Map<String, Object>> programList;

	public TVSearchResult(String id, String image, String name, Map<String, String> nameMap, String genre, List<BroadcastLink> links,
			List<Map<String, Object>> programList) {
		super(image, name, null, nameMap);
		this.id = id;
		this.genre = genre;
		this.links = links;
		this.programList = programList;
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
	public List<BroadcastLink> getBroadcastLinks() {
		return links;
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
