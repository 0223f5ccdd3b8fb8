/*
 * Notification that lists episode numbers, kept as strings, which are copied in when it is created
 * and read back from the stored map's value key.
 */
package ru.quasatec.feature.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaEntitySearchResult;

/** New episodes of a followed serial; value is their numbers ("S07E20", ...). */
public class SeriesNotification extends Notification {
	/**
	 * getEpisodes hands out this live list, not a copy.
	 */
	private final List<String> episodes = new ArrayList<String>();

	public SeriesNotification(ZonaEntitySearchResult entity, List<String> episodes, long timestamp) {
		super(entity, timestamp);
		this.episodes.addAll(episodes);
	}

	public SeriesNotification(Map<String, Object> map) throws ZonaSearchException {
		super(map);
		Object value = map.get(KEY_VALUE);
		// The stored value may come back as an array or as a list, so both forms are accepted; any
		// other value, null included, leaves the list empty.
		if (value instanceof Object[]) {
			for (Object e : (Object[]) value) {
				// Each element goes through String.valueOf, so a non-string such as 7 becomes "7".
				episodes.add(String.valueOf(e));
			}
		} else if (value instanceof List) {
			for (Object e : (List<?>) value) {
				episodes.add(String.valueOf(e));
			}
		}
	}

	public NotificationType getType() {
		return NotificationType.SERIES;
	}

	public List<String> getEpisodes() {
		return episodes;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		// A copy goes into the map, so later changes to the map do not change this notification.
		map.put(KEY_VALUE, new ArrayList<String>(episodes));
		return map;
	}
}
