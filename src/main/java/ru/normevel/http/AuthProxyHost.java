/*
 * Adds credentials to the host and port kept by ProxyHost. Only the host and port reach the
 * superclass, and the getters return the credentials as given.
 */
package ru.normevel.http;

import org.apache.commons.httpclient.ProxyHost;

/** A proxy that needs a user name and password. */
public class AuthProxyHost extends ProxyHost {
	private final String username;
	private final String password;

	public AuthProxyHost(String host, int port, String username, String password) {
		super(host, port);
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
