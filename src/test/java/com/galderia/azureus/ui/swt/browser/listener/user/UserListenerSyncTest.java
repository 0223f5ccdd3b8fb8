/*
 * Drives account handling through UserListener, both directly with BrowserMessage objects and from
 * the page's script through eval, and checks the sync server's replies and which sync manager is
 * in use. The first test registers, logs in and logs out. It checks that a signed-in account uses
 * the SyncManager singleton with a profile file under its base dir, and that logout clears the
 * saved password and returns to the file-based manager. The second test records page callbacks in
 * L, then registers, confirms by the mailed link, edits the account, and resolves a sync conflict
 * by merge and by taking the remote values.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.quasatec.sync.manager.SyncManager;
import ru.quasatec.sync.manager.SyncManagerFileBased;
import ru.quasatec.sync.manager.SyncManagerProvider;

/** Account and settings sync through the user listener, against the sync server stand-in. */
class UserListenerSyncTest {
	@Test
	void registeredUserSyncsWithTheServerAndLogoutFallsBackToTheProfileFile() throws Exception {
		open(); // the page calls need the window
		UserListener listener = new UserListener();
		// The file-based sync already keeps variables.json in the default base dir before any
		// account signs in.
		assertTrue(new File(DefaultSyncManagerConfig.INSTANCE.getBaseDir(), "variables.json").isFile());
		// Eight characters of a random UUID give a fresh username on each run, so register never
		// meets an account left by an earlier run.
		String user = "u" + UUID.randomUUID().toString().substring(0, 8);
		listener.handleMessage(new BrowserMessage("user", "register", Map.of("username", user, "password", "secret")));
		assertEquals(user, listener.getUsername());
		listener.handleMessage(new BrowserMessage("user", "login", Map.of("username", user, "password", "secret")));
		// Compared by identity: after login the provider's current manager is the SyncManager
		// singleton itself.
		assertSame(SyncManager.getInstance(), SyncManagerProvider.getInstance().getCurrentSyncManager());
		File profile = new File(listener.getBaseDir(), "variables.json");
		// The profile file is written asynchronously, so the loop polls up to 50 times at 100 ms,
		// about 5 seconds.
		for (int i = 0; i < 50 && !profile.isFile(); i++) {
			Thread.sleep(100);
		}
		assertTrue(profile.isFile(), "the account's values are kept in its profile");
		listener.handleMessage(new BrowserMessage("user", "logout", Map.of()));
		// Logout removes ZONA_USER_PASSWORD, so the lookup falls back to its null default.
		assertEquals(null, COConfigurationManager.getStringParameter("ZONA_USER_PASSWORD", null));
		assertEquals(SyncManagerFileBased.class, SyncManagerProvider.getInstance().getCurrentSyncManager().getClass());
	}

	/**
	 * True when the JSON text of the page's call log L contains the given text, such as a callback
	 * name or an error key among its arguments.
	 */
	static boolean logged(String call) {
		return String.valueOf(eval("return JSON.stringify(L)")).contains(call);
	}

	/** The account holds other preferred languages (changed long ago) than this machine. */
	static void storeOnServer(String user, String voice) throws Exception {
		// Uses this machine's languages with voice-1 replaced, stored under prefer-language with
		// time 1. Any local change made during the test then counts as later than the server's
		// value.
		Map<String, Object> langs = SettingsListener.getPreferredLanguages();
		langs.put("voice-1", voice);
		String data = JSON.toString(Map.of("prefer-language", Map.of("value", langs, "time", 1)));
		// URL-encoding the JSON keeps its braces, quotes and colons intact inside the query
		// string.
		FileDownload.downloadUrl("http://sync.backend.test/user/sync/set?username=" + user + "&data=" + URLEncoder.encode(data, "UTF-8"), Utils.UTF_8_CHARSET);
	}

