// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

public class SystemTime {
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long getMonotonousTime() {
		return System.nanoTime() / 1000000;
	}
}
