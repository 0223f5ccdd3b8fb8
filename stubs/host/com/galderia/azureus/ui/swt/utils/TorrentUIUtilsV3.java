// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.ui.swt.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.impl.DownloadManagerImpl;
import org.lanlelin.azureus2.core3.download.impl.FileInfo;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.core.content.AzureusContentFile;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.selectedcontent.DownloadUrlInfo;
import com.galderia.azureus.util.PlayUtils;

import ru.quasatec.download.IDownload;
import ru.quasatec.download.TorrentDownloadManager;

public class TorrentUIUtilsV3 {
	/**
	 * In the background: gets the .torrent of info (a URL, sent with its referer; for a magnet link,
	 * or when the URL fails, the swarm folder's "torrents/<HASH>.torrent"), keeps it in the user dir's
	 * "torrents" and adds it to the global manager under "Default save path" (or resumes the download
	 * of that hash). The download's user data gets "id" (the search result id), "playNow",
	 * "playOnly" and info's additional properties (hash, index, preload). With playNow it then plays.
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
					dm = gm.addDownloadManager(file.getAbsolutePath(), COConfigurationManager.getStringParameter("Default save path"), false, data);
				} else {
					for (Map.Entry<Object, Object> e : data.entrySet()) {
						dm.setUserData(e.getKey(), e.getValue());
					}
					dm.resume();
				}
				if (playNow) {
					play(dm, searchResultId, info.getAdditionalProperties().get("index"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "loadTorrent");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Streams the file of index (a list whose first item is a file index or "season:episode" read
	 * from the file names; none: the largest playable file) through the media server to the player.
	 */
	static void play(DownloadManager dm, String id, Object index) throws Exception {
		Object first = index instanceof List && !((List<?>) index).isEmpty() ? ((List<?>) index).get(0) : null;
		IDownload d = ru.quasatec.download.DownloadManager.instance().getDownload(id);
		FileInfo pick = null;
		for (FileInfo f : ((DownloadManagerImpl) dm).getDiskManagerFileInfo()) {
			String i = String.valueOf(f.getIndex());
			if (first != null ? first.equals(i) || d instanceof TorrentDownloadManager && first.equals(((TorrentDownloadManager) d).getEpisodeIndex(i))
					: PlayUtils.isPlayable(f.getFile()) && (pick == null || f.getLength() > pick.getLength())) {
				pick = f;
			}
		}
		if (pick == null) {
			throw new IOException("no file " + first + " in " + dm.getDisplayName());
		}
		final FileInfo f = pick;
		ru.quasatec.download.DownloadManager.instance().setCurrentDownloadPlaying(id, f.getIndex());
		PluginInterface ms = PlayUtils.getUPnPPluginInterface();
		if (ms != null) {
			ms.getIPC().invoke("addContent", new Object[] { new AzureusContentFile() {
				public org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo getFile() {
					return f;
				}

				public Object getProperty(String name) {
					return "id".equals(name) ? id : null;
				}
			} });
		}
		StreamManager.getSingleton().stream(f, PlayUtils.getMediaServerContentURL(f), id, false, dm.getDisplayName(), new StreamManagerDownloadListener() {
			public void updateActivity(String activity) {
			}

			public void updateStats(int completedSecs, int totalSecs, long speedBps, int etaSecs) {
			}

			public void ready() {
			}

			public void failed(Throwable error) {
				error.printStackTrace();
			}
		});
	}
}
