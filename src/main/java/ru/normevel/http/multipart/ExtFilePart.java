package ru.normevel.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * A file field sent as browsers send it: the file name in UTF-8 and no Content-Transfer-Encoding
 * line.
 */
public class ExtFilePart extends FilePart {
	public ExtFilePart(String name, File file, String fileName) throws FileNotFoundException {
		super(name, fileName, file);
	}

	@Override
	protected void sendDispositionHeader(OutputStream out) throws IOException {
		out.write(("Content-Disposition: form-data; name=\"" + getName() + "\"; filename=\""
				+ getSource().getFileName() + "\"").getBytes("UTF-8"));
	}

	@Override
	protected void sendTransferEncodingHeader(OutputStream out) {
	}
}
