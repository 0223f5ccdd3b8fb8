package com.galderia.azureus.ui.swt.browser.listener.user;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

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
		long end = System.currentTimeMillis() + timeout;
		// the page drops calls until it has loaded (a sync at start): ask once it has
		while (selected == null && !ZonaBrowser.isInitialized() && System.currentTimeMillis() < end) {
			wait(100);
		}
		if (selected == null) {
			BrowserFunctionInvoker.setUserSyncAvailable();
		}
		for (long left = end - System.currentTimeMillis(); selected == null && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		return selected;
	}

	public synchronized void onSelect(VarSyncMethodType type) {
		selected = type;
		notifyAll();
	}
}
