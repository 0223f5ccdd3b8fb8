package ru.normevel.zip;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

/** Settings and callbacks of ZipHelper.zipFolder. */
public interface IZipCreator {
	/** A java.util.zip.Deflater level. */
	int getDeflaterLevel();

	/** Called before each file's entry is written; currentFile counts from 1. */
	void handleEntry(ZipEntry entry, File file, int currentFile, int totalFiles);

	/** Entry name -> content written after the files; null for none. */
	Map<String, InputStream> getAdditionalEntries();
}
