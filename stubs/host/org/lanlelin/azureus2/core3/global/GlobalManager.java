// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.global;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.impl.DownloadManagerImpl;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.TorrentUtils;

/**
 * The downloads of the client. Their list (torrent file, save path, paused, text user data) is kept
 * in the configuration parameter "Downloads" and they are added again at the next start. The swarm
 * is the folder named by the system property backend.swarm.dir (default: "swarm" in the user dir).
 */
public class GlobalManager {
	public static final String SWARM_DIR_PROPERTY = "backend.swarm.dir";
	private final List<DownloadManagerImpl> managers = new CopyOnWriteArrayList<>();
	private final List<GlobalManagerListener> listeners = new CopyOnWriteArrayList<>();
	private boolean loading;
	private final GlobalManagerStats stats = new GlobalManagerStats() {
		public int getDataReceiveRate() {
			int n = 0;
			for (DownloadManager dm : managers) {
				n += dm.getDataReceiveRate();
			}
			return n;
		}

		// The protocol receive rate and both send rates are fixed at 0 in this stub, which neither
		// uploads nor exchanges peer messages. A real BitTorrent client instead reports these
		// rates from its traffic with peers.
		public int getProtocolReceiveRate() {
			return 0;
		}

		public int getDataSendRate() {
			return 0;
		}

		public int getProtocolSendRate() {
			return 0;
		}

		public long getTotalDataBytesReceived() {
			long n = 0;
			for (DownloadManagerImpl dm : managers) {
				n += dm.getSessionBytes();
			}
			return n;
		}
	};

	public static File getSwarmDir() {
		return new File(System.getProperty(SWARM_DIR_PROPERTY, FileUtil.getUserFile("swarm").getPath()));
	}

	@SuppressWarnings("unchecked")
	public GlobalManager() {
		loading = true;
		for (Object o : COConfigurationManager.getListParameter("Downloads", Collections.emptyList())) {
			Map<String, Object> m = (Map<String, Object>) o;
			try {
				addDownloadManager((String) m.get("torrent"), (String) m.get("save"), Boolean.TRUE.equals(m.get("paused")), (Map<Object, Object>) m.get("data"));
			} catch (TOTorrentException e) {
				e.printStackTrace();
			}
		}
		loading = false;
	}

	/**
	 * Adds (or finds, by info hash) the download of a .torrent file into savePath with the given user
	 * data (may be null), and starts it.
	 */
	public DownloadManager addDownloadManager(String torrentFile, String savePath, boolean paused, Map<Object, Object> userData) throws TOTorrentException {
		DownloadManagerImpl dm;
		synchronized (this) {
			DownloadManagerImpl old = (DownloadManagerImpl) getDownloadManager(TorrentUtils.readFromFile(new File(torrentFile), false).getHashHex());
			if (old != null) {
				if (userData != null) {
					old.getUserDataMap().putAll(userData);
				}
				return old;
			}
			dm = new DownloadManagerImpl(this, new File(torrentFile), TorrentUtils.readFromFile(new File(torrentFile), false), new File(savePath), paused);
			if (userData != null) {
				dm.getUserDataMap().putAll(userData);
			}
			managers.add(dm);
		}
		dm.start();
		saveDownloads();
		for (GlobalManagerListener l : listeners) {
			l.downloadManagerAdded(dm);
		}
		return dm;
	}

	public DownloadManager addDownloadManager(String torrentFile, String savePath) throws TOTorrentException {
		return addDownloadManager(torrentFile, savePath, false, null);
	}

	public void removeDownloadManager(DownloadManager dm, boolean removeTorrent, boolean removeData) {
		if (!managers.remove(dm)) {
			return;
		}
		((DownloadManagerImpl) dm).remove(removeData);
		if (removeTorrent) {
			((DownloadManagerImpl) dm).getTorrentFile().delete();
		}
		saveDownloads();
		for (GlobalManagerListener l : listeners) {
			l.downloadManagerRemoved(dm);
		}
	}

	public void removeDownloadManager(DownloadManager dm) {
		removeDownloadManager(dm, false, false);
	}

	public List<DownloadManager> getDownloadManagers() {
		return new ArrayList<>(managers);
	}

	/** The download of the info hash given as hex digits, or null. */
	public DownloadManager getDownloadManager(String hashHex) {
		for (DownloadManager dm : managers) {
			if (dm.getHashHex().equalsIgnoreCase(hashHex)) {
				return dm;
			}
		}
		return null;
	}

	public void pauseDownloads() {
		for (DownloadManager dm : managers) {
			dm.pause();
		}
	}

	public void resumeDownloads() {
		for (DownloadManager dm : managers) {
			dm.resume();
		}
	}

	public GlobalManagerStats getStats() {
		return stats;
	}

	public void addListener(GlobalManagerListener l) {
		listeners.add(l);
	}

	public void removeListener(GlobalManagerListener l) {
		listeners.remove(l);
	}

	public synchronized void saveDownloads() {
		if (loading) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (DownloadManagerImpl dm : managers) {
			Map<String, Object> m = new HashMap<>();
			m.put("torrent", dm.getTorrentFile().getAbsolutePath());
			m.put("save", dm.getSaveDir().getAbsolutePath());
			m.put("paused", dm.isPaused());
			HashMap<Object, Object> data = new HashMap<>();
			dm.getUserDataMap().forEach((k, v) -> {
				if (k instanceof String && (v instanceof String || v instanceof Boolean || v instanceof Number || v instanceof List)) {
					data.put(k, v);
				}
			});
			m.put("data", data);
			list.add(m);
		}
		COConfigurationManager.setParameter("Downloads", list);
	}

	public void stopGlobalManager() {
		saveDownloads();
		COConfigurationManager.save();
		for (DownloadManagerImpl dm : managers) {
			dm.remove(false);
		}
	}
}
