// Stand-in for the "zplayerswt" media-player plug-in (its renderer is not rebuilt): registers an
// IPlayerCreator whose players are StandInPlayer, and a default IMediaPlayer "zmplayer".
package ru.quasatec.plugins.zplayerswt;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.player.IMediaPlayer;

/** Registered at start as plug-in id "zplayerswt" (plugin.class=ru.quasatec.plugins.zplayerswt.PlayerPlugin). */
public class PlayerPlugin implements Plugin {
	public void initialize(PluginInterface pi) {
		// plug-ins start with the core, possibly before the main window made ZonaBrowser: wait for it
		Thread t = new Thread(() -> {
			while (true) {
				try {
					ZonaBrowser zb = ZonaBrowser.getInstance();
					zb.registerPlayerCreator((parent, options) -> new StandInPlayer(parent, options));
					zb.registerMediaPlayer("zmplayer", new IMediaPlayer() {
						public void addExternalSubtitle(String path) {
							StandInPlayer.subtitleAdded(path);
						}
					}, true);
					return;
				} catch (IllegalStateException notYet) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "zplayerswt-register");
		t.setDaemon(true);
		t.start();
	}
}
