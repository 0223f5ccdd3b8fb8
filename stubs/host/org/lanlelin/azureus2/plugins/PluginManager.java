// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;

import org.lanlelin.azureus2.core3.util.FileUtil;

/**
 * Plug-ins registered by id. Installed plug-ins are folders "plugins/<id>" in the user and the
 * application directory holding plugin.properties (plugin.class, plugin.id, plugin.name,
 * plugin.version); their class loader covers the folder and its jars.
 */
public class PluginManager {
	private final Map<String, PluginInterface> plugins = new LinkedHashMap<>();

	public PluginInterface registerPlugin(Plugin plugin, String id, String name, String version, File dir, ClassLoader loader) throws PluginException {
		PluginInterface pi = new PluginInterface(this, id, name, version, dir, loader, plugin);
		synchronized (plugins) {
			plugins.put(id, pi);
		}
		plugin.initialize(pi);
		pi.operational = true;
		return pi;
	}

	public PluginInterface registerPlugin(Plugin plugin, String id) throws PluginException {
		return registerPlugin(plugin, id, id, "1.0", null, plugin.getClass().getClassLoader());
	}

	/** Loads the plug-in installed in dir; null if it holds none. */
	public PluginInterface loadPlugin(File dir) throws PluginException {
		File props = new File(dir, "plugin.properties");
		if (!props.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(props)) {
			Properties p = new Properties();
			p.load(in);
			List<URL> urls = new ArrayList<>(List.of(dir.toURI().toURL()));
			File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
			for (File jar : jars == null ? new File[0] : jars) {
				urls.add(jar.toURI().toURL());
			}
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), PluginManager.class.getClassLoader());
			Plugin plugin = (Plugin) loader.loadClass(p.getProperty("plugin.class").trim()).getDeclaredConstructor().newInstance();
			String id = p.getProperty("plugin.id", dir.getName());
			return registerPlugin(plugin, id, p.getProperty("plugin.name", id), p.getProperty("plugin.version", "1.0"), dir, loader);
		} catch (PluginException e) {
			throw e;
		} catch (Exception e) {
			throw new PluginException("can't load plug-in from " + dir, e);
		}
	}

	public void loadInstalledPlugins() {
		for (File root : new File[] {FileUtil.getApplicationFile("plugins"), FileUtil.getUserFile("plugins")}) {
			File[] dirs = root.listFiles(File::isDirectory);
			if (dirs == null) {
				continue;
			}
			Arrays.sort(dirs);
			for (File dir : dirs) {
				if (getPluginInterfaceByID(dir.getName()) == null) {
					try {
						loadPlugin(dir);
					} catch (PluginException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public PluginInterface getPluginInterfaceByID(String id, boolean operationalOnly) {
		PluginInterface pi;
		synchronized (plugins) {
			pi = plugins.get(id);
		}
		return pi == null || (operationalOnly && !pi.operational) ? null : pi;
	}

	public PluginInterface getPluginInterfaceByID(String id) {
		return getPluginInterfaceByID(id, false);
	}

	public PluginInterface[] getPluginInterfaces() {
		synchronized (plugins) {
			return plugins.values().toArray(new PluginInterface[0]);
		}
	}
}
