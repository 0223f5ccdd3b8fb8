/*
 * Polls the download manager every 250 ms for the track's file download. Once enough of the file
 * is on disk, it builds the player with Player.createPlayer and sets its gain from the play
 * listener's mute and volume. Any exception goes to PlayListener.handleError.
 */
package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;

import javazoom.jl.player.advanced.AdvancedPlayer;

import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.quasatec.download.DownloadFileManager;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.FileDownload;
import ru.quasatec.download.IDownload;

/**
 * Starts MP3 playback of a track once its download has enough of the file (or all of it), with
 * the saved volume and mute. Gives up after WAIT ms or when cancelled.
 */
public class PlayRunnable implements Runnable {
	static final long MIN_BYTES = 64 * 1024;
	static final long WAIT = 60000;

	private final SearchResult searchResult;
	private volatile boolean cancelled;

	public PlayRunnable(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public void cancel() {
		cancelled = true;
	}

	public void run() {
		String id = searchResult.getId();
		long end = System.currentTimeMillis() + WAIT;
		try {
			while (!cancelled && System.currentTimeMillis() < end) {
				IDownload d = DownloadManager.instance().getDownload(id);
				DownloadFileManager fm = d instanceof FileDownload ? ((FileDownload) d).getDownloadFileManager() : null;
				File file = fm == null ? null : fm.getFile();
				long full = fm == null ? 0 : fm.getFileFullLength();
				// Playback starts once the full length is known and the file holds MIN_BYTES, or
				// all of a smaller file (a 40 KiB track waits for 40 KiB); otherwise it starts
				// only when the download is done.
				if (file != null && file.isFile() && (file.length() >= Math.min(MIN_BYTES, full) && full > 0 || fm.isDownloadingDone())) {
					PlayListener pl = ZonaBrowser.getInstance().getPlayListener();
					ValueHolder<AdvancedPlayer> ref = new ValueHolder<AdvancedPlayer>();
					Player.createPlayer(ref, new PlaybackListenerImpl((FileDownload) d, ref, searchResult), id, file,
							full > 0 ? full : file.length(), null);
					ref.getValue().setLineGain(pl.getMute() ? 0 : pl.getVolume());
					return;
				}
				Thread.sleep(250);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PlayListener.handleError(searchResult, e);
		}
	}
}
