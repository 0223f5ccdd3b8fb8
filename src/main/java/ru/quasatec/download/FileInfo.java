package ru.quasatec.download;

import java.util.LinkedHashMap;

/** A file of a download, sent to the page as a JSON object {index, name, size, progress}. */
public class FileInfo extends LinkedHashMap<String, Object> {
	public FileInfo(int index, String name, long size, double progress) {
		put("index", index);
		put("name", name);
		put("size", size);
		put("progress", progress);
	}

	public int getIndex() {
		return (Integer) get("index");
	}

	public String getName() {
		return (String) get("name");
	}
}
