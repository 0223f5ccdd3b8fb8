/*
 * Writes a zip archive of a folder tree. zipFolder first collects the regular files recursively,
 * leaving out the target zip. It then writes one entry per file, with its modification time, after
 * the creator's handleEntry callback, and appends the creator's extra entries at the end. write
 * closes each input stream after copying it.
 */
package ru.normevel.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
	/**
	 * Zips every file under folder (entry names relative to it, with '/') into zip. The zip file
	 * itself is skipped when it lies inside the folder.
	 */
	public static void zipFolder(File zip, File folder, IZipCreator creator) throws IOException {
		List<File> files = new ArrayList<File>();
		// Canonical form lets listFiles match the zip however its path was written.
		listFiles(folder, zip.getCanonicalFile(), files);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.setLevel(creator.getDeflaterLevel());
			String base = folder.getCanonicalPath();
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				// Strips the canonical folder path and one separator. With base /music and file
				// /music/a/b.mp3 the name is a/b.mp3, and Windows backslashes become '/'.
				ZipEntry entry = new ZipEntry(f.getCanonicalPath().substring(base.length() + 1).replace(File.separatorChar, '/'));
				entry.setTime(f.lastModified());
				creator.handleEntry(entry, f, i + 1, files.size());
				write(out, entry, new FileInputStream(f));
			}
			Map<String, InputStream> extra = creator.getAdditionalEntries();
			if (extra != null) {
				for (Map.Entry<String, InputStream> e : extra.entrySet()) {
					write(out, new ZipEntry(e.getKey()), e.getValue());
				}
			}
		}
	}

	private static void listFiles(File dir, File skip, List<File> result) throws IOException {
		File[] children = dir.listFiles();
		// listFiles returns null for an unreadable directory, which is skipped. Empty directories
		// add no entries.
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					listFiles(f, skip, result);
				} else if (!f.getCanonicalFile().equals(skip)) {
					result.add(f);
				}
			}
		}
	}

	private static void write(ZipOutputStream out, ZipEntry entry, InputStream in) throws IOException {
		out.putNextEntry(entry);
		try (InputStream i = in) {
			i.transferTo(out);
		}
		out.closeEntry();
	}
}
