// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.torrent;

/** One file of a torrent: its path inside the torrent (parts joined with '/') and its length. */
public class TOTorrentFile {
	private final int index;
	private final String relativePath;
	private final long length;

	public TOTorrentFile(int index, String relativePath, long length) {
		this.index = index;
		this.relativePath = relativePath;
		this.length = length;
	}

	public int getIndex() {
		return index;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public long getLength() {
		return length;
	}
}
