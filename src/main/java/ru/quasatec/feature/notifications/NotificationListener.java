/*
 * Handles the page's "read" and "remove" messages for one notification, found through
 * NotificationManager by the message's numeric id, then refreshes the item counters.
 */
package ru.quasatec.feature.notifications;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.util.Map;

/**
 * The main page's "notification" messages on the notifications page: read and remove, each with
 * id = the notification's itemId (its timestamp).
 */
public class NotificationListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "notification";

	public NotificationListener() {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map<?, ?> map = message.getDecodedMap();
		// A message without a decoded map, or with a non-numeric id, is ignored and leaves the
		// counters unchanged.
		Object id = map == null ? null : map.get("id");
		if (!(id instanceof Number)) {
			return;
		}
		// The id is used as a timestamp, so 1700000000000.0 from the page becomes 1700000000000.
		long timestamp = ((Number) id).longValue();
		NotificationManager manager = NotificationManager.instance();
		if ("read".equals(message.getOperationId())) {
			Notification n = manager.getNotification(timestamp);
			if (n != null) {
				n.setRead();
			}
		} else if ("remove".equals(message.getOperationId())) {
			manager.remove(timestamp);
		} else {
			// Unknown operations return early so the counters are refreshed only after a read or a
			// remove.
			return;
		}
		OpenMyPageListener.updateItemCounters();
	}
}
