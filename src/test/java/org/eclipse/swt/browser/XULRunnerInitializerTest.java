/*
 * Checks that getXulRunnerPath returns null when neither the application's nor the user's
 * plugins/ztest folder has the named file. It also checks that the application copy wins over the
 * user copy only when it isn't empty. It additionally checks that profile/user.js exists with
 * content. Both folders are deleted in finally.
 */
package org.eclipse.swt.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.tools.FileHelper;

class XULRunnerInitializerTest {
	@Test
	void copiesUserJsAndFindsThePluginInTheAppDirFirst() throws IOException {
		File app = FileUtil.getApplicationFile("plugins/ztest"), user = FileUtil.getUserFile("plugins/ztest");
		try {
			assertNull(XULRunnerInitializer.getXulRunnerPath("ztest", "t.properties"));
			assertTrue(new File(FileUtil.getUserFile("profile"), "user.js").length() > 0);
			app.mkdirs();
			user.mkdirs();
			// The empty application copy is passed over, so the user folder's one-byte copy is
			// returned.
			Files.write(new File(app, "t.properties").toPath(), new byte[0]);
			Files.write(new File(user, "t.properties").toPath(), "x".getBytes());
			assertEquals(user, XULRunnerInitializer.getXulRunnerPath("ztest", "t.properties"));
			Files.write(new File(app, "t.properties").toPath(), "x".getBytes());
			assertEquals(app, XULRunnerInitializer.getXulRunnerPath("ztest", "t.properties"));
		} finally {
			FileHelper.delete(app);
			FileHelper.delete(user);
		}
	}
}
