package ru.normevel.http;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;

/** A GET of a URL taken as already encoded, so its %xx escapes and query are sent as they are. */
public class GetMethodWithFullUri extends GetMethod {
	public GetMethodWithFullUri(String uri) {
		try {
			setURI(new URI(uri, true));
		} catch (URIException e) {
			throw new IllegalArgumentException("Invalid uri '" + uri + "': " + e.getMessage(), e);
		}
	}
}
