// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

public class Constants {
	public static final String OSName = System.getProperty("os.name");
	public static final boolean isOSX = OSName.toLowerCase().startsWith("mac os");
	public static final boolean isWindows = OSName.startsWith("Windows");
	public static final boolean isLinux = OSName.equalsIgnoreCase("Linux");
}
