package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.utils.BaseSnapshotMaker;

/** Against the stand-in servers: the program's site (keep-alive) and the report host. */
class ReportListenerTest {
	@Test
	void keepAlivePingShowsTheOnlineCount() throws Exception {
		open();
		// Any digit in the online element counts as the ping having answered.
		assertTrue(until(() -> String.valueOf(eval("return E('online').textContent")).matches(".*\\d.*"), 10000));
	}

	@Test
	void aSubmittedReportIsZippedAndUploaded() throws Exception {
		open();
		// the start page's top list comes in late and would replace the form
		until(() -> Boolean.TRUE.equals(eval("return E('topv') != null && E('topv').innerHTML != ''")), 20000);
		eval("send('report','openForm')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return E('rtext') != null")), 10000));
		File reports = FileUtil.getUserFile("test/reports");
		// Folders present before the submit are listed so the new report's folder can be told
		// apart.
		List<String> before = reports.exists() ? Arrays.asList(reports.list()) : List.of();
		eval("E('email').value='a@b.c'; E('rtext').value='no sound'; document.querySelector('#page button').click()");
		File uploads = new File("stubs/server/target/reports", PlatformManagerFactory.getPlatformManager().getGUID().replaceAll("[^\\w-]", ""));
		File[] dir = new File[1];
		// dir[0] is a one-element array so the lambda can keep the folder it found. The wait ends
		// when the uploaded zip is as long as the local one and the page says the report was sent.
		assertTrue(until(() -> {
			for (File d : reports.listFiles()) {
				if (!before.contains(d.getName())) {
					dir[0] = d;
				}
			}
			return dir[0] != null && new File(uploads, dir[0].getName() + ".zip").length() == new File(dir[0], dir[0].getName() + ".zip").length()
					&& Boolean.TRUE.equals(eval("return E('status').textContent == t('index.report.sent','The report has been sent')"));
		}, 20000));
		try (ZipFile zip = new ZipFile(new File(dir[0], dir[0].getName() + ".zip"))) {
			// The report.txt inside the zip must hold the text typed and the e-mail in
			// parentheses.
			ZipEntry e = zip.stream().filter(x -> x.getName().endsWith("report.txt")).findFirst().get();
			String text = new String(zip.getInputStream(e).readAllBytes());
			assertTrue(text.contains("no sound") && text.contains("(a@b.c)"), text);
		}
	}

	@Test
	void aCancelledFormGoesBackToTheSnapshotFolderItTookAPictureInto() throws Exception {
		open();
		until(() -> Boolean.TRUE.equals(eval("return E('topv') != null && E('topv').innerHTML != ''")), 20000);
		File dir = BaseSnapshotMaker.SNAPSHOTERS[0].getSnapshotDir();
		eval("send('report','openForm')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return E('rtext') != null")), 10000));
		// Opening the form took a picture into a different snapshot folder.
		assertNotEquals(dir, BaseSnapshotMaker.SNAPSHOTERS[0].getSnapshotDir());
		// The second button cancels the form. The snapshot folder must then return to the earlier
		// one, which holds files, and the form must be gone.
		eval("document.querySelectorAll('#page button')[1].click()");
		assertTrue(until(() -> dir.equals(BaseSnapshotMaker.SNAPSHOTERS[0].getSnapshotDir()), 10000));
		assertTrue(dir.list().length > 0 && Boolean.TRUE.equals(eval("return E('rtext') == null")));
	}
}
