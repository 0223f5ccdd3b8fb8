// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

/** A named daemon worker; run() executes on a new thread at start(). */
public abstract class AEThread2 {
	private final Thread thread;

	public AEThread2(String name) {
		this(name, true);
	}

	public AEThread2(String name, boolean daemon) {
		thread = new Thread(this::run, name);
		thread.setDaemon(daemon);
	}

	public void start() {
		thread.start();
	}

	public abstract void run();
}
