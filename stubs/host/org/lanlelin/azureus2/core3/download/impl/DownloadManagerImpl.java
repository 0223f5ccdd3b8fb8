// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.download.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.torrent.TOTorrentFile;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.torrent.TorrentAttribute;

/**
 * "Downloads" a torrent by copying its files from the swarm folder, where they lie as under the save
 * path (in the folder "<info hash hex>" when there is one, else at the top), into the save path, at
 * most "Max Download Speed KBs" KiB/s (0: unbounded). A file missing or short in the swarm stalls the
 * download until it grows.
 */
public class DownloadManagerImpl implements DownloadManager {
	private final GlobalManager gm;
	private final TOTorrent torrent;
	private final File torrentFile, saveDir;
	private final FileInfo[] files;
	private final Map<Object, Object> userData = new ConcurrentHashMap<>();
	private final Map<String, Map> attributes = new ConcurrentHashMap<>();
	private final Download download = new PluginDownload();
	private volatile boolean paused, removed;
	private volatile String error;
	private volatile int rate;
	private volatile long sessionBytes;
	private Thread thread;

	public DownloadManagerImpl(GlobalManager gm, File torrentFile, TOTorrent torrent, File saveDir, boolean paused) {
		this.gm = gm;
		this.torrentFile = torrentFile;
		this.torrent = torrent;
		this.saveDir = saveDir;
		this.paused = paused;
		TOTorrentFile[] tf = torrent.getFiles();
		files = new FileInfo[tf.length];
		for (int i = 0; i < tf.length; i++) {
			files[i] = new FileInfo(this, i, tf[i].getLength(), new File(getSaveLocation(), torrent.isSimpleTorrent() ? "" : tf[i].getRelativePath()));
		}
	}

	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this::copy, "Download " + getDisplayName());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private File source(FileInfo f) {
		File dir = new File(GlobalManager.getSwarmDir(), getHashHex());
		if (!dir.isDirectory()) {
			dir = GlobalManager.getSwarmDir();
		}
		String rel = saveDir.toPath().relativize(f.getFile().toPath()).toString();
		return new File(dir, rel);
	}

	/**
	 * Each file is copied whole, in index order, from the swarm folder. A BitTorrent client
	 * instead fetches pieces from peers and checks each one against the torrent's piece hashes;
	 * this copy makes no such check.
	 */
	private void copy() {
		byte[] buf = new byte[16384];
		long rateStart = SystemTime.getMonotonousTime(), rateBytes = 0;
		try {
			for (FileInfo f : files) {
				f.getFile().getParentFile().mkdirs();
				while (f.downloaded < f.getLength() && !removed) {
					File src = source(f);
					if (paused || !src.isFile() || src.length() <= f.downloaded) {
						rate = 0;
						Thread.sleep(200);
						continue;
					}
					try (RandomAccessFile in = new RandomAccessFile(src, "r"); RandomAccessFile out = new RandomAccessFile(f.getFile(), "rw")) {
						in.seek(f.downloaded);
						out.seek(f.downloaded);
						long t0 = SystemTime.getMonotonousTime(), sent = 0;
						int n;
						while (!paused && !removed && f.downloaded < f.getLength()
								&& (n = in.read(buf, 0, (int) Math.min(buf.length, f.getLength() - f.downloaded))) > 0) {
							out.write(buf, 0, n);
							f.downloaded += n;
							sessionBytes += n;
							sent += n;
							rateBytes += n;
							long limit = COConfigurationManager.getIntParameter("Max Download Speed KBs") * 1024L;
							long wait = limit > 0 ? sent * 1000 / limit - (SystemTime.getMonotonousTime() - t0) : 0;
							if (wait > 0) {
								Thread.sleep(wait);
							}
							long now = SystemTime.getMonotonousTime();
							if (now - rateStart >= 1000) {
								rate = (int) (rateBytes * 1000 / (now - rateStart));
								rateStart = now;
								rateBytes = 0;
							}
						}
					}
				}
			}
		} catch (InterruptedException e) {
			return;
		} catch (IOException e) {
			error = e.toString();
		}
		rate = 0;
	}

	public void remove(boolean deleteData) {
		removed = true;
		if (thread != null) {
			thread.interrupt();
		}
		if (deleteData) {
			for (FileInfo f : files) {
				f.getFile().delete();
			}
			if (!torrent.isSimpleTorrent()) {
				getSaveLocation().delete();
			}
		}
	}

	public File getTorrentFile() {
		return torrentFile;
	}

	public File getSaveDir() {
		return saveDir;
	}

	public long getSessionBytes() {
		return sessionBytes;
	}

	public Map<Object, Object> getUserDataMap() {
		return userData;
	}

	public int getState() {
		// STATE_WAITING is never returned here, and a paused download reads as stopped even when
		// it has an error. A full client also reports states such as waiting or checking.
		return removed || paused ? STATE_STOPPED : error != null ? STATE_ERROR : getDownloaded() >= getSize() ? STATE_SEEDING : STATE_DOWNLOADING;
	}

	public String getDisplayName() {
		return torrent.getUTF8Name();
	}

	public TOTorrent getTorrent() {
		return torrent;
	}

	public String getHashHex() {
		return torrent.getHashHex();
	}

	public File getSaveLocation() {
		return new File(saveDir, torrent.getUTF8Name());
	}

	public DiskManagerFileInfoSet getDiskManagerFileInfoSet() {
		return () -> files.clone();
	}

	public FileInfo[] getDiskManagerFileInfo() {
		return files.clone();
	}

	public long getSize() {
		return torrent.getSize();
	}

	public long getDownloaded() {
		long n = 0;
		for (FileInfo f : files) {
			n += f.downloaded;
		}
		return n;
	}

	public int getCompleted() {
		return getSize() == 0 ? 1000 : (int) (getDownloaded() * 1000 / getSize());
	}

	public int getDataReceiveRate() {
		return rate;
	}

	public long getETA() {
		int r = rate;
		return getDownloaded() >= getSize() ? 0 : r > 0 ? (getSize() - getDownloaded()) / r : -1;
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause() {
		paused = true;
		gm.saveDownloads();
	}

	public void resume() {
		paused = false;
		gm.saveDownloads();
	}

	public String getErrorDetails() {
		return error;
	}

	public Object getUserData(Object key) {
		return userData.get(key);
	}

	public void setUserData(Object key, Object value) {
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
		gm.saveDownloads();
	}

	public Download getDownload() {
		return download;
	}

	private class PluginDownload implements Download {
		public String getName() {
			return getDisplayName();
		}

		public Map getMapAttribute(TorrentAttribute attribute) {
			return attributes.get(attribute.getName());
		}

		public void setMapAttribute(TorrentAttribute attribute, Map value) {
			if (value == null) {
				attributes.remove(attribute.getName());
			} else {
				attributes.put(attribute.getName(), value);
			}
		}

		public Object getUserData(Object key) {
			return DownloadManagerImpl.this.getUserData(key);
		}

		public void setUserData(Object key, Object value) {
			DownloadManagerImpl.this.setUserData(key, value);
		}

		public FileInfo[] getDiskManagerFileInfo() {
			return files.clone();
		}
	}
}
