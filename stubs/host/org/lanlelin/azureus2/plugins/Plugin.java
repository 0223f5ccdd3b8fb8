// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins;

public interface Plugin {
	void initialize(PluginInterface pluginInterface) throws PluginException;
}
