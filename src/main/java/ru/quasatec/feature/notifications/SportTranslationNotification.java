/*
 * Notification for a broadcast's start time in milliseconds, taken from the broadcast's date when
 * created and read from the stored map's value key when loaded.
 */
package ru.quasatec.feature.notifications;

import java.util.Map;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.search.ZonaSearchException;

/** A followed sport broadcast starts soon or now; value is its start (ms). */
public class SportTranslationNotification extends Notification {
	private final long start;

	public SportTranslationNotification(BroadcastSearchResult broadcast, long timestamp) {
		super(broadcast, timestamp);
		// Epoch milliseconds of the broadcast date.
		start = broadcast.getDate().getTime();
	}

	public SportTranslationNotification(Map<String, Object> map) throws ZonaSearchException {
		super(map);
		start = ru.normevel.core.utils.Utils.getLong(map, KEY_VALUE);
	}

	public NotificationType getType() {
		return NotificationType.TRANSLATION_START;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put(KEY_VALUE, start);
		return map;
	}
}
