// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.torrent;

/** The key of a value a download keeps for a plug-in. */
public class TorrentAttribute {
	private final String name;

	public TorrentAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
