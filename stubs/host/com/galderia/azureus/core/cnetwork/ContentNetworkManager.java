// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.cnetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentNetworkManager {
	private final Map<Long, ContentNetwork> networks = new ConcurrentHashMap<>();

	public ContentNetwork getContentNetwork(long id) {
		return networks.computeIfAbsent(id, ContentNetwork::new);
	}
}
