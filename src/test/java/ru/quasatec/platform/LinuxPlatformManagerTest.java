/*
 * Checks the Linux platform manager against folders under a temporary home. It covers the
 * autostart and application desktop entries, and the identifier, install date and install list
 * that persist across instances.
 */
package ru.quasatec.platform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxPlatformManagerTest {
	static {
		// the configuration is saved in the user folder: a temporary one unless the build set one
		if (System.getProperty("backend.user.dir") == null) {
			try {
				System.setProperty("backend.user.dir", Files.createTempDirectory("pm-user").toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@TempDir
	Path home;

	@Test
	void startAtLoginAndRegistrationUseXdgEntries() throws Exception {
		// The config and data folders are passed separately, and the entries land in autostart and
		// applications under them.
		LinuxPlatformManager pm = new LinuxPlatformManager(home.resolve("config").toFile(), home.resolve("data").toFile());
		assertFalse(pm.getRunAtLogin());
		pm.setRunAtLogin(true);
		File autostart = home.resolve("config/autostart/backend.desktop").toFile();
		assertTrue(pm.getRunAtLogin());
		assertTrue(Files.readString(autostart.toPath()).startsWith("[Desktop Entry]\nType=Application\n"));
		pm.setRunAtLogin(false);
		// Turning it off deletes the autostart file.
		assertFalse(autostart.exists());

		pm.registerApplication();
		assertTrue(pm.isApplicationRegistered());
		assertTrue(Files.readString(home.resolve("data/applications/backend.desktop")).contains("x-scheme-handler/magnet"));
		pm.unregisterApplication();
		assertFalse(pm.isApplicationRegistered());
		// No system tray icon capability is reported.
		assertFalse(pm.hasCapability(PlatformManagerCapabilities.SysTrayIcon));
	}

	@Test
	void guidAndInstallDateAreKept() {
		LinuxPlatformManager pm = new LinuxPlatformManager(home.toFile(), home.toFile());
		String guid = pm.getGUID();
		// The identifier has 36 characters, and a new manager over the same folders reads the same
		// one back.
		assertEquals(36, guid.length());
		assertEquals(guid, new LinuxPlatformManager(home.toFile(), home.toFile()).getGUID());
		pm.setInstallDate(null);
		// Null clears the install date.
		assertNull(pm.getInstallDate());
		pm.setInstallDate(1234L);
		assertEquals(1234L, pm.getInstallDate());
		pm.addPinstall("p1");
		// Adding p1 twice keeps a single entry.
		pm.addPinstall("p1");
		pm.addPinstall("p2");
		assertEquals(java.util.Set.of("p1", "p2"), pm.getPinstall());
	}
}
