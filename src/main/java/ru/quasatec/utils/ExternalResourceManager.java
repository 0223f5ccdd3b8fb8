package ru.quasatec.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Finds files that belong to a media file, such as external subtitles lying next to it. */
public class ExternalResourceManager {
	static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList("srt", "ass", "ssa", "sub", "vtt", "smi");
	private static final ExternalResourceManager INSTANCE = new ExternalResourceManager();

	public static ExternalResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Subtitle files in the folders of media and videoFile (and their subfolders if deep) whose
	 * name starts with the video's base name, case ignored: "Film.avi" finds "Film.srt" and
	 * "film.en.srt".
	 */
	public List<File> detectSubtitles(File media, File videoFile, boolean deep) {
		List<File> found = new ArrayList<File>();
		for (File f : new File[] { media, videoFile }) {
			if (f != null && f.getParentFile() != null) {
				collect(f.getParentFile(), baseName(f.getName()), deep, found);
			}
		}
		return found;
	}

	private static void collect(File dir, String base, boolean deep, List<File> found) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.ROOT);
			int dot = name.lastIndexOf('.');
			if (f.isDirectory()) {
				if (deep) {
					collect(f, base, deep, found);
				}
			} else if (dot > 0 && name.startsWith(base) && SUBTITLE_EXTENSIONS.contains(name.substring(dot + 1)) && !found.contains(f)) {
				found.add(f);
			}
		}
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
	}
}
