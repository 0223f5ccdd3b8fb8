package com.galderia.azureus.ui.swt.browser.musicqueue;

/**
 * The play order of a music list: which track follows or precedes another, with the list's
 * shuffle and repeat switches.
 */
public interface IQueueStrategy {
	/** The id after (or with prev, before) id; null at the end of a list that does not repeat. */
	String getNext(String id, boolean prev);

	boolean isRepeating();

	void setRepeating(boolean repeating);

	boolean isShuffling();

	void setShuffling(boolean shuffling);
}
