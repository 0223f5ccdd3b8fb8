// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.download;

import java.io.File;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.plugins.download.Download;

/** A download of a torrent (core view). */
public interface DownloadManager {
	int STATE_WAITING = 0;
	int STATE_DOWNLOADING = 50;
	int STATE_SEEDING = 60;
	int STATE_STOPPED = 70;
	int STATE_ERROR = 100;

	int getState();

	String getDisplayName();

	TOTorrent getTorrent();

	/** The info hash as 40 upper-case hex digits. */
	String getHashHex();

	/** Where the torrent's content goes: the file of a single-file torrent, else its folder. */
	File getSaveLocation();

	DiskManagerFileInfoSet getDiskManagerFileInfoSet();

	DiskManagerFileInfo[] getDiskManagerFileInfo();

	long getSize();

	long getDownloaded();

	/** Done in thousandths (0..1000). */
	int getCompleted();

	/** Bytes per second received now. */
	int getDataReceiveRate();

	/** Seconds left at the current rate, or -1. */
	long getETA();

	boolean isPaused();

	void pause();

	void resume();

	String getErrorDetails();

	Object getUserData(Object key);

	void setUserData(Object key, Object value);

	/** The plug-in view of this download. */
	Download getDownload();
}
