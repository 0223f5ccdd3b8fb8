// Stand-in for the program's Solr search servers (remote search host and the local "zsolr" plug-in):
// real Apache Solr in Jetty at 127.0.0.1:<port>/solr with cores movie, torrent, genre2 and country,
// configured from stubs/server/solr/conf and filled from stubs/server/data/<core>.json.
package stand;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.stream.Stream;
import javax.servlet.DispatcherType;
import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.noggit.ObjectBuilder;

public final class Solr {
	static final String[] CORES = { "movie", "torrent", "genre2", "country" };

	static String url;

	/** The docs of a select on one core; params are extra URL parameters (already encoded). */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> docs(String core, String q, String params) throws IOException {
		URL u = new URL(url + core + "/select?wt=json&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&" + params);
		try (InputStream in = u.openStream()) {
			Map<String, Object> m = (Map<String, Object>) ObjectBuilder.fromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return (List<Map<String, Object>>) ((Map<String, Object>) m.get("response")).get("docs");
		}
	}

	public static void start(int port) throws Exception {
		Path base = Main.BASE, home = base.resolve(System.getProperty("stand.solr.home", "target/solr-home"));
		if (Files.exists(home)) try (Stream<Path> s = Files.walk(home)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(home);
		Files.writeString(home.resolve("solr.xml"), "<solr/>");
		for (String core : CORES) {
			Path conf = Files.createDirectories(home.resolve(core + "/conf"));
			try (Stream<Path> s = Files.list(base.resolve("solr/conf"))) {
				for (Path f : (Iterable<Path>) s::iterator) Files.copy(f, conf.resolve(f.getFileName()));
			}
			Files.writeString(home.resolve(core + "/core.properties"), "name=" + core + "\n");
		}
		System.setProperty("solr.solr.home", home.toString());
		System.setProperty("solr.log.dir", base.resolve("target/solr-logs").toString());
		System.setProperty("disable.v2.api", "true");
		System.setProperty("solr.install.dir", home.toString());

		Server server = new Server();
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(port);
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/solr");
		ctx.setAttribute(SolrDispatchFilter.SOLRHOME_ATTRIBUTE, home.toString());
		ctx.addEventListener(new CoreContainerProvider());
		ctx.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(DefaultServlet.class, "/");
		server.setHandler(ctx);
		server.start();

		url = "http://127.0.0.1:" + port + "/solr/";
		for (String core : CORES) {
			for (int i = 0; get(url + core + "/select?q=*:*&rows=0") != 200; i++) {
				if (i > 3000) throw new IllegalStateException("core " + core + " did not load");
				Thread.sleep(100);
			}
			Path data = base.resolve("data/" + core + ".json");
			HttpURLConnection u = (HttpURLConnection) new URL(url + core + "/update?commit=true").openConnection();
			u.setDoOutput(true);
			u.setRequestProperty("Content-Type", "application/json");
			u.getOutputStream().write(Files.readAllBytes(data));
			if (u.getResponseCode() != 200)
				throw new IllegalStateException(core + ": " + new String(u.getErrorStream().readAllBytes()));
		}
	}

	static int get(String url) {
		try {
			HttpURLConnection u = (HttpURLConnection) new URL(url).openConnection();
			return u.getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}
}
