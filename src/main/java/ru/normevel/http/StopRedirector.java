/*
 * Returns null for every location, which ends any redirect chain at once.
 */
package ru.normevel.http;

import org.apache.commons.httpclient.HttpMethod;

/** Redirects are not followed. */
public class StopRedirector implements IRedirector {
	public HttpMethod redirect(String location) {
		return null;
	}
}
