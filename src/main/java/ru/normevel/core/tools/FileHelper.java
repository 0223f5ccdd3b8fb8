package ru.normevel.core.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
	/** Deletes a file, or a directory with everything in it. True when nothing is left. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/** Copies the whole stream and closes both streams. */
	public static void copyInputStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		try (InputStream i = in; OutputStream o = out) {
			byte[] buffer = new byte[bufferSize];
			for (int n; (n = i.read(buffer)) >= 0;) {
				o.write(buffer, 0, n);
			}
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		copyInputStream(new FileInputStream(from), new FileOutputStream(to), 64 * 1024);
	}

	/** The last part of a path or URL ("http://h/a/b.mp3?x=1" gives "b.mp3"). */
	public static String getFileName(String path) {
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** The text after the last '.' of the file name, "" when there is none. */
	public static String getExtension(String path) {
		String name = getFileName(path);
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}
}