	@Test
	void pageRegistersConfirmsEditsAndChoosesHowToSync() throws Exception {
		open();
		// Wraps three page callbacks so that each call appends its name and its JSON-encoded
		// arguments to window.L, then runs the original; logged() searches this list.
		eval("window.L=[];['setUserResponse','showSystemErrorMessage','setUserSyncDone'].forEach(function(f){var o=window[f];"
				+ "window[f]=function(){L.push(f+JSON.stringify([].slice.call(arguments)));return o.apply(this,arguments)}})");
		String user = "w" + UUID.randomUUID().toString().substring(0, 8);
		// Saved so this machine's preferred languages can be restored at the end, after the sync
		// steps have changed voice-1.
		Map<String, Object> langs = SettingsListener.getPreferredLanguages();
		// An empty username is refused, and the refusal shows up in the log as emptyField.
		eval("send('user','register',{username:'',password:'p1'})");
		assertTrue(until(() -> logged("emptyField"), 5000));
		try {
			eval("send('user','register',{username:'" + user + "',password:'p1'})");
			// A new account starts with user.confirmed set to false on the page.
			assertTrue(until(() -> Boolean.FALSE.equals(eval("return user.confirmed")), 5000));
			// the mails of the sync server stand-in (-Dsync.mail when the servers run from another folder)
			String mail = Files.readString(Path.of(System.getProperty("sync.mail", "stubs/server/target/sync-mail.txt")));
			int at = mail.lastIndexOf("username=" + user + "&");
			FileDownload.downloadUrl(mail.substring(mail.lastIndexOf("http://", at), mail.indexOf('\n', at)), Utils.UTF_8_CHARSET);
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return user.confirmed")), 25000), "the confirmation is polled and shown");
			assertTrue(until(() -> logged("setUserSyncDone"), 10000), "the new account takes this machine's values");

			eval("send('user','changePassword',{oldPassword:'bad',newPassword:'p2'})");
			assertTrue(until(() -> logged("badPassword"), 5000));
			// Both calls are sent together; the nickname check passes only once updateInfo has
			// been handled.
			eval("send('user','changePassword',{oldPassword:'p1',newPassword:'p2'});send('user','updateInfo',{nickname:'Nick',ava:'cat.png'})");
			assertTrue(until(() -> "Nick".equals(eval("return user.nickname")), 5000));
			// The chosen avatar file name comes back as a URL under the server's default avatar
			// folder.
			assertEquals("http://sync.backend.test/ava/default/cat.png", eval("return user.ava"));
			// eval returns JavaScript numbers as Double, hence 5.0 for the five avatar options.
			assertEquals(5.0, eval("nav('account');return E('ava').options.length"), "the avatars to choose from");

			// Clearing L first means the next setUserSyncDone can only come from this change to
			// voice-1.
			eval("L=[];opt('voice-1','en')");
			assertTrue(until(() -> logged("setUserSyncDone"), 5000), "a change goes to the account");
			storeOnServer(user, "uk");
			// The server now holds uk and this machine en. Logging in with the new password p2
			// makes the page set syncAv, asking which way to sync.
			eval("syncAv=false;L=[];send('user','login',{username:'" + user + "',password:'p2'})");
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return syncAv")), 10000), "the page is asked how to sync");
			eval("send('user','useMerge');syncAv=false");
			assertTrue(until(() -> logged("setUserSyncDone"), 10000));
			// Merge keeps, for each setting, the value with the later time; the server's value
			// carries time 1.
			assertEquals("en", SettingsListener.getPreferredLanguages().get("voice-1"), "merged: the later change, this machine's, wins");
			// The server is set back to uk so that the second conflict gives useRemote a value to
			// bring in.
			storeOnServer(user, "uk");
			eval("syncAv=false;L=[];send('user','login',{username:'" + user + "',password:'p2'})");
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return syncAv")), 10000));
			eval("send('user','useRemote');syncAv=false");
			assertTrue(until(() -> "uk".equals(SettingsListener.getPreferredLanguages().get("voice-1")), 10000), "the account's values replace this machine's");
		} finally { // the next start would sign in again
			eval("send('user','logout')");
		}
		// After logout the page's user object holds only the username.
		assertTrue(until(() -> ("{\"username\":\"" + user + "\"}").equals(eval("return JSON.stringify(user)")), 5000));
		// The callback always returns false, so until runs for the full second. During that time
		// it answers any sync question with merge, and its result is ignored.
		until(() -> { // the profile file may differ from the account's values: keep the later of each
			eval("if(syncAv){send('user','useMerge');syncAv=false}");
			return false;
		}, 1000);
		// Restores the preferred languages saved at the start.
		COConfigurationManager.setParameter("preferredLanguages", langs);
	}
}
