// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.cnetwork;

public class ContentNetworkManagerFactory {
	private static final ContentNetworkManager SINGLETON = new ContentNetworkManager();

	public static ContentNetworkManager getSingleton() {
		return SINGLETON;
	}
}
