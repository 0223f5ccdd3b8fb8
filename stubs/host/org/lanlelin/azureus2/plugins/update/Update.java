// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.update;

public interface Update {
	Object[] getDownloaders();
}
