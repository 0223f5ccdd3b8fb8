package ru.normevel.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/** Makes the request that follows a redirect to location; null stops there. */
public interface IRedirector {
	HttpMethod redirect(String location) throws IOException;
}
