// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.download;

import java.util.Map;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.torrent.TorrentAttribute;

/** A download (plug-in view). */
public interface Download {
	String getName();

	Map getMapAttribute(TorrentAttribute attribute);

	void setMapAttribute(TorrentAttribute attribute, Map value);

	Object getUserData(Object key);

	void setUserData(Object key, Object value);

	DiskManagerFileInfo[] getDiskManagerFileInfo();
}
