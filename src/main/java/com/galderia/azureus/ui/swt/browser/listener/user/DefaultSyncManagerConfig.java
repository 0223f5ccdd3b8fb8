package com.galderia.azureus.ui.swt.browser.listener.user;

import java.io.File;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.sync.manager.ISyncManagerConfig;

/** The profile without an account: its files sit in the profiles folder itself, users' below it. */
public class DefaultSyncManagerConfig implements ISyncManagerConfig {
	public static final ISyncManagerConfig INSTANCE = new DefaultSyncManagerConfig();

	public String getUsername() {
		return null;
	}

	public File getBaseDir() {
		return FileUtil.getUserFile("profiles");
	}

	public String getSyncHost() {
		return null;
	}

	public String getGuid() {
		return PlatformManagerFactory.getPlatformManager().getGUID();
	}
}
