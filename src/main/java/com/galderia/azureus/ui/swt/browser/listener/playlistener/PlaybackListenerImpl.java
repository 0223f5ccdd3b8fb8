package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.IOException;

import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.quasatec.download.FileDownload;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Follows one MP3 player: while it plays, the page gets the track position and the download
 * progress once a second; when the track ends by itself (it is still registered as playing) the
 * page is told and the music queue's next track starts, unless the user is seeking.
 */
public class PlaybackListenerImpl extends PlaybackListener {
	private final FileDownload downloader;
	private final ValueHolder<AdvancedPlayer> playerRef;
	private final SearchResult searchResult;
	private volatile Player.GrowingFileInputStream stream;
	private volatile long fullLength;

	public PlaybackListenerImpl(FileDownload downloader, ValueHolder<AdvancedPlayer> playerRef, SearchResult searchResult) {
		this.downloader = downloader;
		this.playerRef = playerRef;
		this.searchResult = searchResult;
	}

	void setStream(Player.GrowingFileInputStream stream, long fullLength) {
		this.stream = stream;
		this.fullLength = fullLength;
	}

	private PlayListener playListener() {
		return ZonaBrowser.getInstance().getPlayListener();
	}

	@Override
	public void playbackStarted(PlaybackEvent evt) {
		final AdvancedPlayer player = playerRef.getValue();
		final String id = searchResult.getId();
		new Thread(new Runnable() {
			public void run() {
				while (player == playListener().getPlayersContainer().getById(id)) {
					try {
						if (fullLength > 0) {
							BrowserFunctionInvoker.setTrackPosition(id, 100.0 * stream.position() / fullLength);
						}
						if (downloader != null) {
							BrowserFunctionInvoker.setPlayerDownloadProgress(id, downloader.getProgress());
						}
						Thread.sleep(1000);
					} catch (IOException | InterruptedException e) {
						break;
					}
				}
			}
		}, id + ".position").start();
	}

	@Override
	public void playbackFinished(PlaybackEvent evt) {
		String id = searchResult.getId();
		if (playListener().getPlayersContainer().remove(id, playerRef.getValue()) && !playListener().isPositionChanging()) {
			BrowserFunctionInvoker.endTrack(id);
			PlayListener.playNext(id, false);
		}
	}
}
