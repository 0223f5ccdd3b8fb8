/*
 * A single load call runs everything in order: download the zip to a temporary file, unpack it,
 * pick a free port, start the process from start.properties, and poll its Solr until it answers.
 * cancel may run on another thread; it sets a flag that the download loop and the start wait
 * check, and destroys the process. The port and process of a successful start are kept, so later
 * loads return the running port.
 */
package ru.quasatec.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader.LoadInfo;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * The local search database: the plug-in "zsolr" is fetched from the plug-in host as a zip,
 * unpacked into <user dir>/plugins/zsolr, and started as its start.properties says (arg.0,
 * arg.1, ...; "{port}" becomes a free local port). load returns once its Solr answers.
 */
public class SolrPluginLoader implements ISolrPluginLoader {
	/**
	 * Three minutes for the started process to answer before load gives up.
	 */
	static final IValueProvider<String> PACKAGE_URL = ComplexVariable.create("http://plugins.", Variable.ZONA_RU, "/zsolr.zip");
	static final String START_FILE = "start.properties";
	static final long START_TIMEOUT = 180 * 1000L;

	private final File pluginDir;
	/**
	 * Volatile because cancel and getPort can run on other threads while load is working.
	 */
	private volatile boolean cancelled;
	private volatile Process process;
	private volatile int port;

	public SolrPluginLoader() {
		this(FileUtil.getUserFile("plugins/zsolr"));
	}

	SolrPluginLoader(File pluginDir) {
		this.pluginDir = pluginDir;
	}

	public boolean isInstalled() {
		return new File(pluginDir, START_FILE).isFile();
	}

	public int getPort() {
		// -1 when nothing was started or the process has exited.
		return process != null && process.isAlive() ? port : -1;
	}

	/** Fetches and unpacks the plug-in unless it is installed, starts it and returns its port. */
	public synchronized int load(IDataReceiver<LoadInfo> progress) throws IOException {
		// Cleared at the start of each load, so an earlier cancel does not stop a new one.
		cancelled = false;
		if (getPort() > 0) {
			return port;
		}
		if (!isInstalled()) {
			// The zip lies next to the plug-in folder and is deleted even when download or
			// unpacking fails.
			File zip = new File(pluginDir.getParentFile(), "zsolr.zip");
			try {
				download(zip, progress);
				// Unpacking goes into the parent folder, so isInstalled becomes true only when the
				// zip's entries put start.properties under the plug-in folder's own name.
				unpack(zip, pluginDir.getParentFile(), progress);
			} finally {
				zip.delete();
			}
		}
		return start(progress);
	}

	public void cancel() {
		cancelled = true;
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}

	private void checkCancelled() throws InterruptedIOException {
		if (cancelled) {
			throw new InterruptedIOException("cancelled");
		}
	}

	private void download(File zip, IDataReceiver<LoadInfo> progress) throws IOException {
		zip.getParentFile().mkdirs();
		URLConnection c = new URL(PACKAGE_URL.getValue()).openConnection();
		// An unknown length gives -1, which later makes the percentage 0 and the remaining time
		// -1.
		long total = c.getContentLengthLong(), done = 0, start = System.currentTimeMillis();
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				// Checked after each read, so a cancel stops the download within one buffer.
				checkCancelled();
				out.write(buf, 0, n);
				done += n;
				// The elapsed time is at least 1 ms so the division never fails; after 2,000,000
				// bytes in 1000 ms the rate is 2,000,000 bytes/s, and with 10,000,000 bytes in all
				// that is 20% and 4 seconds left.
				long ms = Math.max(1, System.currentTimeMillis() - start), rate = done * 1000 / ms;
				progress.onReceive(new LoadInfo(LoadInfo.Stage.DOWNLOAD, zip.getName(), total > 0 ? 100.0 * done / total : 0,
						rate, total > 0 && rate > 0 ? (total - done) / rate : -1));
			}
		}
	}

	/** Unpacks zip into dir; entries that would land outside dir are refused. */
	static void unpack(File zip, File dir, IDataReceiver<LoadInfo> progress) throws IOException {
		// The trailing separator stops a sibling such as /x/pluginsX from passing the prefix test
		// for /x/plugins.
		String base = dir.getCanonicalPath() + File.separator;
		long total = zip.length(), done = 0;
		try (InputStream fin = new FileInputStream(zip); ZipInputStream in = new ZipInputStream(fin)) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dir, e.getName());
				// An entry like ../evil resolves outside dir and stops the whole unpack.
				if (!f.getCanonicalPath().startsWith(base)) {
					throw new IOException("bad entry " + e.getName());
				}
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					in.transferTo(out);
				}
				// An unknown compressed size (-1) adds nothing, and the percentage is capped at
				// 100 because the sum is compared with the zip file's length.
				done += Math.max(0, e.getCompressedSize());
				progress.onReceive(new LoadInfo(LoadInfo.Stage.UNPACK, zip.getName(), total > 0 ? Math.min(100, 100.0 * done / total) : 0, 0, -1));
			}
		}
	}

	private int start(IDataReceiver<LoadInfo> progress) throws IOException {
		progress.onReceive(new LoadInfo(LoadInfo.Stage.START, pluginDir.getName(), 100, 0, -1));
		// Binding to port 0 gets a free port from the system; the socket is closed before the
		// process uses it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(pluginDir, START_FILE))) {
			props.load(in);
		}
		List<String> cmd = new ArrayList<String>();
		// Arguments are read from arg.0 upward and stop at the first missing number, so with
		// arg.0, arg.1 and arg.3 only the first two are used.
		for (int i = 0; props.getProperty("arg." + i) != null; i++) {
			cmd.add(props.getProperty("arg." + i).replace("{port}", String.valueOf(port)));
		}
		final Process p = new ProcessBuilder(cmd).directory(pluginDir).redirectErrorStream(true)
				.redirectOutput(new File(pluginDir, "zsolr.log")).start();
		process = p;
		// The hook destroys the child process when the program exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		long until = System.currentTimeMillis() + START_TIMEOUT;
		// Polls about every 300 ms with a query that returns no rows.
		while (!answers("http://127.0.0.1:" + port + "/solr/movie/select?q=*:*&rows=0")) {
			if (cancelled || !p.isAlive() || System.currentTimeMillis() > until) {
				p.destroy();
				// After a cancel this throws InterruptedIOException; a dead process or a timeout
				// gives the IOException below.
				checkCancelled();
				throw new IOException("local search database did not start (see " + new File(pluginDir, "zsolr.log") + ")");
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		progress.onReceive(new LoadInfo(LoadInfo.Stage.DONE, pluginDir.getName(), 100, 0, 0));
		return port;
	}

	private static boolean answers(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(1000);
			// Waits at most 1 s to connect; any answer but 200, or any I/O error, counts as not
			// ready.
			return c.getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}
}
