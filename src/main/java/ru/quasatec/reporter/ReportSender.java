package ru.quasatec.reporter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import ru.normevel.core.utils.IValueProvider;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/** Uploads report files (the report zip, window snapshots) to the report host, one POST per file. */
public class ReportSender {
	static final IValueProvider<String> UPLOAD_URL = ComplexVariable.create("http://report.", Variable.ZONA_RU, "/upload");
	private final HttpClient client = new HttpClient();

	/**
	 * Sends each file (path to the name it is stored under) as multipart "file" with the machine
	 * guid; a missing file is skipped, a refused upload throws.
	 */
	public void sendFiles(Map<String, String> files) throws IOException {
		for (Map.Entry<String, String> e : files.entrySet()) {
			File f = new File(e.getKey());
			if (!f.isFile()) {
				continue;
			}
			PostMethod post = new PostMethod(UPLOAD_URL.getValue());
			try {
				Part[] parts = { new StringPart("guid", PlatformManagerFactory.getPlatformManager().getGUID(), "UTF-8"),
						new FilePart("file", e.getValue(), f) };
				post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
				int code = client.executeMethod(post);
				if (code != 200) {
					throw new IOException("report upload of " + e.getValue() + " refused: HTTP " + code);
				}
			} finally {
				post.releaseConnection();
			}
		}
	}
}
