// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.torrent.TorrentAttribute;

/**
 * Streams files that are still being written: stream() waits until a buffer of the file is there
 * (telling the listener), then hands it to the player set with setPlayer; openStream() reads a file
 * while it grows.
 */
public class StreamManager {
	/** Plays a stream: the growing file, and its URL on the media server (may be null). */
	public interface Player {
		void play(File file, URL url, String id, String name);
	}

	public static final long BUFFER_BYTES = 2 * 1024 * 1024;
	/** Assumed bytes per second of media, to tell progress in seconds. */
	private static final long BYTES_PER_SEC = 125000;
	private static final long STALL_MS = 60000;
	private static final StreamManager SINGLETON = new StreamManager();
	private final TorrentAttribute attribute = new TorrentAttribute("StreamManager.mediaInfo");
	private volatile Player player;

	public static StreamManager getSingleton() {
		return SINGLETON;
	}

	public TorrentAttribute getTorrentAttribute() {
		return attribute;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	private static boolean isFinished(DiskManagerFileInfo f, long pos) {
		return (f.getLength() >= 0 && pos >= f.getLength()) || (f instanceof DiskManagerFileInfoStreamDirect && ((DiskManagerFileInfoStreamDirect) f).isFinished() && pos >= f.getDownloaded());
	}

	public void stream(final DiskManagerFileInfo file, final URL url, final String id, boolean preview, final String name, final StreamManagerDownloadListener l) {
		Thread t = new Thread(() -> {
			try {
				l.updateActivity("Buffering");
				long last = file.getDownloaded(), lastTime = SystemTime.getMonotonousTime(), stallStart = lastTime;
				long need = file.getLength() < 0 ? BUFFER_BYTES : Math.min(BUFFER_BYTES, file.getLength());
				while (file.getDownloaded() < need && !isFinished(file, file.getDownloaded())) {
					Thread.sleep(250);
					long now = SystemTime.getMonotonousTime(), done = file.getDownloaded();
					long speed = (done - last) * 1000 / Math.max(1, now - lastTime);
					if (done > last) {
						stallStart = now;
					} else if (now - stallStart > STALL_MS) {
						throw new IOException("no data for " + STALL_MS / 1000 + " s");
					}
					l.updateStats((int) (done / BYTES_PER_SEC), (int) (Math.max(file.getLength(), done) / BYTES_PER_SEC), speed, speed > 0 ? (int) ((need - done) / speed) : -1);
					last = done;
					lastTime = now;
				}
				if (file instanceof DiskManagerFileInfoStreamDirect && ((DiskManagerFileInfoStreamDirect) file).getError() != null) {
					throw ((DiskManagerFileInfoStreamDirect) file).getError();
				}
				l.ready();
				Player p = player;
				if (p != null) {
					p.play(file.getFile(), url, id, name);
				}
			} catch (Throwable e) {
				l.failed(e);
			}
		}, "Stream " + id);
		t.setDaemon(true);
		t.start();
	}

	/** Reads file from offset, waiting for bytes not yet written, up to its end. */
	public static InputStream openStream(final DiskManagerFileInfo file, final long offset) {
		return new InputStream() {
			long pos = offset;
			RandomAccessFile raf;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				long stallStart = SystemTime.getMonotonousTime();
				while (pos >= file.getDownloaded()) {
					if (isFinished(file, pos)) {
						return -1;
					}
					if (SystemTime.getMonotonousTime() - stallStart > STALL_MS) {
						throw new IOException("no data for " + STALL_MS / 1000 + " s");
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				if (raf == null) {
					raf = new RandomAccessFile(file.getFile(), "r");
				}
				raf.seek(pos);
				int n = raf.read(b, off, (int) Math.min(len, file.getDownloaded() - pos));
				if (n > 0) {
					pos += n;
				}
				return n;
			}

			public void close() throws IOException {
				if (raf != null) {
					raf.close();
				}
			}
		};
	}
}
