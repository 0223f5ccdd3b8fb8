// Stand-in for the host's SWT UI framework: installs a plug-in. Nothing is downloaded here: the
// install succeeds (actionComplete(true)) when that plug-in's stand-in is registered with the core
// or installed as a folder plugins/<id> (application, then user directory) that loads; else it
// fails (actionComplete(Throwable)).
package com.galderia.azureus.ui.swt.plugininstall;

import java.io.File;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.UIFunctions;

public class SimplePluginInstaller {
	public SimplePluginInstaller(final String pluginId, String resourcePrefix, final UIFunctions.actionListener done,
			final SimplePluginInstallerListener progress) {
		new Thread(() -> {
			Object result;
			try {
				PluginManager pm = AzureusCoreFactory.getSingleton().getPluginManager();
				for (File dir : new File[] { FileUtil.getApplicationFile("plugins/" + pluginId), FileUtil.getUserFile("plugins/" + pluginId) }) {
					if (pm.getPluginInterfaceByID(pluginId) == null) {
						pm.loadPlugin(dir);
					}
				}
				if (pm.getPluginInterfaceByID(pluginId) == null) {
					throw new Exception("plug-in " + pluginId + " is not available");
				}
				progress.progress(100);
				progress.finished();
				result = Boolean.TRUE;
			} catch (Throwable e) {
				progress.failed(e);
				result = e;
			}
			done.actionComplete(result);
		}, "install " + pluginId).start();
	}
}
