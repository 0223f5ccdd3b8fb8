package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts MP3 players one at a time; a new start cancels the one still waiting. */
public class StartingPlayerQueue {
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "player-start");
		t.setDaemon(true);
		return t;
	});
	private PlayRunnable last;

	public synchronized void startNew(PlayRunnable r) {
		cancelAll();
		last = r;
		executor.execute(r);
	}

	public synchronized void cancelAll() {
		if (last != null) {
			last.cancel();
			last = null;
		}
	}
}
