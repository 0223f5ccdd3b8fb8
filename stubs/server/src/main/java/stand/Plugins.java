// Stand-in for the program's plug-in host (plugins.<ZONA_RU>): GET /zsolr.zip is the local search
// database plug-in "zsolr": a zip with zsolr/version.properties and zsolr/start.properties, whose
// command (arg.0, arg.1, ...; "{port}" is the port to use) starts this Solr stand-in (LocalSolr)
// on a local port. GET /pinstall is the partner-install offer for a machine (one demo offer).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Plugins implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().equals("/pinstall")) {
			Http.json(ex, "{\"id\":\"partner-demo\",\"name\":\"Demo partner\",\"title\":\"Install the demo partner program?\","
					+ "\"text\":\"A partner offer (stand-in): nothing is downloaded or installed.\"}");
			return;
		}
		if (!ex.getRequestURI().getPath().equals("/zsolr.zip")) {
			Http.send(ex, 404, "text/plain", "not found");
			return;
		}
		List<String> cmd = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath(), "stand.LocalSolr", "{port}");
		StringBuilder start = new StringBuilder("# command that starts the local search database\n");
		for (int i = 0; i < cmd.size(); i++) start.append("arg.").append(i).append('=').append(cmd.get(i).replace("\\", "\\\\")).append('\n');
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			entry(zip, "zsolr/version.properties", "name=local search database\nversion=1.0\n");
			entry(zip, "zsolr/start.properties", start.toString());
		}
		Http.send(ex, 200, "application/zip", bytes.toByteArray());
	}

	/** This server's class path (its class loader's, when started inside Maven). */
	static String classPath() {
		if (Plugins.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder sb = new StringBuilder();
			for (URL u : ((URLClassLoader) Plugins.class.getClassLoader()).getURLs()) {
				try {
					sb.append(sb.length() > 0 ? File.pathSeparator : "").append(new File(u.toURI()));
				} catch (Exception e) {
					// not a file
				}
			}
			return sb.toString();
		}
		return System.getProperty("java.class.path");
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
