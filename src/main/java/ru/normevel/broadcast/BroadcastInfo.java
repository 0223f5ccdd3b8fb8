/*
 * Data of one sport broadcast as the sport host lists it, plus the parser that found it, which
 * reads its links when asked. The constructor keeps the given list and map as they are, without
 * copying them.
 */
package ru.normevel.broadcast;

import java.io.IOException;
import java.net.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BroadcastLink;

/** A sport broadcast as listed: its sides' names, start, state, localized titles. */
public class BroadcastInfo {
	private final List<String> names;
	private final String id;
	private final Date date;
	private final BroadcastState state;
	private final Map<String, String> nameMap;
	private final IBroadcastParser parser;
	/**
	 * These three are not final: BroadcastParser and BroadcastSearchResult in this package set
	 * them after construction, and each stays null when its source has no value.
	 */
	String genre;
	String outcome;
	String image;

	public BroadcastInfo(List<String> names, String id, Date date, BroadcastState state, Map<String, String> nameMap, IBroadcastParser parser) {
		this.names = names;
		this.id = id;
		this.date = date;
		this.state = state;
		this.nameMap = nameMap;
		this.parser = parser;
	}

	/** Its links, read by parser (the one that listed it when null). */
	public List<BroadcastLink> parseBroadcastLinks(IBroadcastParser parser, Proxy proxy) throws IOException {
		return (parser != null ? parser : this.parser).parseBroadcastLinks(this, proxy);
	}

	public List<String> getNames() {
		return names;
	}

	public String getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public BroadcastState getState() {
		return state;
	}

	public Map<String, String> getNameMap() {
		return nameMap;
	}
}
