// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core;

public class AzureusCoreLifecycleAdapter implements AzureusCoreLifecycleListener {
	public void started(AzureusCore core) {
	}

	public void stopping(AzureusCore core) {
	}

	public void stopped(AzureusCore core) {
	}
}
