package ru.quasatec.feature.notifications;

import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * A notification: its stored form is toMap, its page form toJSONMap, which is also what JSON text
 * of it (the popup page, the notifications file) holds.
 */
public interface INotification extends JSON.Convertible {
	NotificationType getType();

	long getTimestamp();

	String getEntityType();

	boolean wasRead();

	void setRead();

	String getTitle();

	String getPreview();

	String getSearchResultId();

	Map<String, Object> toJSONMap();

	Map<String, Object> toMap();

	default void toJSON(JSON.Output out) {
		for (Map.Entry<String, Object> e : toJSONMap().entrySet()) {
			out.add(e.getKey(), e.getValue());
		}
	}

	default void fromJSON(@SuppressWarnings("rawtypes") Map map) {
		throw new UnsupportedOperationException("notifications are read back by NotificationManager");
	}
}
