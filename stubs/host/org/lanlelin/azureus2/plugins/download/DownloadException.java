// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.download;

public class DownloadException extends Exception {
	public DownloadException(String message) {
		super(message);
	}
}
