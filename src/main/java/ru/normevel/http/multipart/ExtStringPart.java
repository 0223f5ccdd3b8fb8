package ru.normevel.http.multipart;

import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * A form field sent as browsers send it: no Content-Type or Content-Transfer-Encoding line; text is
 * UTF-8 unless another charset is given.
 */
public class ExtStringPart extends StringPart {
	public ExtStringPart(String name, String value, String charset) {
		super(name, value, charset != null ? charset : "UTF-8");
	}

	@Override
	protected void sendContentTypeHeader(OutputStream out) {
	}

	@Override
	protected void sendTransferEncodingHeader(OutputStream out) {
	}
}
