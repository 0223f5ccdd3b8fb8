/*
 * Runs a local HttpServer with echo, redirect, relative redirect, redirect loop and 404 paths. It
 * checks how HttpHelper sends cookies, follows redirects, throws InternetUploadException on error
 * statuses, encodes URLs and picks a page's charset. The server is started once before all tests
 * and stopped after them.
 */
package ru.normevel.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpHelperTest {
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /echo replies with the Cookie header it received, or "cookie=null" when none was sent.
		server.createContext("/echo", x -> reply(x, 200, "cookie=" + x.getRequestHeaders().getFirst("Cookie")));
		server.createContext("/move", x -> {
			x.getResponseHeaders().add("Set-Cookie", "s=2; Path=/");
			x.getResponseHeaders().add("Location", "/echo");
			reply(x, 302, "");
		});
		server.createContext("/dir/rel", x -> {
			x.getResponseHeaders().add("Location", "../echo");
			reply(x, 302, "");
		});
		server.createContext("/loop", x -> {
			x.getResponseHeaders().add("Location", "/loop");
			reply(x, 302, "");
		});
		server.createContext("/missing", x -> reply(x, 404, "no such page"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static void reply(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		// For HttpServer, a length of -1 means no body, while 0 would mean a chunked body.
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@Test
	void executeSendsCookiesAndFollowsRedirects() throws IOException {
		Cookie[] cookies = {new Cookie("127.0.0.1", "a", "1", "/", null, false)};
		assertEquals("cookie=a=1", HttpHelper.executeMethod(new GetMethod(base + "/echo"), cookies, null).getResponse());
		// The s=2 cookie set by the redirect must go with a=1 on the followed request; the two may
		// come in either order, hence the regex.
		String moved = HttpHelper.executeMethod(HttpHelper.getGetMethod(base + "/move", false), cookies, null).getResponse();
		assertTrue(moved.matches("cookie=(a=1; s=2|s=2; a=1)"), moved);
		// ../echo from /dir/rel resolves to /echo. No cookies are passed, so the echo reports
		// null.
		assertEquals("cookie=null", HttpHelper.executeMethod(HttpHelper.getGetMethod(base + "/dir/rel", false)).getResponse());
	}

	@Test
	void errorStatusThrowsWithTheResult() {
		InternetUploadException e = assertThrows(InternetUploadException.class,
				() -> HttpHelper.executeMethod(new GetMethod(base + "/missing")));
		// The exception carries the result, including the error page's body.
		assertEquals("no such page", e.getResult().getResponse());
		// With StopRedirector the 302 is not followed and is treated as an error status.
		assertEquals(302, assertThrows(InternetUploadException.class, () -> HttpHelper.executeMethod(
				HttpHelper.getGetMethod(base + "/move", false), null, null, new StopRedirector())).getResult().getStatus());
		// A redirect to itself ends in an error whose last status is 302.
		assertEquals(302, assertThrows(InternetUploadException.class,
				() -> HttpHelper.executeMethod(HttpHelper.getGetMethod(base + "/loop", false))).getResult().getStatus());
	}

	@Test
	void fixUrlEncodeKeepsThePortTheQueryAndTheLastSlash() throws IOException {
		// A space in the path becomes +, an existing %20 is kept, and the port is kept.
		assertEquals("http://h:8080/a+b/c%20d", HttpHelper.fixUrlEncode("http://h:8080/a b/c%20d", "UTF-8"));
		assertEquals("http://h/a+b?x=1&y=2", HttpHelper.fixUrlEncode("http://h/a b?x=1&y=2", "UTF-8"));
		assertEquals("http://h/a+b/", HttpHelper.fixUrlEncode("http://h/a b/", "UTF-8"));
	}

	@Test
	void metaCharsetOverridesTheDefault() throws IOException {
		// The page is windows-1251 bytes; the meta charset overrides the UTF-8 default, with or
		// without a space after the semicolon.
		byte[] page = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">Привет".getBytes("windows-1251");
		assertTrue(HttpHelper.getResponse(page, Charset.forName("UTF-8")).endsWith("Привет"));
		page = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=windows-1251\">Привет".getBytes("windows-1251");
		assertTrue(HttpHelper.getResponse(page, Charset.forName("UTF-8")).endsWith("Привет"));
	}
}
