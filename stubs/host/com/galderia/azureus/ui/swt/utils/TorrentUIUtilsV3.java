// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.ui.swt.utils;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.selectedcontent.DownloadUrlInfo;

public class TorrentUIUtilsV3 {
	/**
	 * In the background: gets the .torrent of info (a URL, sent with its referer; for a magnet link,
	 * or when the URL fails, the swarm folder's "torrents/<HASH>.torrent"), keeps it in the user dir's
	 * "torrents" and adds it to the global manager under "Default save path" (or resumes the download
	 * of that hash). The download's user data gets "id" (the search result id), "playNow",
	 * "playOnly" and info's additional properties (hash, index, preload).
	 */
	public static void loadTorrent(final DownloadUrlInfo info, final String searchResultId, final boolean playNow, boolean playPrepare,
			boolean bringToFront, final boolean playOnly) {
		Thread t = new Thread(() -> {
			try {
				GlobalManager gm = AzureusCoreImpl.getSingleton().getGlobalManager();
				Object hash = info.getAdditionalProperties().get("hash");
				DownloadManager dm = hash == null ? null : gm.getDownloadManager(hash.toString());
				Map<Object, Object> data = new HashMap<>(info.getAdditionalProperties());
				data.put("id", searchResultId);
				data.put("playNow", playNow);
				data.put("playOnly", playOnly);
				if (dm == null) {
					byte[] bytes = null;
					String url = info.getDownloadURL();
					if (url != null && !url.startsWith("magnet:")) {
						try {
							URLConnection c = new URL(url).openConnection();
							if (info.getReferer() != null) {
								c.setRequestProperty("Referer", info.getReferer());
							}
							try (InputStream in = c.getInputStream()) {
								bytes = in.readAllBytes();
							}
						} catch (Exception e) {
							if (hash == null) {
								throw e;
							}
						}
					}
					if (bytes == null) {
						bytes = Files.readAllBytes(new File(GlobalManager.getSwarmDir(), "torrents/" + hash.toString().toUpperCase() + ".torrent").toPath());
					}
					File file = new File(FileUtil.getUserFile("torrents"), new TOTorrent(bytes).getHashHex() + ".torrent");
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), bytes);
					gm.addDownloadManager(file.getAbsolutePath(), COConfigurationManager.getStringParameter("Default save path"), false, data);
				} else {
					for (Map.Entry<Object, Object> e : data.entrySet()) {
						dm.setUserData(e.getKey(), e.getValue());
					}
					dm.resume();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "loadTorrent");
		t.setDaemon(true);
		t.start();
	}
}
