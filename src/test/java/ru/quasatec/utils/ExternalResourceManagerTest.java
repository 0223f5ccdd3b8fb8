/*
 * Builds a temporary folder with a video, files that share its name, an unrelated subtitle and a
 * copy in a subfolder, then checks which of them are found as the video's subtitles.
 */
package ru.quasatec.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalResourceManagerTest {
	@TempDir
	Path dir;

	@Test
	void findsSubtitlesNamedAfterTheVideo() throws Exception {
		for (String n : new String[] { "Film.avi", "Film.srt", "film.en.ass", "Other.srt", "Film.txt", "sub/Film.vtt" }) {
			Files.createDirectories(dir.resolve(n).getParent());
			Files.writeString(dir.resolve(n), "x");
		}
		File video = dir.resolve("Film.avi").toFile();
		List<File> flat = ExternalResourceManager.getInstance().detectSubtitles(video, video, false);
		// film.en.ass should match despite its lower case, while Other.srt, Film.txt and
		// sub/Film.vtt should not.
		assertEquals(2, flat.size());
		assertTrue(flat.contains(dir.resolve("Film.srt").toFile()) && flat.contains(dir.resolve("film.en.ass").toFile()));
		// With the last flag true and null as the second file, sub/Film.vtt should be found as
		// well, giving three.
		assertEquals(3, ExternalResourceManager.getInstance().detectSubtitles(video, null, true).size());
	}
}
