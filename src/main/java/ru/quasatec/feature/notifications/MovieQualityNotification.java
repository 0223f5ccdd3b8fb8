/*
 * Notification that carries a quality number: taken from the search result when created, and read
 * from the stored map's value key when loaded.
 */
package ru.quasatec.feature.notifications;

import java.util.Map;

import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaEntitySearchResult;

/** A followed film came out in a better quality; value is that quality. */
public class MovieQualityNotification extends Notification {
	/**
	 * May be null, since it is a boxed Integer taken as it comes from the entity or the map.
	 */
	private final Integer quality;

	public MovieQualityNotification(ZonaEntitySearchResult entity, long timestamp) {
		super(entity, timestamp);
		quality = entity.getQuality();
	}

	public MovieQualityNotification(Map<String, Object> map) throws ZonaSearchException {
		super(map);
		quality = ru.normevel.core.utils.Utils.getInt(map, KEY_VALUE);
	}

	public NotificationType getType() {
		return NotificationType.QUALITY;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		// Writes the quality under the value key, which is where the map constructor reads it
		// back.
		map.put(KEY_VALUE, quality);
		return map;
	}
}
