// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.plugins.upnpmediaserver.UPnPMediaServer;

/** Media-type checks by file extension, and the media server and player plug-ins. */
public class PlayUtils {
	public static final String PLAYER_PLUGIN_ID = "zplayerswt";
	private static final Set<String> VIDEO = Set.of("avi", "mkv", "mp4", "m4v", "mov", "wmv", "flv", "mpg", "mpeg", "ts", "m2ts", "vob", "3gp", "webm", "divx", "ogv", "asf");
	private static final Set<String> AUDIO = Set.of("mp3", "flac", "ogg", "wav", "aac", "m4a", "wma", "ape");

	private static String extension(String name) {
		name = name.replaceAll("[?#].*$", "");
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	public static boolean isAudioFile(String name) {
		return name != null && AUDIO.contains(extension(name));
	}

	public static boolean isAudioFile(File file) {
		return file != null && isAudioFile(file.getName());
	}

	/** Video or audio. */
	public static boolean isPlayable(String name) {
		return name != null && (VIDEO.contains(extension(name)) || isAudioFile(name));
	}

	public static boolean isPlayable(File file) {
		return file != null && isPlayable(file.getName());
	}

	/** The playable video files of a download, in index order. */
	public static List<org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo> getVideoFiles(DownloadManager dm, boolean includeAudio) {
		List<org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo> list = new ArrayList<>();
		for (org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo f : dm.getDiskManagerFileInfo()) {
			String name = f.getFile(true).getName();
			if (isPlayable(name) && (includeAudio || !isAudioFile(name))) {
				list.add(f);
			}
		}
		return list;
	}

	private static PluginInterface plugin(String id) {
		return AzureusCoreImpl.getSingleton().getPluginManager().getPluginInterfaceByID(id, true);
	}

	public static PluginInterface getUPnPPluginInterface() {
		return plugin(UPnPMediaServer.PLUGIN_ID);
	}

	/**
	 * The install argument is ignored here: the plug-in is only looked up by its ID and is never
	 * installed, so this gives null whenever that lookup finds nothing.
	 */
	public static PluginInterface getPlayerPluginInterface(boolean install) {
		return plugin(PLAYER_PLUGIN_ID);
	}

	/** The media server URL of published content whose file is f, or null. */
	public static URL getMediaServerContentURL(org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo f) {
		PluginInterface pi = getUPnPPluginInterface();
		try {
			Object url = pi == null ? null : pi.getIPC().invoke("getContentURL", new Object[] {f});
			return url == null ? null : new URL((String) url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
