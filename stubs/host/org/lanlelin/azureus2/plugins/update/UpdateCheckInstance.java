// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.update;

/**
 * A finished update check. The update server is not rebuilt: it has a newer version only when the
 * system property backend.update.version names one (one update with one downloader).
 */
public class UpdateCheckInstance {
	private final String version = System.getProperty("backend.update.version");

	public String getNewVersion() {
		return version;
	}

	public Update[] getUpdates() {
		return version == null ? new Update[0] : new Update[] { () -> new Object[] { version } };
	}
}
