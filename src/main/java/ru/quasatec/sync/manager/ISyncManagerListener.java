/*
 * Receives each sync's start, then the ids of variables it changed.
 */
package ru.quasatec.sync.manager;

import java.util.List;

public interface ISyncManagerListener {
	void onSyncDone(List<String> changedVariablesIds);

	void onSyncStart(boolean isFirstTime, boolean notifyUserAbout);
}
