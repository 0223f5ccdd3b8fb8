// Stand-in for the "zplayerswt" media-player plug-in (its renderer is not rebuilt): registers an
// IPlayerCreator whose players are StandInPlayer, a default IMediaPlayer "zmplayer", and the player
// of the core's streams.
package ru.quasatec.plugins.zplayerswt;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import java.net.URL;

import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.TorrentDownloadManager;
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
					// streams the core makes ready play in the program's player
					StreamManager.getSingleton().setPlayer((file, url, id, name) -> {
						final URL u;
						try {
							u = url != null ? url : file.toURI().toURL();
						} catch (java.io.IOException e) {
							throw new IllegalStateException(e);
						}
						boolean torrent = DownloadManager.instance().getDownload(id) instanceof TorrentDownloadManager;
						zb.getVideoPlayer().createPlayer(u.toString(), id, torrent, new VideoPlayer.IPlayerListener() {
							public void playerCreated(VideoPlayer p) {
								try {
									p.startPlayback(u, file);
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							public void playerDestroyed() {
							}
						});
					});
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
