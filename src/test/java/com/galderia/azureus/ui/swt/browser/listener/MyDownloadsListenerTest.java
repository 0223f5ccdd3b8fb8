package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import ru.quasatec.download.DownloadManager;

/** The downloads page over the core stand-in's downloads and plain-URL downloads. */
class MyDownloadsListenerTest {
	@BeforeEach
	void window() throws Exception {
		ZonaBrowser zb = open();
		assertTrue(until(() -> zb.getPlayListener() != null, 30000));
	}

	/** True once the downloads page holds a row of id whose fields match (a JS condition on d). */
	private static boolean row(String id, String cond) {
		// (the start page's late answers may have replaced the downloads page)
		return until(() -> Boolean.TRUE.equals(eval("if(!E('dlt'))openDownloads();var d=dl['" + id + "'];return !!d&&(" + cond + ")")), 20000);
	}

	@Test
	void keepsASerialsDownloadsListsThemWithProgressAndRemovesOne() throws Exception {
		for (String id : new String[] { "t850410", "t850411" }) {
			// Earlier runs may have left these downloads, so they are removed first and the
			// progress and status checks start from nothing.
			DownloadManager.instance().remove(id, true);
		}
		// A 4 KB/s cap keeps the episode downloading long enough to see progress between 0 and
		// 100. The finally block sets the cap back to 0, after which the test waits for the
		// download to be done.
		COConfigurationManager.setParameter("Max Download Speed KBs", 4);
		try {
			// Playing episode e2001 with download:true starts the serial's downloads, and the page
			// switches to the episode list.
			eval("send('player','play',{id:'e2001',download:true});openDownloads('episode')");
			assertTrue(row("t850410", "d.status=='downloading'&&d.type=='episode'&&d.progress>0&&d.progress<100"));
			assertTrue(row("t850411", "d.name=='North.Wind.S02'"));
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return /North.Wind.S01/.test(E('dlt').textContent)")), 5000));
		} finally {
			COConfigurationManager.setParameter("Max Download Speed KBs", 0);
		}
		assertTrue(row("t850410", "d.status=='done'&&d.progress==100"));
		assertTrue(new File(PlayListener.getDownloadDir(false), "North.Wind.S01/North.Wind.S01E03.mp4").isFile());
		// played from the list, it stays a kept download
		eval("E('dlt').querySelector('tr[data-id=t850410] button').click()");
		// The playing id must start with the download id plus an underscore, and playback must
		// have really started.
		assertTrue(until(() -> DownloadManager.instance().getCurrentDownloadPlaying().startsWith("t850410_")
				&& ZonaBrowser.getInstance().getVideoPlayer().isPlaybackStarted(), 20000));
		// Played from the list, the download stays a normal download and does not turn play-only.
		assertFalse(DownloadManager.instance().getDownload("t850410").isPlayOnly());
		eval("pl('close')");

		// The second button of t850411's row removes that row, and a remove for id t0 follows;
		// afterwards t850410 must still be there.
		eval("E('dlt').querySelector('tr[data-id=t850411] button+button').click();send('downloads','remove',{id:'t0',status:'done'})");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return !dl['t850411'] && !!dl['t850410']")), 10000));
		assertNull(DownloadManager.instance().getDownload("t850411"));
	}

	@Test
	void addsUrlsAndTorrentFilesOpenedFromThePage() throws Exception {
		GlobalManager gm = AzureusCoreFactory.getSingleton().getGlobalManager();
		String hash = "607D21C7C78CC9CD5E678A8BFE6B4B0DF7494BF3";
		// The torrent is removed from the core first, so adding it again has to produce a fresh
		// row.
		if (gm.getDownloadManager(hash) != null) {
			gm.removeDownloadManager(gm.getDownloadManager(hash), true, true);
		}
		File torrent = Files.createTempFile("opened", ".torrent").toFile();
		Files.copy(new File(GlobalManager.getSwarmDir(), "torrents/" + hash + ".torrent").toPath(), torrent.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// JSON.toString quotes the path as a JS string literal, so backslashes or quotes in it
		// can't break the script.
		eval("openDownloads('done');E('turl').value=" + ru.normevel.core.utils.JSON.toString(torrent.getPath()) + ";E('turl').nextSibling.click()");
		assertTrue(row(hash, "d.name=='Quiet.Harbour.2010.SD.mp4'&&d.status=='done'"));

		// handleUrl: an audio URL becomes a music download; an address that isn't there an error
		eval("send('torrent','add',{url:'http://sport.backend.test/live/p2-track.mp3'})");
		// The page's filter dlf switches to music once the audio URL is taken as a music download.
		assertTrue(until(() -> "music".equals(eval("return dlf")), 10000));
		eval("send('torrent','add',{url:'http://sport.backend.test/missing/p2.mp4'})");
		// Counts matching rows across all of dl: the audio file done as music and the missing
		// address in error. Both are required, so n must reach 2.
		assertTrue(until(() -> Boolean.TRUE.equals(eval("var n=0;for(var k in dl){var d=dl[k];if(d.name=='p2-track.mp3'&&d.type=='music'&&d.status=='done'||d.name=='p2.mp4'&&d.status=='error')n++}return n==2")), 20000));
		assertTrue(new File(PlayListener.getDownloadDir(false), "music/p2-track.mp3").length() > 0);
	}
}
