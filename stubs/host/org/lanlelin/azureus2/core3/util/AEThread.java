// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

public abstract class AEThread extends Thread {
	public AEThread(String name, boolean daemon) {
		super(name);
		setDaemon(daemon);
	}

	public final void run() {
		try {
			runSupport();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public abstract void runSupport();
}
