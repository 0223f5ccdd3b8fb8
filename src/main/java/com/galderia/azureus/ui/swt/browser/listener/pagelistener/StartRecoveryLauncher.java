package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/** Starts loading the local search database (the user agreed to the recovery). */
public class StartRecoveryLauncher implements Runnable {
	public void run() {
		new Thread(new Runnable() {
			public void run() {
				SearchSourceRouter.getInstance().startLoad();
			}
		}, "start-recovery").start();
	}
}
