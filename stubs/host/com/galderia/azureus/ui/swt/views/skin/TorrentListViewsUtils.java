// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.ui.swt.views.skin;

import java.io.File;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.util.PlayUtils;

public class TorrentListViewsUtils {
	/**
	 * Makes the media player plug-in available (loading it from the user dir's plugins folder when it
	 * is installed there but not loaded), then runs onInstalled; nothing runs when there is none.
	 */
	public static void installEMP(String name, Runnable onInstalled) {
		PluginManager pm = AzureusCoreImpl.getSingleton().getPluginManager();
		try {
			if (pm.getPluginInterfaceByID(PlayUtils.PLAYER_PLUGIN_ID) == null) {
				pm.loadPlugin(new File(FileUtil.getUserFile("plugins"), PlayUtils.PLAYER_PLUGIN_ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (PlayUtils.getPlayerPluginInterface(false) != null) {
			onInstalled.run();
		}
	}
}
