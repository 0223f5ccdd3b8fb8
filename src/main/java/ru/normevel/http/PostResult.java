package ru.normevel.http;

import java.io.IOException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;

/** The outcome of an executed request: status, body text (read at once) and the client's cookies. */
public class PostResult {
	private final int status;
	private final String response;
	private final Cookie[] cookies;

	public PostResult(int status, HttpMethod method, Cookie[] cookies) throws IOException {
		this.status = status;
		this.response = method.getResponseBodyAsStream() == null ? "" : HttpHelper.getResponse(method, HttpHelper.UTF8);
		this.cookies = cookies;
	}

	public int getStatus() {
		return status;
	}

	public String getResponse() {
		return response;
	}

	public Cookie[] getCookies() {
		return cookies;
	}
}
