// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.global;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public interface GlobalManagerListener {
	void downloadManagerAdded(DownloadManager dm);

	void downloadManagerRemoved(DownloadManager dm);
}
