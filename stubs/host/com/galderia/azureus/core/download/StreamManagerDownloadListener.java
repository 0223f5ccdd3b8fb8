// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.download;

public interface StreamManagerDownloadListener {
	void updateActivity(String activity);

	void updateStats(int completedSecs, int totalSecs, long speedBps, int etaSecs);

	void ready();

	void failed(Throwable error);
}
