// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;

public class TorrentUtils {
	public static TOTorrent readFromFile(File file, boolean create_backup) throws TOTorrentException {
		try {
			return new TOTorrent(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new TOTorrentException("can't read " + file, e);
		}
	}
}
