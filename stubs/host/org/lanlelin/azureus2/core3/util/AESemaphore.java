// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AESemaphore {
	private final Semaphore sem = new Semaphore(0);

	/**
	 * The name is dropped in this stub, whereas the host class keeps it for diagnostics.
	 */
	public AESemaphore(String name) {
	}

	public void reserve() {
		sem.acquireUninterruptibly();
	}

	public boolean reserve(long millis) {
		try {
			return sem.tryAcquire(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	public void release() {
		sem.release();
	}
}
