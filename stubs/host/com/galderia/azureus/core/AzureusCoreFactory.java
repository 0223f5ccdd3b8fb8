// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core;

import com.galderia.azureus.core.impl.AzureusCoreImpl;

public class AzureusCoreFactory {
	public static AzureusCore create() {
		return AzureusCoreImpl.getSingleton();
	}

	public static AzureusCore getSingleton() {
		return AzureusCoreImpl.getSingleton();
	}

	public static boolean isCoreRunning() {
		return AzureusCoreImpl.getSingleton().isStarted();
	}

	/** Runs l once the core is running: at once when it already is. */
	public static void addCoreRunningListener(AzureusCoreRunningListener l) {
		AzureusCoreImpl.getSingleton().addRunningListener(l);
	}
}
