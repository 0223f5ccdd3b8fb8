// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.disk;

import java.io.File;

import org.lanlelin.azureus2.core3.download.DownloadManager;

/** A file of a download (core view). */
public interface DiskManagerFileInfo {
	int getIndex();

	File getFile(boolean followLink);

	long getLength();

	long getDownloaded();

	DownloadManager getDownloadManager();
}
