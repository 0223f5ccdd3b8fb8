// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core;

public interface AzureusCoreRunningListener {
	void azureusCoreRunning(AzureusCore core);
}
