// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The user directory (system property backend.user.dir, default ~/.backend) and the application
 * directory (backend.app.dir, default ~/.backend/app).
 */
public class FileUtil {
	public static final String USER_DIR_PROPERTY = "backend.user.dir";
	public static final String APP_DIR_PROPERTY = "backend.app.dir";

	public static File getUserDir() {
		return new File(System.getProperty(USER_DIR_PROPERTY, System.getProperty("user.home") + File.separator + ".backend"));
	}

	public static File getApplicationDir() {
		return new File(System.getProperty(APP_DIR_PROPERTY, new File(getUserDir(), "app").getPath()));
	}

	public static File getUserFile(String name) {
		return name.isEmpty() ? getUserDir() : new File(getUserDir(), name);
	}

	public static File getApplicationFile(String name) {
		return name.isEmpty() ? getApplicationDir() : new File(getApplicationDir(), name);
	}

	public static boolean copyFile(File from, File to) throws IOException {
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/** Replaces the characters that file systems refuse in a name (and path separators unless allowed). */
	public static String convertOSSpecificChars(String name, boolean isDir) {
		return name.replaceAll(isDir ? "[:*?\"<>|]" : "[\\\\/:*?\"<>|]", "_");
	}
}
