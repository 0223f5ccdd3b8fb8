// Stand-in for the "zbroadcast" plug-in, which plays sop:// (P2P) broadcast links: instead of a P2P
// client it takes the stream the sport host gives for the link's channel (sop://<host>:<port>/<c>
// is http://<host>/live/<c>.mp3) and plays it through the program's player as a broadcast.
package ru.quasatec.plugins.zbroadcast;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

/** Registered at start as plug-in id "zbroadcast" (plugin.class=ru.quasatec.plugins.zbroadcast.BroadcastPlugin). */
public class BroadcastPlugin implements Plugin {
	private volatile boolean active;
	private volatile Map<String, Object[]> extraArgs = new HashMap<String, Object[]>();

	/** Makes sop:// known to java.net.URL (sop.Handler of this package). */
	public void initialize(PluginInterface pi) {
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		System.setProperty("java.protocol.handler.pkgs", (pkgs == null ? "" : pkgs + "|") + "ru.quasatec.plugins.zbroadcast");
	}

	/** The stream of a sop:// link. */
	static String streamUrl(String key) {
		URI sop = URI.create(key);
		return "http://" + sop.getHost() + "/live" + sop.getPath() + ".mp3";
	}

	@SuppressWarnings("unchecked")
	public void startStreaming(Shell shell, String id, String key, Map<?, ?> params) {
		extraArgs = params == null ? new HashMap<String, Object[]>() : new HashMap<String, Object[]>((Map<String, Object[]>) params);
		startStreaming(shell, id, key);
	}

	public void startStreaming(Shell shell, String id, String key) {
		active = true;
		ZonaBrowser.getInstance().getVideoPlayer().startBroadcast(id, streamUrl(key));
	}

	public Boolean isBroadcastActive() {
		return active;
	}

	public Map<String, Object[]> getExtraArgs() {
		return extraArgs;
	}

	public void stopStreaming() {
		active = false;
	}
}
