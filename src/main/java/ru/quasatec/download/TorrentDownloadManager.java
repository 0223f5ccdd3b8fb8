package ru.quasatec.download;

import java.util.List;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.util.PlayUtils;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DownloadManager;

import ru.normevel.episode.EpisodeInfo;

/** A torrent download of the program over the host core's download. */
public class TorrentDownloadManager implements IDownload {
	private final String id;
	private final DownloadManager dm;
	private volatile boolean playOnly, hidden, removing;

	public TorrentDownloadManager(String id, DownloadManager dm, boolean playOnly) {
		this.id = id;
		this.dm = dm;
		this.playOnly = playOnly;
		this.hidden = playOnly;
	}

	public DownloadManager getDownloadManager() {
		return dm;
	}

	/** Starts the host download again whether it was paused or stopped. */
	public void resumeDM() {
		if (dm.isPaused() || dm.getState() == DownloadManager.STATE_STOPPED) {
			dm.resume();
		}
	}

	/**
	 * The "season:episode" index of the torrent's file fileIndex, read from its name ("Lost.S02E05.avi"
	 * gives "2:5"); null when the file is unknown or its name tells no episode.
	 */
	public String getEpisodeIndex(String fileIndex) {
		DiskManagerFileInfo file = getDiskFile(fileIndex);
		if (file == null) {
			return null;
		}
		List<EpisodeInfo> infos = EpisodeInfo.parseFileEpisodeInfo(file.getFile(true).getName(), false);
		if (infos != null) {
			for (EpisodeInfo info : infos) {
				if (info.season != null && info.episodeBegin != null) {
					return info.season + ":" + info.episodeBegin;
				}
			}
		}
		return null;
	}

	private DiskManagerFileInfo getDiskFile(String fileIndex) {
		try {
			int index = Integer.parseInt(fileIndex.trim());
			for (DiskManagerFileInfo f : dm.getDiskManagerFileInfoSet().getFiles()) {
				if (f.getIndex() == index) {
					return f;
				}
			}
		} catch (RuntimeException e) {
			// not a plain file index
		}
		return null;
	}

	/** A hidden download (one only played) is not listed on the downloads page. */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return dm.getDisplayName();
	}

	public String getStatus() {
		int state = dm.getState();
		if (state == DownloadManager.STATE_SEEDING || dm.getCompleted() >= 1000) {
			return STATUS_DONE;
		}
		if (state == DownloadManager.STATE_ERROR) {
			return STATUS_ERROR;
		}
		return dm.isPaused() || state == DownloadManager.STATE_STOPPED ? STATUS_PAUSED : STATUS_DOWNLOADING;
	}

	/** "music", "episode" (a file name tells an episode) or "movie". */
	public String getType() {
		if (isMusic()) {
			return "music";
		}
		for (DiskManagerFileInfo f : dm.getDiskManagerFileInfoSet().getFiles()) {
			if (getEpisodeIndex(String.valueOf(f.getIndex())) != null) {
				return "episode";
			}
		}
		return "movie";
	}

	/** True when the torrent holds audio files and no video. */
	public boolean isMusic() {
		boolean audio = false;
		for (DiskManagerFileInfo f : dm.getDiskManagerFileInfoSet().getFiles()) {
			String name = f.getFile(true).getName();
			if (PlayUtils.isAudioFile(name)) {
				audio = true;
			} else if (PlayUtils.isPlayable(name)) {
				return false;
			}
		}
		return audio;
	}

	public double getProgress() {
		return dm.getCompleted() / 10.0;
	}

	public long getSpeed() {
		return dm.getDataReceiveRate();
	}

	public long getSize() {
		return dm.getSize();
	}

	public boolean isPlayOnly() {
		return playOnly;
	}

	public void setPlayOnly(boolean playOnly) {
		this.playOnly = playOnly;
	}

	public boolean isRemoving() {
		return removing;
	}

	public void setRemoving(boolean removing) {
		this.removing = removing;
	}

	public void pause() {
		dm.pause();
	}

	public void resume() {
		dm.resume();
	}

	public FileInfo getFile(int index) {
		DiskManagerFileInfo f = getDiskFile(String.valueOf(index));
		if (f == null) {
			return null;
		}
		long length = f.getLength();
		return new FileInfo(index, f.getFile(true).getName(), length, length > 0 ? 100.0 * f.getDownloaded() / length : 0);
	}

	public void remove(boolean deleteData) {
		removing = true;
		AzureusCoreFactory.getSingleton().getGlobalManager().removeDownloadManager(dm, true, deleteData);
	}
}
