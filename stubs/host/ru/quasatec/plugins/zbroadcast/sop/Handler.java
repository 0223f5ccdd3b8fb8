// Stand-in part of the "zbroadcast" plug-in: the sop: protocol, so that java.net.URL reads sop://
// addresses (the plug-in plays them; they are never opened as URLs).
package ru.quasatec.plugins.zbroadcast.sop;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		throw new IOException("the broadcast plug-in plays " + u);
	}
}
