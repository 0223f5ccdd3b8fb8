// Stand-in for the host's SWT UI framework: opens a .torrent (file path, http URL or magnet link) as a download
// of the core, saved to the given folder or the default save path.
package org.lanlelin.azureus2.ui.swt.mainwindow;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;

import com.galderia.azureus.core.AzureusCoreFactory;

public class TorrentOpener {
	public static void openTorrent(String torrent, String savePath) {
		try {
			String file = torrent;
			if (torrent.startsWith("http:") || torrent.startsWith("https:")) {
				File tmp = File.createTempFile("open", ".torrent");
				try (InputStream in = new URL(torrent).openStream()) {
					Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				file = tmp.getAbsolutePath();
			} else if (torrent.startsWith("magnet:")) {
				// the swarm's torrent of the link's info hash
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("btih:(\\w{40})").matcher(torrent);
				file = new File(GlobalManager.getSwarmDir(), "torrents/" + (m.find() ? m.group(1).toUpperCase() : "") + ".torrent").getPath();
			}
			AzureusCoreFactory.getSingleton().getGlobalManager().addDownloadManager(file,
					savePath != null ? savePath : COConfigurationManager.getStringParameter("Default save path"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
