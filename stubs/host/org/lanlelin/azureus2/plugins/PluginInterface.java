// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins;

import java.io.File;

import org.lanlelin.azureus2.plugins.ipc.IPCInterface;

/** A registered plug-in: its id, version, directory, class loader, plug-in object and state. */
public class PluginInterface {
	private final String id, name, version;
	private final File dir;
	private final ClassLoader classLoader;
	private final Plugin plugin;
	private final PluginManager manager;
	volatile boolean operational;

	public PluginInterface(PluginManager manager, String id, String name, String version, File dir, ClassLoader classLoader, Plugin plugin) {
		this.manager = manager;
		this.id = id;
		this.name = name;
		this.version = version;
		this.dir = dir;
		this.classLoader = classLoader;
		this.plugin = plugin;
	}

	public String getPluginID() {
		return id;
	}

	public String getPluginName() {
		return name;
	}

	public String getPluginVersion() {
		return version;
	}

	public String getPluginDirectoryName() {
		return dir == null ? "" : dir.getAbsolutePath();
	}

	public ClassLoader getPluginClassLoader() {
		return classLoader;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public PluginManager getPluginManager() {
		return manager;
	}

	public PluginState getPluginState() {
		return () -> operational;
	}

	public IPCInterface getIPC() {
		return new IPCInterface(plugin);
	}
}
