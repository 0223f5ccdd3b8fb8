// Stand-in for the local search database the "zsolr" plug-in runs: the Solr stand-in alone on the
// port given, with a Solr home of its own (target/solr-home-<port>).
package stand;

public final class LocalSolr {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		System.setProperty("stand.solr.home", "target/solr-home-" + port);
		Solr.start(port);
		System.out.println("local solr on 127.0.0.1:" + port + "/solr");
	}
}
