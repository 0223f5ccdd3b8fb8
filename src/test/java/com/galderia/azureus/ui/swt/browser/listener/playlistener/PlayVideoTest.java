/*
 * Plays films and serial episodes and checks three things: the file id DownloadManager says is
 * playing, the player's started flag and its position. The @BeforeEach method opens the window,
 * waits for the play listener and keeps the VideoPlayer in the static vp. It also replaces the
 * page's error display so messages collect in errs. Each test closes the player so the next one
 * starts idle.
 */
package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.ui.html.zona.CurrentTimeSync;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.normevel.core.utils.Utils;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.i18n.MessageText;

/** Films and serials from their torrents through the core stand-in and the player stand-in. */
class PlayVideoTest {
	/**
	 * Set by window() before each test.
	 */
	private static VideoPlayer vp;

	@BeforeEach
	void window() throws Exception {
		ZonaBrowser zb = open();
		assertTrue(until(() -> zb.getPlayListener() != null, 30000));
		vp = zb.getVideoPlayer();
		// Errors are pushed to errs instead of being shown, so tests can read them with
		// errs.join().
		eval("window.errs=[];showSystemErrorMessage=function(m){errs.push(m)}");
	}

	/**
	 * Holds when the file is playing and its position has reached from seconds; it waits up to 20
	 * s.
	 */
	private static boolean playing(String fileId, double from) {
		return until(() -> fileId.equals(DownloadManager.instance().getCurrentDownloadPlaying()) && vp.isPlaybackStarted() && vp.getCurrentTimeSecs() >= from, 20000);
	}

	/**
	 * String.valueOf turns a null result into "null" rather than throwing.
	 */
	private static String page(String js) {
		return String.valueOf(eval("return " + js));
	}

	@Test
	void playsAFilmsBestTorrentAndResumesWhereItWasClosed() {
		eval("send('player','play',{id:'e1002',download:false})");
		assertTrue(playing("t850405_0", 0));
		assertEquals(150, vp.getDurationInSeconds());
		assertEquals("Последний рейс", page("E('ptitle').textContent"));
		assertTrue(new File(PlayListener.getDownloadDir(false), "The.Last.Flight.2012.HD.mp4").isFile());

		// Moves the slider the way the page does while dragging it: start, set the value, stop.
		eval("seekStart();E('seek').value=40;seekStop()");
		// the player's next position moves the page's slider on
		assertTrue(until(() -> vp.getCurrentTimeSecs() > 60 && Double.parseDouble(page("E('seek').value")) > 40, 5000));
		eval("pl('pause')");
		// The first pause lets a position already on its way arrive before the value is read.
		until(() -> false, 700);
		double at = vp.getCurrentTimeSecs();
		until(() -> false, 1200);
		// A paused player keeps the same position across 1.2 s.
		assertEquals(at, vp.getCurrentTimeSecs());
		eval("pl('minimize')");
		assertTrue(until(() -> !ZonaBrowser.getInstance().isVideoPlayerVisible(), 5000));
		eval("E('vol').value=30;E('mute').checked=true;vol()");
		// Volume and mute set in the page are stored in the configuration.
		assertTrue(until(() -> COConfigurationManager.getIntParameter("Global player volume") == 30 && COConfigurationManager.getBooleanParameter("Player mute setting"), 5000));
		eval("pl('close')");
		assertTrue(until(() -> vp.getVideoIdForPlaying() == null && page("E('ptitle').textContent").isEmpty(), 5000));
		// The position at close is saved under the entity id e1002 and equals the paused position.
		assertEquals(at, ((Number) CurrentTimeSync.getInstance().getLocal("e1002").get("time")).doubleValue());

		eval("send('player','play',{id:'e1002',download:false})");
		// Reopening resumes at or after the saved position.
		assertTrue(playing("t850405_0", at));
		// Volume and mute are put back before closing so later tests start from these values.
		eval("E('vol').value=50;E('mute').checked=false;vol();pl('close')");
		assertTrue(until(() -> vp.getVideoIdForPlaying() == null, 5000));
	}

	@Test
	void anotherInstalledPlayerKeepsTheShownPlayerShown() throws Exception {
		ZonaBrowser zb = ZonaBrowser.getInstance();
		eval("send('player','play',{id:'e1002',download:false})");
		assertTrue(playing("t850405_0", 0));
		assertTrue(until(() -> zb.isVideoPlayerVisible(), 5000));
		// initCurrentMediaPlayer runs on its own thread, and the test waits for that thread to
		// end.
		Thread t = new Thread(() -> zb.initCurrentMediaPlayer("zstream"));
		t.start();
		assertTrue(until(() -> !t.isAlive(), 10000));
		until(() -> false, 500);
		// Even after the current media player is cleared, the video player stays shown.
		zb.setCurrentMediaPlayer(null);
		assertTrue(zb.isVideoPlayerVisible());
		eval("pl('close')");
		assertTrue(until(() -> vp.getVideoIdForPlaying() == null, 5000));
	}

	@Test
	void stepsThroughASerialsEpisodesAcrossItsTorrents() {
		// Season '2' starts at S02E01 in t850411_0; prev crosses to t850410_2, and next twice
		// reaches t850411_1.
		eval("send('player','play',{id:'e2001',download:false,season:'2'})");
		assertTrue(playing("t850411_0", 0));
		assertTrue(page("E('ptitle').textContent").endsWith("S02E01"));
		eval("pl('prev')");
		assertTrue(playing("t850410_2", 0));
		eval("pl('next')");
		assertTrue(playing("t850411_0", 0));
		eval("pl('next')");
		assertTrue(playing("t850411_1", 0));
		assertEquals("S02E02", vp.getCurrentEpisode("e2001"));
		// a season that is no number
		eval("send('player','play',{id:'e2001',download:false,season:'x'})");
		// A season that is not a number yields an error starting with the Common.error text.
		assertTrue(until(() -> page("errs.join()").startsWith(MessageText.getString("Common.error")), 10000));
		eval("pl('close')");
	}

	@Test
	void playsEntitiesAndTorrentsHandedToTheProgram() throws Exception {
		ZonaBrowser zb = ZonaBrowser.getInstance();
		// 97304 plays; 97305 yields an error naming its id; 6034 with false fills its page
		// instead.
		zb.handleEntity(Utils.longToStrid(97304), true);
		assertTrue(playing("t850406_0", 0));
		assertTrue(until(() -> "movie".equals(page("cur")), 10000));
		// A torrent handed in by its hash plays the file id made of that hash and "_0".
		zb.playExternalTorrentino("C0CF18CA6E775CC0E5BEA7D0F3F23B51774E8854", true);
		assertTrue(playing("C0CF18CA6E775CC0E5BEA7D0F3F23B51774E8854_0", 0));
		zb.handleEntity(Utils.longToStrid(97305), true);
		assertTrue(until(() -> page("errs.join()").contains(Utils.longToStrid(97305)), 10000));
		zb.handleEntity(Utils.longToStrid(6034), false); // a film with no playable torrent: its page is filled
		assertTrue(until(() -> page("String(mv.itemId)").contains("6034"), 10000));
		eval("pl('close')");
	}
}
