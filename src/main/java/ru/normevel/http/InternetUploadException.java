package ru.normevel.http;

import java.io.IOException;

/** A request answered with a status other than 200; the result still holds the body. */
public class InternetUploadException extends IOException {
	private final PostResult result;

	public InternetUploadException(PostResult result) {
		super("HTTP status " + result.getStatus());
		this.result = result;
	}

	public PostResult getResult() {
		return result;
	}
}
