// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.download.impl;

import java.io.File;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.plugins.download.Download;

/** A file of a download, in both the core and the plug-in view. */
public class FileInfo implements org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo, org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo {
	private final DownloadManager dm;
	private final int index;
	private final long length;
	private final File file;
	volatile long downloaded;

	FileInfo(DownloadManager dm, int index, long length, File file) {
		this.dm = dm;
		this.index = index;
		this.length = length;
		this.file = file;
		downloaded = Math.min(file.length(), length);
	}

	public int getIndex() {
		return index;
	}

	public File getFile() {
		return file;
	}

	/**
	 * followLink is ignored here and the one stored file is always returned, whereas the host
	 * class returns the linked target when it is true.
	 */
	public File getFile(boolean followLink) {
		return file;
	}

	public long getLength() {
		return length;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public DownloadManager getDownloadManager() {
		return dm;
	}

	public Download getDownload() {
		return dm.getDownload();
	}
}
