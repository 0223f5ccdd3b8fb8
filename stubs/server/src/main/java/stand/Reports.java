// Stand-in for the program's report host (report.<ZONA_RU>): POST /upload takes a multipart form
// (guid, file) as ReportSender sends it and stores the file under target/reports/<guid>/<name>.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reports implements HttpHandler {
	static Path dir() {
		return Main.BASE.resolve("target/reports");
	}

	public void handle(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/upload") || ct == null || !ct.contains("boundary=")) {
			Http.send(ex, 400, "text/plain", "POST multipart to /upload");
			return;
		}
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Map<String, String> names = new LinkedHashMap<>();
		byte[] body;
		try (var in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		parse(body, ("--" + ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1), parts, names);
		String guid = new String(parts.getOrDefault("guid", "unknown".getBytes()), StandardCharsets.UTF_8).replaceAll("[^\\w-]", "");
		String name = names.get("file");
		if (name == null || guid.isEmpty()) {
			Http.send(ex, 400, "text/plain", "guid and file wanted");
			return;
		}
		Path to = Files.createDirectories(dir().resolve(guid)).resolve(Path.of(name).getFileName().toString());
		Files.write(to, parts.get("file"));
		Http.text(ex, "ok");
	}

	/** Splits a multipart body into its parts by form name (file names in names). */
	static void parse(byte[] b, byte[] boundary, Map<String, byte[]> parts, Map<String, String> names) {
		int pos = indexOf(b, boundary, 0);
		while (pos >= 0) {
			int headStart = pos + boundary.length + 2;
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(), headStart);
			int next = indexOf(b, boundary, headStart);
			if (headEnd < 0 || next < 0) return;
			String head = new String(b, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			String field = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) names.put(field, head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
			byte[] data = new byte[next - 2 - (headEnd + 4)];
			System.arraycopy(b, headEnd + 4, data, 0, data.length);
			parts.put(field, data);
			pos = next;
		}
	}

	static int indexOf(byte[] b, byte[] p, int from) {
		outer:
		for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}
}
