// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.disk;

public interface DiskManagerFileInfoSet {
	DiskManagerFileInfo[] getFiles();
}
