// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;

/**
 * A file fed from a stream: a thread started at construction writes the factory's stream into the
 * file, counting bytes and rate; it waits while paused, re-opens at the written offset when the
 * stream breaks and ranges are supported, and tells the listener once the whole length (or, when the
 * length is unknown, the stream's end) is written. The file can be read while it grows
 * (StreamManager.openStream).
 */
public class DiskManagerFileInfoStreamDirect implements DiskManagerFileInfo {
	public interface StreamFactory {
		StreamDetails getStream(Object key) throws IOException;

		void destroyed(Object key);

		interface StreamDetails {
			InputStream getStream();

			InputStream getStream(long startOffset) throws IOException;

			boolean hasFailed();

			boolean isSupportRange();
		}
	}

	public interface DiskManagerFileInfoStreamListener {
		void downloadComplete(File file);
	}

	private final StreamFactory factory;
	private final File file;
	private final String id;
	private final DiskManagerFileInfoStreamListener listener;
	private volatile long length, downloaded;
	private volatile int rate;
	private volatile boolean paused, cancelled, finished;
	private volatile Throwable error;

	public DiskManagerFileInfoStreamDirect(StreamFactory factory, File file, long length, String id, DiskManagerFileInfoStreamListener listener) {
		this.factory = factory;
		this.file = file;
		this.length = length;
		this.id = id;
		this.listener = listener;
		Thread t = new Thread(this::pump, "StreamDirect " + id);
		t.setDaemon(true);
		t.start();
	}

	private void pump() {
		byte[] buf = new byte[32768];
		long rateStart = SystemTime.getMonotonousTime(), rateBytes = 0;
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			StreamFactory.StreamDetails details = factory.getStream(this);
			InputStream in = details.getStream();
			try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(0);
				while (!cancelled && (length < 0 || downloaded < length)) {
					if (paused) {
						rate = 0;
						Thread.sleep(200);
						continue;
					}
					int n;
					try {
						n = in == null ? -1 : in.read(buf, 0, (int) (length < 0 ? buf.length : Math.min(buf.length, length - downloaded)));
					} catch (IOException e) {
						n = -2;
					}
					if (n < 0) {
						if (length >= 0 && downloaded < length && details.isSupportRange() && !details.hasFailed()) {
							in = details.getStream(downloaded);
							continue;
						}
						if (length >= 0 && downloaded < length) {
							throw new IOException("stream ended at " + downloaded + " of " + length);
						}
						break;
					}
					out.write(buf, 0, n);
					downloaded += n;
					rateBytes += n;
					long now = SystemTime.getMonotonousTime();
					if (now - rateStart >= 1000) {
						rate = (int) (rateBytes * 1000 / (now - rateStart));
						rateStart = now;
						rateBytes = 0;
					}
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
			if (!cancelled) {
				length = downloaded;
				finished = true;
				listener.downloadComplete(file);
			}
		} catch (Throwable e) {
			error = e;
			e.printStackTrace();
		} finally {
			rate = 0;
			finished = true;
			factory.destroyed(this);
		}
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return 0;
	}

	public File getFile() {
		return file;
	}

	/** The length given at construction; once the stream ends, the bytes written. */
	public long getLength() {
		return length;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getDownloadRate() {
		return rate;
	}

	/** True once nothing more will be written (complete, failed or cancelled). */
	public boolean isFinished() {
		return finished;
	}

	public Throwable getError() {
		return error;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	public Download getDownload() throws DownloadException {
		throw new DownloadException("a direct stream has no download");
	}
}
