// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.plugins.PluginException;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.*;
import com.galderia.azureus.plugins.upnpmediaserver.UPnPMediaServer;

/**
 * The core singleton. start() adds the saved downloads, registers the built-in media server
 * plug-in, loads the installed plug-ins, then tells the lifecycle and running listeners; stop() saves
 * the configuration and tells the lifecycle listeners.
 */
public class AzureusCoreImpl implements AzureusCore {
	private static final AzureusCoreImpl SINGLETON = new AzureusCoreImpl();
	private final PluginManager pluginManager = new PluginManager();
	private final List<AzureusCoreLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
	private final List<AzureusCoreRunningListener> runningListeners = new ArrayList<>();
	private volatile GlobalManager globalManager;
	private volatile boolean started;

	public static AzureusCoreImpl getSingleton() {
		return SINGLETON;
	}

	public void start() {
		synchronized (this) {
			// In this stub a repeated start() just returns, unlike the Azureus core, which throws
			// an exception when it is already started.
			if (started) {
				return;
			}
			globalManager = new GlobalManager();
			try {
				pluginManager.registerPlugin(new UPnPMediaServer(), UPnPMediaServer.PLUGIN_ID);
			} catch (PluginException e) {
				e.printStackTrace();
			}
			pluginManager.loadInstalledPlugins();
			started = true;
		}
		for (AzureusCoreLifecycleListener l : lifecycleListeners) {
			l.started(this);
		}
		List<AzureusCoreRunningListener> list;
		synchronized (runningListeners) {
			list = new ArrayList<>(runningListeners);
			runningListeners.clear();
		}
		for (AzureusCoreRunningListener l : list) {
			l.azureusCoreRunning(this);
		}
	}

	public void stop() {
		for (AzureusCoreLifecycleListener l : lifecycleListeners) {
			l.stopping(this);
		}
		synchronized (this) {
			if (globalManager != null) {
				globalManager.stopGlobalManager();
			}
			COConfigurationManager.save();
			started = false;
		}
		for (AzureusCoreLifecycleListener l : lifecycleListeners) {
			l.stopped(this);
		}
	}

	public void addRunningListener(AzureusCoreRunningListener l) {
		synchronized (runningListeners) {
			if (!started) {
				runningListeners.add(l);
				return;
			}
		}
		l.azureusCoreRunning(this);
	}

	public boolean isStarted() {
		return started;
	}

	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public IProviderPlugin getProviderPlugin() {
		for (PluginInterface pi : pluginManager.getPluginInterfaces()) {
			if (pi.getPlugin() instanceof IProviderPlugin) {
				return (IProviderPlugin) pi.getPlugin();
			}
		}
		return null;
	}

	public void addLifecycleListener(AzureusCoreLifecycleListener l) {
		lifecycleListeners.add(l);
	}

	public void removeLifecycleListener(AzureusCoreLifecycleListener l) {
		lifecycleListeners.remove(l);
	}
}
