/*
 * Downloads one non-torrent search result in the background. The public constructor builds a
 * DownloadFileManager that owns the file and the source connection. start launches one daemon
 * thread that copies the connection's bytes to the file, or only drains them when the manager has
 * a media URL. Afterwards the thread asks the manager to move the finished file unless the
 * download was removed or failed. Status, progress, size and speed come from the manager, and the
 * volatile paused, removing and failed flags are shared between the reader thread and callers.
 */
package ru.quasatec.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import com.galderia.azureus.util.PlayUtils;

import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;

/**
 * A non-torrent download: DownloadFileManager opens the source (a done file, a temp file fed from
 * a plain connection, or a direct stream published on the media server); a daemon thread reads
 * it to the end and then moves the file to the done folder.
 */
public class FileDownload implements IDownload {
	private final SearchResult searchResult;
	private final DownloadFileManager manager;
	private volatile boolean playOnly, paused, removing, failed;
	private Thread thread;

	public FileDownload(SearchResult searchResult) throws IOException, ZonaSearchException {
		this(searchResult, new DownloadFileManager(searchResult));
	}

	FileDownload(SearchResult searchResult, DownloadFileManager manager) {
		this.searchResult = searchResult;
		this.manager = manager;
		this.playOnly = searchResult.isPlayOnly();
	}

	/** Starts reading the source unless the file is already done. */
	public synchronized void start() {
		// Once a reader thread has been created, later calls return at once. A file that is
		// already done starts no thread.
		if (thread != null || DownloadFileManager.isDone(manager.getFile()) && manager.isDownloadingDone()) {
			return;
		}
		thread = new Thread(this::run, "FileDownload_" + getId());
		// Daemon, so an unfinished download does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		URLConnection conn = manager.getConnection();
		if (conn == null) {
			// With no source the download reports STATUS_ERROR.
			failed = true;
			return;
		}
		manager.setDownloadingNow(true);
		// a direct stream writes the file itself while it is read; a plain connection is copied here
		boolean copy = manager.getMediaURL() == null;
		// nullOutputStream discards the bytes, so reading still drives a direct stream to the end.
		try (InputStream in = conn.getInputStream(); OutputStream out = copy ? new FileOutputStream(manager.getFile()) : OutputStream.nullOutputStream()) {
			byte[] buf = new byte[64 * 1024];
			int n;
			// removing is checked before each read, so remove stops the transfer after the current
			// chunk of at most 64 KB.
			while (!removing && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				// While paused, the thread polls every 200 ms and keeps the connection open.
				while (paused && !removing) {
					Thread.sleep(200);
				}
			}
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag. failed is not set here, so the move step below still
			// runs.
			Thread.currentThread().interrupt();
		} finally {
			// Clears the downloading state whatever ended the loop.
			manager.setDownloadingNow(false);
		}
		if (!removing && !failed) {
			manager.moveToDoneIfDownloaded();
		}
	}

	public DownloadFileManager getDownloadFileManager() {
		return manager;
	}

	public void stream() {
		manager.stream();
	}

	public void deleteTempFile() {
		manager.deleteTempFile();
	}

	public String getId() {
		return searchResult.getId();
	}

	public String getName() {
		return searchResult.getName();
	}

	public String getStatus() {
		// A finished file outranks an earlier failure.
		if (failed && !manager.isDownloadingDone()) {
			return STATUS_ERROR;
		}
		return manager.isDownloadingDone() ? STATUS_DONE : paused ? STATUS_PAUSED : STATUS_DOWNLOADING;
	}

	public String getType() {
		return isMusic() ? "music" : "movie";
	}

	public boolean isMusic() {
		File f = manager.getFile();
		return f != null && PlayUtils.isAudioFile(f.getName());
	}

	public double getProgress() {
		long size = manager.getFileFullLength();
		// For example, 25 MB of a 100 MB file gives 25.0. An unknown or zero length gives 0 until
		// the download is done.
		return manager.isDownloadingDone() ? 100 : size > 0 ? 100.0 * manager.getDownloaded() / size : 0;
	}

	public long getSpeed() {
		return manager.getDownloadRate();
	}

	public long getSize() {
		return manager.getFileFullLength();
	}

	public boolean isPlayOnly() {
		return playOnly;
	}

	public void setPlayOnly(boolean playOnly) {
		this.playOnly = playOnly;
		searchResult.setPlayOnly(playOnly);
	}

	public boolean isRemoving() {
		return removing;
	}

	public void setRemoving(boolean removing) {
		this.removing = removing;
	}

	public void pause() {
		paused = true;
		manager.setPaused(true);
	}

	public void resume() {
		paused = false;
		manager.setPaused(false);
		// start returns at once while a reader thread exists; that thread leaves its pause loop by
		// itself.
		start();
	}

	public FileInfo getFile(int index) {
		File f = manager.getFile();
		// A plain download has one file, at index 0.
		return index == 0 && f != null ? new FileInfo(0, f.getName(), getSize(), getProgress()) : null;
	}

	public void remove(boolean deleteData) {
		// Set first so the reader loop exits. A failing notifyRemove is printed and ignored so the
		// files are still deleted.
		removing = true;
		try {
			manager.notifyRemove();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (deleteData) {
			manager.deleteFile();
		} else {
			manager.deleteTempFile();
		}
	}
}
