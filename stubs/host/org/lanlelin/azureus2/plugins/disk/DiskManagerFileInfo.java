// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.disk;

import java.io.File;

import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;

/** A file of a download (plug-in view). */
public interface DiskManagerFileInfo {
	int getIndex();

	File getFile();

	long getLength();

	long getDownloaded();

	Download getDownload() throws DownloadException;
}
