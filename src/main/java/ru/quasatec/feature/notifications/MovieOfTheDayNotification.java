/*
 * Notification for the film of the day; it adds nothing to the base class except reporting
 * MOVIE_OF_THE_DAY as its type, from either constructor.
 */
package ru.quasatec.feature.notifications;

import java.util.Map;

import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaEntitySearchResult;

/** The film of the day. */
public class MovieOfTheDayNotification extends Notification {
	/**
	 * Builds the notification from a search result at the given time.
	 */
	public MovieOfTheDayNotification(ZonaEntitySearchResult entity, long timestamp) {
		super(entity, timestamp);
	}

	public MovieOfTheDayNotification(Map<String, Object> map) throws ZonaSearchException {
		super(map);
	}

	public NotificationType getType() {
		return NotificationType.MOVIE_OF_THE_DAY;
	}
}
