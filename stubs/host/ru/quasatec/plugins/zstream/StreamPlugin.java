// Stand-in for the "zstream" plug-in, which plays TV channel links ("zona:?xt=urn:channel:<c>"):
// the channel (a stream URL, or a channel name looked up on the TV host) is played through the
// program's player with the "zvlcj" back end.
package ru.quasatec.plugins.zstream;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.variables.Variable;

/** Registered at start as plug-in id "zstream" (plugin.class=ru.quasatec.plugins.zstream.StreamPlugin). */
public class StreamPlugin implements Plugin {
	static final String PREFIX = "zona:?xt=urn:channel:";
	private volatile boolean active;

	public void initialize(PluginInterface pi) {
	}

	/** The stream URL of a channel link: the link's own URL, or the TV host's stream of a named channel. */
	static String streamUrl(String key) {
		String channel = URLDecoder.decode(key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key, StandardCharsets.UTF_8);
		return channel.matches("(?i)(https?|rtsp|rtmp|file):.*") ? channel : Variable.TV_SEARCH_HOST.getValue() + "/stream/" + channel;
	}

	public void startStreaming(Shell shell, String id, String key, Map<String, Object> params) {
		startStreaming(shell, id, key);
	}

	public void startStreaming(Shell shell, String id, String key) {
		active = true;
		Map<String, Object[]> extra = new HashMap<String, Object[]>();
		extra.put("playerName", new Object[] { "zvlcj" });
		ZonaBrowser.getInstance().getVideoPlayer().startOnlineTV(id, streamUrl(key), extra);
	}

	public Boolean isZStreamActive() {
		return active;
	}

	public void stopStreaming() {
		active = false;
	}
}
