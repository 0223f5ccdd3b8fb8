package com.galderia.azureus.ui.swt.browser.listener.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.sync.manager.SyncManager;
import ru.quasatec.sync.manager.SyncManagerFileBased;
import ru.quasatec.sync.manager.SyncManagerProvider;

/** Account and settings sync through the user listener, against the sync server stand-in. */
class UserListenerSyncTest {
	@Test
	void registeredUserSyncsWithTheServerAndLogoutFallsBackToTheProfileFile() throws Exception {
		try { // the page calls need a browser; without a window they go nowhere
			ZonaBrowser.getInstance();
		} catch (IllegalStateException noWindow) {
			ZonaBrowser.registerBrowser(null);
		}
		UserListener listener = new UserListener();
		assertTrue(new File(DefaultSyncManagerConfig.INSTANCE.getBaseDir(), "variables.json").isFile());
		String user = "u" + UUID.randomUUID().toString().substring(0, 8);
		listener.handleMessage(new BrowserMessage("user", "register", Map.of("username", user, "password", "secret")));
		assertEquals(user, listener.getUsername());
		listener.handleMessage(new BrowserMessage("user", "login", Map.of("username", user, "password", "secret")));
		assertSame(SyncManager.getInstance(), SyncManagerProvider.getInstance().getCurrentSyncManager());
		File profile = new File(listener.getBaseDir(), "variables.json");
		for (int i = 0; i < 50 && !profile.isFile(); i++) {
			Thread.sleep(100);
		}
		assertTrue(profile.isFile(), "the account's values are kept in its profile");
		listener.handleMessage(new BrowserMessage("user", "logout", Map.of()));
		assertEquals(null, COConfigurationManager.getStringParameter("ZONA_USER_PASSWORD", null));
		assertEquals(SyncManagerFileBased.class, SyncManagerProvider.getInstance().getCurrentSyncManager().getClass());
	}
}
