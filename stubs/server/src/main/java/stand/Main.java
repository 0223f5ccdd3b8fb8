// Starts the stand-in servers: Apache Solr (search cores) on 127.0.0.1:8983/solr and the HTTP
// stand-in for the program's other hosts on 127.0.0.1:80 (ports: -Dsolr.port, -Dhttp.port).
package stand;

public final class Main {
	/** stubs/server (found from target/classes); config and data are read from here. */
	static final java.nio.file.Path BASE = base();

	static java.nio.file.Path base() {
		try {
			return java.nio.file.Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			start();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void start() throws Exception {
		// Solr first: once the HTTP stand-in answers, every core holds its data
		Solr.start(Integer.getInteger("solr.port", 8983));
		System.out.println("solr on 127.0.0.1:" + Integer.getInteger("solr.port", 8983) + "/solr");
		Http.start(Integer.getInteger("http.port", 80));
		System.out.println("http stand-in on 127.0.0.1:" + Integer.getInteger("http.port", 80));
	}
}
