// Stand-in for the host's SWT UI framework: update checks. The update server is not rebuilt (see
// UpdateCheckInstance). A check that finds a version offers it in the page, as the host's update UI
// does: the page's Update button (with the partner offer that comes with the update) answers
// through SystemListener's action listener, and an accepted update is recorded in the configuration
// ("update.install") for the restart that would install it.
package org.lanlelin.azureus2.ui.swt.update;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstanceListener;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.ui.swt.browser.listener.SystemListener;

import ru.quasatec.utils.BrowserFunctionInvoker;

public class UpdateMonitor {
	private static final UpdateMonitor INSTANCE = new UpdateMonitor();

	public static UpdateMonitor getSingleton(AzureusCore core) {
		return INSTANCE;
	}

	public void performCheck(boolean force, boolean automatic, boolean recheck, final UpdateCheckInstanceListener l) {
		new Thread(() -> {
			UpdateCheckInstance check = new UpdateCheckInstance();
			l.complete(check);
			final String version = check.getNewVersion();
			if (version != null) {
				SystemListener.setActionListener(result -> COConfigurationManager.setParameter("update.install", version));
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("version", version);
				data.put("params", "{\"id\":\"partner-browser\",\"name\":\"Partner browser\"}");
				BrowserFunctionInvoker.systemHasUpdate(data);
			}
		}, "update check").start();
	}
}
