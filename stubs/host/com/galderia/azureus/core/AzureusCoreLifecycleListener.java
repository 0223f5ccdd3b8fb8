// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core;

public interface AzureusCoreLifecycleListener {
	void started(AzureusCore core);

	void stopping(AzureusCore core);

	void stopped(AzureusCore core);
}
