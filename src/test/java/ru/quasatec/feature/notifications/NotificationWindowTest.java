/*
 * Runs notifications through the real window. It covers reminders for a followed broadcast, a
 * quality-rise popup for a followed film, the movie-of-the-day popup alongside a sport popup, and
 * the notifications page. Page state is read and driven through eval on the main window and
 * evaluate on popup browsers. until polls a condition up to a timeout, since popups and reminder
 * threads appear asynchronously. checkNotifications is private, so it is reached by reflection and
 * run on its own thread while the test thread polls for the popup.
 */
package ru.quasatec.feature.notifications;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import ru.normevel.broadcast.BroadcastInfo;
import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.BroadcastState;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.zona.ZonaSearchProvider;

/** Notifications against the search and sport stand-ins: reminders, the movie-of-the-day check, the popup and the page. */
class NotificationWindowTest {
	private static long reminders() {
		// Counts live reminder threads for sport@102 by thread name; a followed broadcast should
		// have two.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("WaitFor_sport@102")).count();
	}

	/** The open popups' pages. */
	private static List<Browser> popups() {
		List<Browser> l = new ArrayList<Browser>();
		for (Shell s : Display.getDefault().getShells()) {
			for (Control c : s.getChildren()) {
				// Only browsers that are not disposed and show notification.html count as popups.
				if (c instanceof Browser && !c.isDisposed() && ((Browser) c).getUrl().endsWith("notification.html")) {
					l.add((Browser) c);
				}
			}
		}
		return l;
	}

	private static Browser popup(String type) {
		for (Browser b : popups()) {
			// Picks the popup whose page reports the given type.
			if (type.equals(b.evaluate("return n && n.type"))) {
				return b;
			}
		}
		return null;
	}

	@Test
	void aFollowedBroadcastIsRemindedHalfAnHourBeforeAndAtTheStart() throws Exception {
		open();
		NotificationManager nm = NotificationManager.instance();
		// Stops any reminders left from earlier runs so the count starts at zero.
		nm.stopNotificationService();
		assertTrue(until(() -> reminders() == 0, 5000));
		eval("nav('sport')"); // sport@102 starts 30 to 90 minutes from now
		assertTrue(until(() -> ZonaBrowser.getInstance().getSearchResult("sport@102") != null, 15000));
		// Following from the page schedules the reminders, which the next check counts as two
		// threads.
		eval("pl('follow',{id:'sport@102'})");
		try {
			assertTrue(until(() -> reminders() == 2, 10000));
			// a reminder's thread starts before its timer is listed: stop again until both are gone
			assertTrue(until(() -> { nm.stopNotificationService(); return reminders() == 0; }, 5000));
			nm.startNotificationService(); // as at the program's start
			assertTrue(until(() -> reminders() == 2, 5000), "both reminders again, not only the early one");
		} finally {
			nm.stopNotificationService();
			// Unfollows so later runs and tests see no followed broadcast.
			OpenMyPageListener.removeFollow(ZonaBrowser.getInstance().getSearchResult("sport@102"), false);
		}
	}

	@Test
	void aFollowedFilmWhoseQualityRoseRaisesAQualityPopup() throws Exception {
		open();
		NotificationManager nm = NotificationManager.instance();
		// Only the high-quality follow check is on; the movie-of-the-day check is off so no other
		// popup appears.
		COConfigurationManager.setParameter("motd-notification", false);
		COConfigurationManager.setParameter("follow-notification-high", true);
		Method check = NotificationManager.class.getDeclaredMethod("checkNotifications", Map.class);
		check.setAccessible(true);
		// followed when it was medium; the server now has a high torrent of it
		Map<String, Map<String, Object>> states = new HashMap<String, Map<String, Object>>();
		// The followed film's stored state has quality and audio quality 2, which the check
		// compares with what the server now has.
		states.put("1001", new HashMap<String, Object>(Map.of("quality", 2, "audio_quality", 2)));
		new Thread(() -> {
			try {
				check.invoke(nm, states);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		try {
			assertTrue(until(() -> popup("QUALITY") != null, 20000));
		} finally {
			// The setting is restored even if no popup arrives.
			COConfigurationManager.setParameter("follow-notification-high", false);
		}
		long id = ((Number) popup("QUALITY").evaluate("return n.itemId")).longValue();
		// Clicking the close control must close the popup; the notification is then removed by its
		// itemId.
		popup("QUALITY").evaluate("document.getElementById('c').click()");
		assertTrue(until(() -> popups().isEmpty(), 10000));
		nm.remove(id);
	}

	@Test
	void theMovieOfTheDayCheckRaisesAPopupThatOpensTheFilm() throws Exception {
		open();
		NotificationManager nm = NotificationManager.instance();
		for (Object n : (Object[]) JSON.parse(nm.toJSON())) { // a movie of the day already known is not raised again
			if ("MOVIE_OF_THE_DAY".equals(((Map<?, ?>) n).get("type"))) {
				nm.remove(((Number) ((Map<?, ?>) n).get("itemId")).longValue());
			}
		}
		// Turns the movie-of-the-day check on so the run below raises it.
		COConfigurationManager.setParameter("motd-notification", true);
		Method check = NotificationManager.class.getDeclaredMethod("checkNotifications", Map.class);
		check.setAccessible(true);
		new Thread(() -> {
			try {
				check.invoke(nm, new HashMap<String, Map<String, Object>>());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// Reads the expected film from the provider so the popup's entityId can be matched against
		// it.
		String film = ZonaSearchProvider.getMovieOfTheDay().getId();
		assertTrue(until(() -> popup("MOVIE_OF_THE_DAY") != null && film.equals(popup("MOVIE_OF_THE_DAY").evaluate("return n.entityId")), 20000));
		long id = ((Number) popup("MOVIE_OF_THE_DAY").evaluate("return n.itemId")).longValue();

		// A sport reminder gets its own popup; its close button closes only that one.
		BroadcastSearchResult match = new BroadcastSearchResult(new BroadcastInfo(Arrays.asList("A", "B"), "7", new Date(), BroadcastState.ONLINE, null, null));
		SportTranslationNotification reminder = new SportTranslationNotification(match, System.currentTimeMillis());
		nm.addNotification(reminder);
		// Shown from another thread, like the checkNotifications call above.
		new Thread(() -> NotificationBrowser.INSTANCE.showNotification(reminder)).start();
		assertTrue(until(() -> popups().size() == 2 && popup("TRANSLATION_START") != null, 10000));
		popup("TRANSLATION_START").evaluate("document.getElementById('c').click()");
		// Closing it marks the reminder read and leaves the movie popup open.
		assertTrue(until(() -> popups().size() == 1 && reminder.wasRead(), 10000));
		nm.remove(reminder.getTimestamp());

		// The open control must close the popup, mark the notification read and bring the main
		// window to the film's page.
		popup("MOVIE_OF_THE_DAY").evaluate("document.getElementById('o').click()");
		assertTrue(until(() -> popups().isEmpty() && nm.getNotification(id).wasRead()
				&& film.equals(eval("return (cur == 'movie' || cur == 'episode') && mv.itemId")), 15000));
		eval("nav('notifications')");
		// The notifications page must show a card for the film.
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'notifications' && document.querySelector('.card[data-id=\"" + film + "\"]') != null")), 10000));
		// Removes the notification through the page's message path, which deletes it from the
		// manager.
		eval("send(IDS.notification,'remove',{id:" + id + "})");
		assertTrue(until(() -> nm.getNotification(id) == null, 10000));
	}
}
