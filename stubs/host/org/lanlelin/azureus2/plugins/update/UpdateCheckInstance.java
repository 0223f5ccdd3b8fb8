// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.update;

/** A finished update check. The update server is not rebuilt: there is never an update. */
public class UpdateCheckInstance {
	public Update[] getUpdates() {
		return new Update[0];
	}
}
