/*
 * Plays sport, TV and radio items from the page, checking the VideoPlayer's current item, its
 * started flag and the page's track. plays is the step shared by the first two tests. The third
 * test clears TopListener's static maps by reflection, adds a favourite and a follow, and reloads
 * OpenMyPageListener's statics. It then checks how many links each result has and removes both.
 */
package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.tv.TVSearchResult;
import ru.quasatec.download.DownloadManager;

/** Sport, TV and radio against the broadcasts stand-in, the zbroadcast and zstream plug-ins and the player stand-in. */
class BroadcastWindowTest {
	/**
	 * Looks up the player from the ZonaBrowser singleton on every call.
	 */
	private static VideoPlayer vp() {
		return ZonaBrowser.getInstance().getVideoPlayer();
	}

	/** Plays id from the page and waits until the player runs it. */
	private static void plays(String id) {
		// JSON.toString turns the id into a quoted JavaScript string, so ids with ':' or '%' stay
		// valid in the script.
		eval("pl('play',{id:" + ru.normevel.core.utils.JSON.toString(id) + ",download:false})");
		assertTrue(until(() -> vp().getCurrentPlaying() != null && id.equals(vp().getCurrentPlaying().getId()) && vp().isPlaybackStarted()
				&& id.equals(eval("return trk && trk.id")), 15000), id);
	}

	@Test
	void sportPageStreamsOfTheLinkKindsPlay() throws Exception {
		open();
		eval("openEntity('sport@101','sport')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'sport' && /1.5 Mbit/.test(E('page').textContent)")), 15000));
		// The unchecked cast takes the page map's "bitems" entry as a list of item maps.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) ((BaseBroadcastSearchResult) ZonaBrowser.getInstance().getSearchResult("sport@101"))
				.getMapForBroadcastPage().get("bitems");
		for (String kind : new String[] { "sop:", "urn:channel:", "urn:webpage:" }) { // plug-ins zbroadcast, zstream; rtmp in a page
			// Picks the first item id holding that link kind; get() throws if there is none, which
			// fails the test.
			plays(items.stream().map(i -> (String) i.get("id")).filter(i -> i.contains(kind)).findFirst().get());
		}
		// A sop: link in the page plays through the broadcast plug-in too (which makes sop: known to java.net.URL).
		eval("E('page').insertAdjacentHTML('beforeend','<a id=\"sop\" href=\"sop://sport.backend.test:3912/sport-102\">sop</a>');E('sop').click()");
		// The id of a played page link ends with "@" and the link itself.
		assertTrue(until(() -> vp().getCurrentPlaying() != null && vp().getCurrentPlaying().getId().endsWith("@sop://sport.backend.test:3912/sport-102")
				&& vp().isPlaybackStarted(), 15000));
		// No pre-roll ad (the ad service has none), and skipping one leaves the stream playing.
		plays("sport@tv1@zona:?xt=urn:online:http%3A%2F%2Ftv.backend.test%2Flive%2Ftv-1.mp3");
		// Skipping when no ad is playing must not stop the stream.
		eval("pl('skipAd')");
		// until with a false condition serves as a fixed 500 ms pause.
		until(() -> false, 500);
		assertTrue(vp().isPlaybackStarted());
		assertEquals("none", eval("return E('skip').style.display"));
		// Closed so the next test starts with no item playing.
		eval("pl('close')");
	}

	@Test
	void radioPlaysWithoutADownload() throws Exception {
		open();
		eval("nav('radio')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'radio' && /Radio Wave/.test(E('page').textContent) && /Talk FM/.test(E('page').textContent)")), 15000));
		plays("radio2");
		// No download entry shows that radio was played without downloading.
		assertNull(DownloadManager.instance().getDownload("radio2"));
		eval("pl('close')");
	}

	@Test
	void uncachedBroadcastsAreFavouredAndComeBackAfterARestart() throws Exception {
		open();
		// These static maps are emptied by reflection so the results below are fetched fresh.
		for (String f : new String[] { "RESULTS", "BROADCAST_TOPS", "BROADCAST_LOADED" }) { // as at start: no list loaded yet
			java.lang.reflect.Field field = TopListener.class.getDeclaredField(f);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
		eval("pl('favorite',{id:'sport@103'});pl('follow',{id:'sport@tv2'})");
		assertTrue(until(() -> OpenMyPageListener.getSearchResult("sport@103") != null && OpenMyPageListener.getSearchResult("sport@tv2") != null, 15000));
		// initStatic reloads favourites and follows from saved state, so the results read next are
		// the reloaded ones.
		OpenMyPageListener.initStatic();
		BaseBroadcastSearchResult sport = (BaseBroadcastSearchResult) OpenMyPageListener.getSearchResult("sport@103");
		BaseBroadcastSearchResult tv = (BaseBroadcastSearchResult) OpenMyPageListener.getSearchResult("sport@tv2");
		try {
			assertTrue(sport instanceof BroadcastSearchResult && tv instanceof TVSearchResult);
			assertEquals(1, sport.getBroadcastLinks().size());
			// One link for the sport event and two for the TV channel are kept through the reload.
			assertEquals(2, tv.getBroadcastLinks().size());
		} finally {
			// Removed in the finally block so the next run starts without them.
			OpenMyPageListener.removeFavorite(sport, false);
			OpenMyPageListener.removeFollow(tv, false);
		}
	}
}
