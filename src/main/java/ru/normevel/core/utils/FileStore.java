package ru.normevel.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Text kept in one file (UTF-8): a local cache of data loaded from a server. */
public class FileStore {
	private final File file;

	public FileStore(File file) {
		this.file = file;
	}

	/** The stored text, or null when there is none or it cannot be read. */
	public synchronized String load() {
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized void save(String data) {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The time of the last save in ms, 0 when nothing is stored. */
	public long getLastUpdateTime() {
		return file.lastModified();
	}
}
