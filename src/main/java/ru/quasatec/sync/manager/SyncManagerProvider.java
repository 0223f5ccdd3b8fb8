/*
 * Holds the sync manager that variable writes push through; it is null until set, and volatile so
 * every thread sees the latest one.
 */
package ru.quasatec.sync.manager;

public class SyncManagerProvider {
	private static final SyncManagerProvider INSTANCE = new SyncManagerProvider();
	private volatile ISyncManager current;

	public static SyncManagerProvider getInstance() {
		return INSTANCE;
	}

	public ISyncManager getCurrentSyncManager() {
		return current;
	}

	public void setCurrentSyncManager(ISyncManager current) {
		this.current = current;
	}
}
