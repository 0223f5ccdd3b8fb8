package com.galderia.azureus.ui.swt.browser.musicqueue;

/**
 * The music queue: the strategy bound when the user last started a track decides which track
 * plays next.
 */
public enum MusicQueueProvider {
	INSTANCE;

	private volatile IQueueStrategy currentStrategy = SearchPageStrategy.INSTANCE;

	public IQueueStrategy getCurrentStrategy() {
		return currentStrategy;
	}

	/** null keeps the current strategy. */
	public void setCurrentStrategy(IQueueStrategy strategy) {
		if (strategy != null) {
			currentStrategy = strategy;
		}
	}

	public String getNextMusicId(String id, boolean prev) {
		return currentStrategy.getNext(id, prev);
	}

	public String getPreviousMusicId(String id) {
		return getNextMusicId(id, true);
	}
}
