/*
 * A sport broadcast result, made either from parser output or from the map toMap wrote. Its id is
 * the broadcast id with ID_PREFIX in front. Its links are read once through the BroadcastInfo's
 * parser and then cached; getBroadcastLinks is synchronized so concurrent first calls do a single
 * read.
 */
package ru.normevel.broadcast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.variables.Variable;

/** A sport broadcast; its links are read once, when first needed. */
public class BroadcastSearchResult extends BaseBroadcastSearchResult {
	protected final BroadcastInfo broadcastInfo;
	private List<BroadcastLink> links;

	public BroadcastSearchResult(BroadcastInfo info) {
		// The names are joined into the display name, so ["A", "B"] gives "A - B". A null nameMap
		// becomes an empty map in the base class.
		super(info.image, String.join(" - ", info.getNames()), null, info.getNameMap());
		this.broadcastInfo = info;
	}

	/** Restores what toMap wrote (My page); its links are read from the sport host again. */
	public BroadcastSearchResult(Map<String, Object> m) {
		// "itemId" loses its ID_PREFIX, so "sport@42" gives id "42". The title becomes a
		// one-element names list, so the same name is rebuilt. The outcome, image and localized
		// names are not restored.
		this(new BroadcastInfo(Arrays.asList(Utils.getString(m, "title")), Utils.getString(m, "itemId").substring(ID_PREFIX.length()),
				new Date(Utils.getLong(m, "date")), BroadcastState.valueOf(Utils.getString(m, "state")), null,
				new BroadcastParser(Variable.SPORT_SEARCH_HOST.getValue())));
		broadcastInfo.genre = Utils.getString(m, "genre", null);
	}

	@Override
	public String getId() {
		// This is the inverse of the map constructor's prefix stripping: "42" becomes "sport@42".
		return ID_PREFIX + broadcastInfo.getId();
	}

	@Override
	public String getSearchType() {
		return "sport";
	}

	public Date getDate() {
		return broadcastInfo.getDate();
	}

	/** The name, with the result once there is one: "A - B (2:1)". */
	public String getNameWithOutcome() {
		return StringHelper.isEmpty(broadcastInfo.outcome) ? getName() : getName() + " (" + broadcastInfo.outcome + ")";
	}

	@Override
	public synchronized List<BroadcastLink> getBroadcastLinks() throws IOException {
		// Only a successful read is cached, including an empty list. If the read throws, links
		// stays null and the next call tries again.
		if (links == null) {
			links = broadcastInfo.parseBroadcastLinks(null, null);
		}
		return links;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		// The date is written as epoch milliseconds and the state as its constant name, so the map
		// constructor's getLong and valueOf read them back. The genre may be null.
		map.put("date", String.valueOf(getDate().getTime()));
		map.put("state", String.valueOf(broadcastInfo.getState()));
		map.put("genre", broadcastInfo.genre);
		return map;
	}
}
