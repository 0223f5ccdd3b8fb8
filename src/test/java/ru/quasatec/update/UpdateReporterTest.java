package ru.quasatec.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

class UpdateReporterTest {
	@Test
	void aNewVersionIsReportedAndThenRemembered() throws Exception {
		File f = FileUtil.getUserFile("zona.version");
		// Files.writeString fails when the parent folder is missing, so the user directory is made
		// first.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "1.0.5.2");
		new UpdateReporter().run();
		assertEquals("1.0.5.3", Files.readString(f.toPath()));
	}
}
