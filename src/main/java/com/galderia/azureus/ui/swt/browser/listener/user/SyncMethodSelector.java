package com.galderia.azureus.ui.swt.browser.listener.user;

import ru.quasatec.sync.manager.ISyncMethodSelector;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Asks the page how to sync when the account holds other values than this machine
 * (setUserSyncAvailable) and waits for the user's useMerge / useRemote.
 */
public class SyncMethodSelector implements ISyncMethodSelector {
	static long timeout = 10 * 60 * 1000L;
	private VarSyncMethodType selected;

	public synchronized VarSyncMethodType select() throws InterruptedException {
		selected = null;
		BrowserFunctionInvoker.setUserSyncAvailable();
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; selected == null && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		return selected;
	}

	public synchronized void onSelect(VarSyncMethodType type) {
		selected = type;
		notifyAll();
	}
}
