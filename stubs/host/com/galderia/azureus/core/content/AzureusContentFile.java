// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.content;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

/** Content that can be published on the media server. */
public interface AzureusContentFile {
	DiskManagerFileInfo getFile();

	Object getProperty(String name);
}
