/*
 * Checks unpacking of a zipped Solr plug-in. Entries are written under the plug-in folder with one
 * progress report each, and an entry whose path leads out of the folder is refused.
 */
package ru.quasatec.plugins;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.search.zona.searchsource.ISolrPluginLoader.LoadInfo;

class SolrPluginLoaderTest {
	@TempDir
	Path dir;

	/**
	 * Writes each name as an entry whose content is the name's bytes, replacing p.zip on every
	 * call.
	 */
	File zip(String... names) throws IOException {
		File f = dir.resolve("p.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				z.write(n.getBytes());
			}
		}
		return f;
	}

	@Test
	void unpacksThePackageButNothingOutsideItsFolder() throws Exception {
		List<LoadInfo> progress = new ArrayList<>();
		File plugins = dir.resolve("plugins").toFile();
		SolrPluginLoader.unpack(zip("zsolr/version.properties", "zsolr/start.properties"), plugins, progress::add);
		assertTrue(new SolrPluginLoader(new File(plugins, "zsolr")).isInstalled());
		assertEquals(2, progress.size());
		// The ../ entry makes unpack throw, and nothing is written next to the plugins folder.
		assertThrows(IOException.class, () -> SolrPluginLoader.unpack(zip("../evil.txt"), plugins, progress::add));
		assertFalse(dir.resolve("evil.txt").toFile().exists());
	}
}
