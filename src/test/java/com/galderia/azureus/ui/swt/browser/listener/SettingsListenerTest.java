/*
 * Drives the settings page in the shared window. Options set from the page with opt() are checked
 * in COConfigurationManager, and then the page is reopened to check the map it receives. A second
 * test covers language changes and the synced profile file. A third covers skins and routing a
 * captcha answer by id. All tests use one configuration, so each one restores what it changed.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.quasatec.authenticator.AuthenticatorManager;
import ru.quasatec.ui.DownloadDirectoryChanger;

/** The settings page: options in, the page's settings out; language, skins, the captcha answer. */
class SettingsListenerTest {
	/**
	 * Reads one key of the page's sets object; the result stays null until the page has received
	 * that key.
	 */
	static Object sets(String key) {
		return eval("return sets['" + key + "']");
	}

	static void openPage() {
		// Emptying sets first matters, or a map left from an earlier visit would end the wait at
		// once.
		eval("sets={};nav('settings')");
		// currentVersion only marks that the map has arrived.
		assertTrue(until(() -> sets("currentVersion") != null, 10000), "the settings page gets the whole map");
	}

	@Test
	void optionsAreKeptAndShownOnTheSettingsPage(@TempDir Path dir) throws Exception {
		open();
		// Captured before the try so the finally block can put them back.
		String folder = COConfigurationManager.getStringParameter("Default save path");
		long[] was = { COConfigurationManager.getLongParameter("max downloads"), COConfigurationManager.getLongParameter("max active torrents"),
				COConfigurationManager.getLongParameter("min downloads") };
		Map<String, Object> langs = SettingsListener.getPreferredLanguages();
		try {
			// Only max_downloads is awaited here; the other four options are checked after the
			// page is reopened.
			eval("opt('family-filter',true);opt('advanced-top',true);opt('voice-2','de');opt('follow-notification-high',true);opt('max_downloads',5)");
			assertTrue(until(() -> COConfigurationManager.getLongParameter("max downloads") == 5, 5000));
			// These two values are derived from max downloads: 5 gives 10 active torrents and 2
			// minimum downloads, while 1 below gives 4 and 1.
			assertEquals(10, COConfigurationManager.getLongParameter("max active torrents"));
			assertEquals(2, COConfigurationManager.getLongParameter("min downloads"));
			eval("opt('max_downloads',1)");
			// The wait is on min downloads because it is the value that moves, from 2 to 1.
			assertTrue(until(() -> COConfigurationManager.getLongParameter("min downloads") == 1, 5000));
			assertEquals(4, COConfigurationManager.getLongParameter("max active torrents"), "one download at a time keeps 4 active");
			// The temporary folder must then reach the page instead of the saved default path.
			assertTrue(DownloadDirectoryChanger.changeDir(dir.toString()));
			openPage();
			assertEquals(true, sets("family-filter"));
			assertEquals(true, sets("advanced-top"));
			assertEquals(true, sets("follow-notification-high"));
			assertEquals("de", sets("voice-2"));
			// The page hands numbers back as JavaScript numbers, so they are compared as doubles.
			assertEquals(1.0, ((Number) sets("max_downloads")).doubleValue());
			assertEquals(dir.toString(), sets("downloadFolder"), "the chosen download folder, not the default");
			// The keys are sorted so the map's own order does not matter.
			assertEquals("dark,default", eval("return Object.keys(sets.skins).sort().join()"), "the installed skin plug-ins");
		} finally { // other tests share the settings
			// The flags are switched off through the page, and the wait on the last one lets its
			// writes land before the values below are restored.
			eval("opt('family-filter',false);opt('advanced-top',false);opt('follow-notification-high',false)");
			assertTrue(until(() -> !COConfigurationManager.getBooleanParameter("follow-notification-high"), 5000));
			// voice-2 is undone by putting back the preferred-languages map captured before the
			// try.
			COConfigurationManager.setParameter("preferredLanguages", langs);
			COConfigurationManager.setParameter("max downloads", was[0]);
			COConfigurationManager.setParameter("max active torrents", was[1]);
			COConfigurationManager.setParameter("min downloads", was[2]);
			DownloadDirectoryChanger.changeDir(folder);
		}
	}

	@Test
	void languageChangeReachesThePageAndTheSyncedProfile() throws Exception {
		open();
		eval("opt('language','en')");
		assertTrue(until(() -> "en".equals(COConfigurationManager.getStringParameter("locale")) && "en".equals(eval("return LANG")), 10000));
		eval("opt('language','ru')");
		assertTrue(until(() -> "ru".equals(eval("return LANG")), 10000));
		// 'en' is stored as "en" but 'ru' as "ru_RU"; both are checked as given.
		assertEquals("ru_RU", COConfigurationManager.getStringParameter("locale"));
		// Nothing waits right after this; the profile poll below gives the page time to act on it.
		eval("opt('language','xx')");
		File profile = new File(FileUtil.getUserFile("profiles"), "variables.json");
		assertTrue(until(() -> { // a sync at start may still ask whether to take the profile's values
			// The flag is cleared after one answer, so the merge reply is sent at most once per
			// sync question.
			eval("if(syncAv){send('user','useMerge');syncAv=false}");
			return readQuietly(profile).contains("\"locale\":{\"value\":\"ru_RU\"");
		}, 10000), "the profile keeps the locale as it was set");
		assertEquals("ru_RU", COConfigurationManager.getStringParameter("locale"), "an unknown language changes nothing");
	}

	/**
	 * Any read failure yields "", so a profile not yet written just keeps the poll going.
	 */
	static String readQuietly(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void skinGoesToThePageAndCaptchaAnswerToItsAsker() throws Exception {
		open();
		// Two skins in turn, so the second change is a real switch away from the first.
		for (String skin : new String[] { "dark", "default" }) {
			eval("send('settings','setSkin',{name:'" + skin + "'})");
			// The && guard and String.valueOf turn a missing link into "null", which keeps the
			// poll running instead of throwing.
			assertTrue(until(() -> String.valueOf(eval("return E('skin')&&E('skin').href")).endsWith("skins/" + skin + "/skin.css")
					&& skin.equals(COConfigurationManager.getStringParameter("skin")), 5000));
		}

		AtomicReference<Object> answer = new AtomicReference<Object>();
		// The callback records "ok:value", so one string shows both the accept flag and the
		// answer.
		AuthenticatorManager.getInstance().requestCaptcha("c1", "http://img0.backend.test/captcha.png", (ok, value) -> answer.set(ok + ":" + value));
		// This answer is for another id and must not reach the c1 callback.
		eval("send('settings','broadcastCaptcha',{id:'other',accept:true,value:'x'})");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return E('cap')!=null")), 5000));
		// Types the answer into the field and clicks the element right after it.
		eval("E('cap').value='k7q'; E('cap').nextSibling.click()");
		assertTrue(until(() -> answer.get() != null, 5000));
		assertEquals("true:k7q", answer.get(), "the unknown id was ignored, the shown captcha answered");
	}
}
