/*
 * Checks the sport-start notification's two JSON forms and how the page handles it. The stored map
 * form must parse back into an equal notification, while the page form carries the creation
 * timestamp as itemId. That timestamp is then the id the page's read and remove messages use
 * against the shared NotificationManager.
 */
package ru.quasatec.feature.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;

import ru.normevel.broadcast.BroadcastInfo;
import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.BroadcastState;
import ru.normevel.core.utils.JSON;

class NotificationTypesTest {
	@SuppressWarnings("unchecked")
	@Test
	void storedFormComesBackAndThePageFormCarriesTheItemId() throws Exception {
		// The start is an hour ahead and the timestamp 777 ms in the past, so the two longs differ
		// and each assertion shows which one a field holds.
		long start = System.currentTimeMillis() + 3600000, ts = System.currentTimeMillis() - 777;
		BroadcastSearchResult bsr = new BroadcastSearchResult(new BroadcastInfo(Arrays.asList("A", "B"), "42", new Date(start), BroadcastState.ANNOUNCED,
				Map.of("en", "A - B"), null));
		SportTranslationNotification n = new SportTranslationNotification(bsr, ts);
		// Round-trips the stored form through JSON text.
		SportTranslationNotification back = new SportTranslationNotification((Map<String, Object>) JSON.parse(JSON.toString(n.toMap())));
		assertEquals(n, back);
		assertEquals("sport", back.getEntityType());
		// The stored value field keeps the start time in milliseconds.
		assertEquals(start, back.toMap().get("value"));
		assertFalse(back.wasRead());
		Map<?, ?> page = (Map<?, ?>) JSON.parse(JSON.toString(n));
		assertEquals(ts, page.get("itemId"));
		assertEquals("TRANSLATION_START", page.get("type"));

		// The page calls need the window (a stand-in browser made here would take the plug-ins' player from it).
		com.galderia.azureus.ui.html.zona.ZonaWindow.open();
		NotificationManager.instance().addNotification(n);
		NotificationListener listener = new NotificationListener();
		// A read message with the timestamp as its id marks the notification read; the remove
		// message then drops it.
		listener.handleMessage(new BrowserMessage("notification", "read", Map.of("id", ts)));
		assertTrue(NotificationManager.instance().getNotification(ts).wasRead());
		listener.handleMessage(new BrowserMessage("notification", "remove", Map.of("id", ts)));
		assertNull(NotificationManager.instance().getNotification(ts));
	}
}
