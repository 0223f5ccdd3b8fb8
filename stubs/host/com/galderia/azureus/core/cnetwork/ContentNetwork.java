// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.cnetwork;

/** A content network. The client parameters it adds to RPC-allowed URLs are none here. */
public class ContentNetwork {
	private final long id;

	public ContentNetwork(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public String appendURLSuffix(String url, boolean forPost, boolean includeClientParams) {
		return url;
	}
}
