/*
 * Tests two things against a fresh temporary user folder set for the whole class. The first test
 * stores per-item playback state in CurrentTimeSync, writes it, changes it and re-reads it after
 * each init(). This shows that an unforced write soon after another is skipped while a forced one
 * lands. The second test checks that applying InitXMLLoader's start-up parameters keeps a value
 * the user set and leaves a removed one reading true.
 */
package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

class CurrentTimeSyncTest {
	private static String oldUserDir;

	@BeforeAll
	static void userDir() throws Exception {
		// System.setProperty returns the previous value, which is kept so restore() can put it
		// back or clear it when there was none. Every file this class writes goes into the new
		// temporary folder.
		oldUserDir = System.setProperty(FileUtil.USER_DIR_PROPERTY, Files.createTempDirectory("cts").toString());
	}

	@AfterAll
	static void restore() {
		if (oldUserDir == null) {
			System.clearProperty(FileUtil.USER_DIR_PROPERTY);
		} else {
			System.setProperty(FileUtil.USER_DIR_PROPERTY, oldUserDir);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void keepsPlaybackStateAcrossRestartsAndThrottlesUnforcedWrites() {
		CurrentTimeSync.init();
		Map state = new HashMap();
		state.put("episode", "S01E02");
		state.put("time", 12.5);
		state.put("audioListId", new Object[] { "1", "2" });
		CurrentTimeSync.getInstance().putLocal("e7", state);
		CurrentTimeSync.getInstance().fixCurrentTime(false);
		state.put("time", 99.0);
		// Written a moment ago: an unforced write waits.
		CurrentTimeSync.getInstance().fixCurrentTime(false);
		// init() reloads from the file, so the time read back is the 12.5 of the first write, not
		// the 99.0 set afterwards.
		CurrentTimeSync.init();
		assertEquals(12.5, ((Number) CurrentTimeSync.getInstance().getLocal("e7").get("time")).doubleValue());

		CurrentTimeSync.getInstance().getLocal("e7").put("time", 99.0);
		// A forced write ignores the throttle. After the next init() the map holds 99.0 along with
		// the episode and the audio id array.
		CurrentTimeSync.getInstance().fixCurrentTime(true);
		CurrentTimeSync.init();
		Map read = CurrentTimeSync.getInstance().getLocal("e7");
		assertEquals(99.0, ((Number) read.get("time")).doubleValue());
		assertEquals("S01E02", read.get("episode"));
		assertArrayEquals(new Object[] { "1", "2" }, (Object[]) read.get("audioListId"));
		assertNull(CurrentTimeSync.getInstance().getLocal("other"));
		assertTrue(new File(FileUtil.getUserDir(), CurrentTimeSync.FILE).isFile());
	}

	@Test
	void startUpParametersDoNotOverrideTheUsersOwn() {
		// The user sets autosync to false before the loader runs; motd-notification is removed, so
		// only the loader or a default can give it a value.
		COConfigurationManager.setParameter("autosync", false);
		COConfigurationManager.removeParameter("motd-notification");
		InitXMLLoader.INSTANCE.init();
		InitXMLLoader.INSTANCE.applyConfigParameters();
		assertFalse(COConfigurationManager.getBooleanParameter("autosync"));
		assertTrue(COConfigurationManager.getBooleanParameter("motd-notification"));
	}
}
