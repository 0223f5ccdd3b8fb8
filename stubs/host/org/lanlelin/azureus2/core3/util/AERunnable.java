// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

public abstract class AERunnable implements Runnable {
	public void run() {
		try {
			runSupport();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public abstract void runSupport();
}
