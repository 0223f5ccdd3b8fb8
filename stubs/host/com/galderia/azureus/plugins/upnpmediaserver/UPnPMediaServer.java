// Stand-in for the host BitTorrent-client framework (its UPnP media server plug-in).
package com.galderia.azureus.plugins.upnpmediaserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

import com.galderia.azureus.core.AzureusCoreLifecycleAdapter;
import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves published content over HTTP on 127.0.0.1 (port: parameter "Plugin.upnpmediaserver.port",
 * 0 for any) at /Content/<n>.<ext>, Range requests included, while the file is still being written.
 * Reached over IPC: addContent, removeContent, setActive, getContentURL.
 */
public class UPnPMediaServer implements Plugin {
	public static final String PLUGIN_ID = "upnpmediaserver";
	private static final Pattern PATH = Pattern.compile("/Content/(\\d+)(\\.\\w+)?");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	private final Map<Integer, com.galderia.azureus.core.content.AzureusContentFile> content = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger();
	private volatile boolean active = true;
	private HttpServer server;

	public void initialize(PluginInterface pi) {
		active = COConfigurationManager.getBooleanParameter("media-server", true);
		AzureusCoreImpl.getSingleton().addLifecycleListener(new AzureusCoreLifecycleAdapter() {
			public void stopped(AzureusCore core) {
				stop();
			}
		});
	}

	public void addContent(com.galderia.azureus.core.content.AzureusContentFile file) {
		content.put(nextId.incrementAndGet(), file);
	}

	public void removeContent(com.galderia.azureus.core.content.AzureusContentFile file) {
		content.values().remove(file);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/** The URL of published content whose file is f, or null. */
	public String getContentURL(DiskManagerFileInfo f) throws IOException {
		for (Map.Entry<Integer, com.galderia.azureus.core.content.AzureusContentFile> e : content.entrySet()) {
			if (e.getValue().getFile() == f) {
				String name = f.getFile().getName();
				int dot = name.lastIndexOf('.');
				return "http://127.0.0.1:" + start() + "/Content/" + e.getKey() + (dot > 0 ? name.substring(dot) : "");
			}
		}
		return null;
	}

	private synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", COConfigurationManager.getIntParameter("Plugin.upnpmediaserver.port", 0)), 16);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MediaServer");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", this::handle);
			server.start();
		}
		return server.getAddress().getPort();
	}

	private synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			Matcher m = PATH.matcher(x.getRequestURI().getPath());
			com.galderia.azureus.core.content.AzureusContentFile c = m.matches() ? content.get(Integer.valueOf(m.group(1))) : null;
			if (!active || c == null) {
				x.sendResponseHeaders(active ? 404 : 503, -1);
				return;
			}
			DiskManagerFileInfo f = c.getFile();
			long length = f.getLength(), from = 0;
			String range = x.getRequestHeaders().getFirst("Range");
			Matcher r = range == null ? null : RANGE.matcher(range);
			if (r != null && r.find()) {
				from = Long.parseLong(r.group(1));
				x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + (length < 0 ? "*" : length));
			}
			String type = URLConnection.guessContentTypeFromName(f.getFile().getName());
			x.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
			x.getResponseHeaders().add("Accept-Ranges", "bytes");
			boolean head = "HEAD".equals(x.getRequestMethod());
			x.sendResponseHeaders(from > 0 || r != null ? 206 : 200, head ? -1 : length < 0 ? 0 : length - from);
			if (!head) {
				try (InputStream in = StreamManager.openStream(f, from); OutputStream out = x.getResponseBody()) {
					in.transferTo(out);
				}
			}
		} finally {
			x.close();
		}
	}
}
