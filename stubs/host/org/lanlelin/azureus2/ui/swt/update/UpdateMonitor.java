// Stand-in for the host's SWT UI framework: update checks. The update server is not rebuilt: every
// check completes with no update.
package org.lanlelin.azureus2.ui.swt.update;

import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstanceListener;

import com.galderia.azureus.core.AzureusCore;

public class UpdateMonitor {
	private static final UpdateMonitor INSTANCE = new UpdateMonitor();

	public static UpdateMonitor getSingleton(AzureusCore core) {
		return INSTANCE;
	}

	public void performCheck(boolean force, boolean automatic, boolean recheck, final UpdateCheckInstanceListener l) {
		new Thread(() -> l.complete(new UpdateCheckInstance()), "update check").start();
	}
}
