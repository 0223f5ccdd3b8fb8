package ru.normevel.core.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.IValueProvider;

/**
 * GET of a URL (http, https, file, jar) into text or a stream, gunzipping a gzip answer. As with
 * HttpURLConnection, 404 throws FileNotFoundException and another error status an IOException
 * "Server returned HTTP response code: N for URL: ...".
 */
public class FileDownload {
	public static final int DEFAULT_TIMEOUT = 30000;
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; rv:10.0) Gecko/20100101 Firefox/10.0";
	private static List<String> userAgents;

	public static String downloadUrl(String url, Charset charset) throws IOException {
		return downloadUrl(url, charset, false);
	}

	/** gzip: ask the server for a gzip answer. */
	public static String downloadUrl(String url, Charset charset, boolean gzip) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		if (gzip) {
			addGzipHeader(headers);
		}
		return downloadUrl(url, charset, DEFAULT_TIMEOUT, headers, null, null);
	}

	/**
	 * proxy null means a direct connection; responseInfo, when given, receives "responseCode" and
	 * the response headers by name.
	 */
	public static String downloadUrl(String url, Charset charset, int timeout, Map<String, String> headers, Proxy proxy,
			Map<String, Object> responseInfo) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		download(url, out, proxy, responseInfo, -1, timeout, headers, null, null);
		return new String(out.toByteArray(), charset);
	}

	/**
	 * Writes the body into out (not closed). maxBytes < 0 reads all; progress gets the byte count
	 * after each block; a canceled provider answering true stops with InterruptedIOException.
	 */
	public static void download(String url, OutputStream out, Proxy proxy, Map<String, Object> responseInfo, long maxBytes,
			int timeout, Map<String, String> headers, IDataReceiver<Long> progress, IValueProvider<Boolean> canceled)
			throws IOException {
		URL u = new URL(url);
		URLConnection con = proxy != null ? u.openConnection(proxy) : u.openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		try {
			InputStream in = con.getInputStream();
			if (responseInfo != null) {
				if (con instanceof HttpURLConnection) {
					responseInfo.put("responseCode", ((HttpURLConnection) con).getResponseCode());
				}
				for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
					if (h.getKey() != null) {
						responseInfo.put(h.getKey(), con.getHeaderField(h.getKey()));
					}
				}
			}
			if ("gzip".equalsIgnoreCase(con.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			try {
				byte[] buffer = new byte[16 * 1024];
				long total = 0;
				while (maxBytes < 0 || total < maxBytes) {
					int n = in.read(buffer, 0, maxBytes < 0 ? buffer.length : (int) Math.min(buffer.length, maxBytes - total));
					if (n < 0) {
						break;
					}
					if (canceled != null && Boolean.TRUE.equals(canceled.getValue())) {
						throw new InterruptedIOException("download canceled: " + url);
					}
					out.write(buffer, 0, n);
					total += n;
					if (progress != null) {
						progress.onReceive(total);
					}
				}
			} finally {
				in.close();
			}
		} finally {
			if (con instanceof HttpURLConnection) {
				((HttpURLConnection) con).disconnect();
			}
		}
	}

	public static void addGzipHeader(Map<String, String> headers) {
		headers.put("Accept-Encoding", "gzip");
	}

	/**
	 * Browser-like request headers for url: a User-Agent picked at random from the list served at
	 * browserListUrl (text, one per line; fetched once, a built-in one if that fails) and url as Referer.
	 */
	public static Map<String, String> getRequestHeaders(String url, IValueProvider<String> browserListUrl) {
		Map<String, String> headers = new HashMap<String, String>();
		List<String> agents = getUserAgents(browserListUrl);
		headers.put("User-Agent", agents.get(new Random().nextInt(agents.size())));
		headers.put("Referer", url);
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
		return headers;
	}

	private static synchronized List<String> getUserAgents(IValueProvider<String> browserListUrl) {
		if (userAgents == null) {
			List<String> list = new ArrayList<String>();
			try {
				for (String line : downloadUrl(browserListUrl.getValue(), Charset.forName("UTF-8")).split("\r?\n")) {
					if (!line.trim().isEmpty()) {
						list.add(line.trim());
					}
				}
			} catch (IOException e) {
				System.err.println("browser list: " + e);
			}
			if (list.isEmpty()) {
				list.add(DEFAULT_USER_AGENT);
			}
			userAgents = list;
		}
		return userAgents;
	}
}
