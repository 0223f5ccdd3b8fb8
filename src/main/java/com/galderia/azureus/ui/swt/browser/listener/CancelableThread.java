package com.galderia.azureus.ui.swt.browser.listener;

/** A daemon thread whose runnable polls isCanceled() to end its loop. */
public class CancelableThread extends Thread {
	private volatile boolean canceled;

	public CancelableThread(Runnable runnable, String name) {
		super(runnable, name);
		setDaemon(true);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void cancel() {
		canceled = true;
		interrupt();
	}

	/** Starts the thread unless it was started before. */
	public synchronized void startOnce() {
		if (getState() == State.NEW) {
			start();
		}
	}
}
