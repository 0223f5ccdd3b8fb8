// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core;

import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.plugins.PluginManager;

public interface AzureusCore {
	void start();

	void stop();

	boolean isStarted();

	GlobalManager getGlobalManager();

	PluginManager getPluginManager();

	/** The program's provider plug-in (the registered plug-in that is an IProviderPlugin), or null. */
	IProviderPlugin getProviderPlugin();

	void addLifecycleListener(AzureusCoreLifecycleListener l);

	void removeLifecycleListener(AzureusCoreLifecycleListener l);
}
