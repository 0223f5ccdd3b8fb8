package ru.quasatec.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerListener;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreRunningListener;

import ru.normevel.core.utils.JSON;
import ru.normevel.radio.RadioSearchResult;
import ru.normevel.search.ITorrentsSearchResult;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;

/**
 * The program's registry of downloads (torrents and plain files) by search-result id, and of the
 * one playing: its id, or "<id>_<fileIndex>" for a file of a torrent.
 */
public class DownloadManager {
	private static final DownloadManager INSTANCE = new DownloadManager();
	private static final Pattern PLAYING_FILE = Pattern.compile("(.+)_(\\d+)");

	/** User-data keys under which the core's download keeps its search-result id and play-only flag. */
	public static final String USER_DATA_ID = "id", USER_DATA_PLAY_ONLY = "playOnly";

	private final Map<String, IDownload> downloads = new LinkedHashMap<String, IDownload>();
	private volatile String currentDownloadPlaying = "";
	private volatile GlobalManager gm;

	private DownloadManager() {
		try {
			AzureusCoreFactory.addCoreRunningListener(new AzureusCoreRunningListener() {
				public void azureusCoreRunning(AzureusCore core) {
					attach(core.getGlobalManager());
				}
			});
		} catch (Throwable t) {
			// no core (tests): torrents are added by addTorrent only
		}
	}

	/** Follows the core's downloads: each one becomes a TorrentDownloadManager. */
	void attach(GlobalManager gm) {
		this.gm = gm;
		gm.addListener(new GlobalManagerListener() {
			public void downloadManagerAdded(org.lanlelin.azureus2.core3.download.DownloadManager dm) {
				addTorrent(idOf(dm), dm, Boolean.TRUE.equals(dm.getUserData(USER_DATA_PLAY_ONLY)));
			}

			public void downloadManagerRemoved(org.lanlelin.azureus2.core3.download.DownloadManager dm) {
				synchronized (DownloadManager.this) {
					IDownload d = downloads.get(idOf(dm));
					if (d instanceof TorrentDownloadManager && ((TorrentDownloadManager) d).getDownloadManager() == dm) {
						downloads.remove(idOf(dm));
					}
				}
			}
		});
	}

	/** The search-result id of the core's download, or its info hash for a torrent opened by itself. */
	static String idOf(org.lanlelin.azureus2.core3.download.DownloadManager dm) {
		Object id = dm.getUserData(USER_DATA_ID);
		return id != null ? id.toString() : dm.getHashHex();
	}

	public static DownloadManager instance() {
		return INSTANCE;
	}

	/** A result that is fetched by plain URL rather than through a torrent (a radio station is a live stream: neither). */
	public static boolean isDirectUrl(SearchResult sr) {
		return sr != null && !(sr instanceof ITorrentsSearchResult) && !(sr instanceof RadioSearchResult);
	}

	/** The download of id, also for "<id>_<fileIndex>"; null if there is none. */
	public synchronized IDownload getDownload(String id) {
		if (id == null) {
			return null;
		}
		IDownload d = find(id);
		if (d == null) {
			Matcher m = PLAYING_FILE.matcher(id);
			if (m.matches()) {
				d = find(m.group(1));
			}
		}
		return d;
	}

	/** The registered download of id, else the core's download marked with id (marked after it was added). */
	private IDownload find(String id) {
		IDownload d = downloads.get(id);
		if (d == null && gm != null) {
			for (org.lanlelin.azureus2.core3.download.DownloadManager dm : gm.getDownloadManagers()) {
				if (id.equals(idOf(dm))) {
					d = new TorrentDownloadManager(id, dm, Boolean.TRUE.equals(dm.getUserData(USER_DATA_PLAY_ONLY)));
					add(d);
				}
			}
		}
		return d;
	}

	public synchronized void add(IDownload download) {
		downloads.put(download.getId(), download);
	}

	/** Registers the host core's download of a torrent result (called when the core adds it). */
	public IDownload addTorrent(String id, org.lanlelin.azureus2.core3.download.DownloadManager dm, boolean playOnly) {
		IDownload d = getDownload(id);
		if (!(d instanceof TorrentDownloadManager) || ((TorrentDownloadManager) d).getDownloadManager() != dm) {
			d = new TorrentDownloadManager(id, dm, playOnly);
			add(d);
		}
		return d;
	}

	/** Starts (or returns) the plain-file download of a direct-URL result. */
	public IDownload addFile(SearchResult sr) throws IOException, ZonaSearchException {
		IDownload d = getDownload(sr.getId());
		if (d == null) {
			FileDownload fd = new FileDownload(sr);
			add(fd);
			fd.start();
			d = fd;
		}
		return d;
	}

	/** Stops and forgets a download; true if there was one. */
	public boolean remove(String id, boolean deleteData) {
		IDownload d = getDownload(id);
		if (d == null) {
			return false;
		}
		d.setRemoving(true);
		try {
			d.remove(deleteData);
		} finally {
			synchronized (this) {
				downloads.remove(d.getId());
			}
		}
		return true;
	}

	public String getCurrentDownloadPlaying() {
		return currentDownloadPlaying;
	}

	public void setCurrentDownloadPlaying(String id) {
		currentDownloadPlaying = id == null ? "" : id;
	}

	public void setCurrentDownloadPlaying(String id, int fileIndex) {
		setCurrentDownloadPlaying(id + "_" + fileIndex);
	}

	/** Puts the status of the result's download ("done", "downloading", ...) into the result. */
	public void updateSearchResultStatus(SearchResult sr) {
		if (sr != null) {
			IDownload d = getDownload(sr.getId());
			sr.setStatus(d == null || d.isPlayOnly() ? "" : d.getStatus());
		}
	}

	Map<String, Object> toMap(IDownload d) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.getId());
		m.put("name", d.getName());
		String status = d.getStatus();
		String playing = currentDownloadPlaying;
		m.put("status", d.getId().equals(playing) || playing.startsWith(d.getId() + "_") ? status + " playing" : status);
		m.put("type", d.getType());
		m.put("progress", d.getProgress());
		m.put("speed", d.getSpeed());
		m.put("size", d.getSize());
		return m;
	}

	/** The download of id as a JSON object, or "null". */
	public String getDownloadAsJSONString(String id) {
		IDownload d = getDownload(id);
		return JSON.toString(d == null ? null : toMap(d));
	}

	/**
	 * The listed downloads (neither play-only nor hidden) as a JSON array: only the unfinished
	 * ones if activeOnly, at most limit of them (0: all), only those of ids (null: all), only those
	 * in status (null: any).
	 */
	public String getDownloadsAsJSONString(boolean activeOnly, int limit, Set<String> ids, String status) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (IDownload d : getDownloads()) {
			if (d.isPlayOnly() || d.isRemoving() || d instanceof TorrentDownloadManager && ((TorrentDownloadManager) d).isHidden()
					|| ids != null && !ids.contains(d.getId())) {
				continue;
			}
			String s = d.getStatus();
			if (activeOnly && IDownload.STATUS_DONE.equals(s) || status != null && !status.equals(s)) {
				continue;
			}
			list.add(toMap(d));
			if (limit > 0 && list.size() >= limit) {
				break;
			}
		}
		return JSON.toString(list);
	}

	public synchronized List<IDownload> getDownloads() {
		if (gm != null) {
			for (org.lanlelin.azureus2.core3.download.DownloadManager dm : gm.getDownloadManagers()) {
				if (!downloads.containsKey(idOf(dm))) {
					find(idOf(dm));
				}
			}
		}
		return new ArrayList<IDownload>(downloads.values());
	}
}
