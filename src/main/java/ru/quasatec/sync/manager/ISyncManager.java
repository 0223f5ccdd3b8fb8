package ru.quasatec.sync.manager;

/** Keeps the registered variables in step with one store (a profile file or the sync server). */
public interface ISyncManager {
	void start(ISyncManagerConfig config);

	/** Stops syncing until the next start. */
	void shutdown();

	/**
	 * firstTime: the store is new, this machine's values are written to it. async: run on its own
	 * thread. notifyUser: the page is told a sync started. selector: asked how to sync when the
	 * store holds other values (null: merge, the later change of each variable wins).
	 */
	void runSync(boolean firstTime, boolean async, boolean notifyUser, ISyncMethodSelector selector);
}
