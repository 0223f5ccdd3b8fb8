/*
 * Search result for one link of a channel, whose id the player plays; its name, description,
 * search type, image and localized names all come from the wrapped channel.
 */
package ru.normevel.broadcast;

import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.search.SearchResult;

/** The link of a channel now playing; id is the link's (<channel id>@<key>). */
public class BroadcastChannelSearchResult extends SearchResult {
	private final String id;
	private final BaseBroadcastSearchResult channel;

	public BroadcastChannelSearchResult(String id, BaseBroadcastSearchResult channel) {
		// The image argument can be null because getImageUrl reads the channel's image instead.
		super(null, channel.getName(), channel.getDesc(), false, true);
		this.id = id;
		this.channel = channel;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSearchType() {
		return channel.getSearchType();
	}

	@Override
	public String getImageUrl() {
		return channel.getImageUrl();
	}

	@Override
	public Map<String, String> getNameMap() {
		return channel.getNameMap();
	}
}
