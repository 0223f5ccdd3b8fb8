package com.galderia.azureus.ui.swt.browser.musicqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the music page shown last (a search, an album or a playlist), in page order or,
 * while shuffling, in one random order drawn when shuffling starts or the list changes. With repeat
 * the ends wrap around.
 */
public enum SearchPageStrategy implements IQueueStrategy {
	INSTANCE;

	private List<String> ids = new ArrayList<String>();
	private List<String> order = ids;
	private boolean repeating;
	private boolean shuffling;

	public synchronized void setIdList(List<String> idList) {
		ids = new ArrayList<String>(idList);
		reorder();
	}

	private void reorder() {
		order = ids;
		if (shuffling) {
			order = new ArrayList<String>(ids);
			Collections.shuffle(order);
		}
	}

	/** An id not in the list starts it from its first (or with prev, last) track. */
	public synchronized String getNext(String id, boolean prev) {
		int n = order.size();
		if (n == 0) {
			return null;
		}
		int i = order.indexOf(id);
		if (i < 0) {
			return order.get(prev ? n - 1 : 0);
		}
		i += prev ? -1 : 1;
		if (i < 0 || i >= n) {
			if (!repeating) {
				return null;
			}
			i = (i + n) % n;
		}
		return order.get(i);
	}

	public synchronized boolean isRepeating() {
		return repeating;
	}

	public synchronized void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}

	public synchronized boolean isShuffling() {
		return shuffling;
	}

	public synchronized void setShuffling(boolean shuffling) {
		if (this.shuffling != shuffling) {
			this.shuffling = shuffling;
			reorder();
		}
	}
}
