package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.pinstall.PinstallManager;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.plugins.SolrPluginLoader;

class SystemListenerTest {
	/** The search field's context menu: Copy always, Paste only with text in the clipboard. */
	@Test
	void contextMenuCopiesTheSelectionAndPastesItBack() throws Exception {
		open();
		Clipboard c = new Clipboard(Display.getDefault());
		c.setContents(new Object[] { " " }, new Transfer[] { TextTransfer.getInstance() });
		c.clearContents();
		String menu = "E('q').focus(); E('q').value='xМатрицаy'; E('q').setSelectionRange(1,8);"
				+ "E('q').dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true,clientX:5,clientY:5}))";
		String buttons = "return E('ovl').style.display=='block' ? E('ovl').querySelectorAll('button').length : 0";
		eval("ovl()");
		eval(menu);
		assertTrue(until(() -> ((Number) eval(buttons)).intValue() == 2, 5000)); // Copy, close
		eval("E('ovl').querySelector('button').click()");
		assertTrue(until(() -> "Матрица".equals(c.getContents(TextTransfer.getInstance())), 5000));
		eval("E('q').value='ab'; E('q').setSelectionRange(1,1); E('q').dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true}))");
		assertTrue(until(() -> ((Number) eval(buttons)).intValue() == 3, 5000)); // Copy, Paste, close
		eval("E('ovl').querySelectorAll('button')[1].click()");
		assertTrue(until(() -> "aМатрицаb".equals(eval("return E('q').value")), 5000), String.valueOf(eval("return E('q').value")));
		c.dispose();
	}

	@Test
	void checkUpdateWithoutAnUpdateShowsTheNoUpdateMessage() throws Exception {
		open();
		eval("window.upd=[]; var f=settingsPageUpdatesCheck; settingsPageUpdatesCheck=function(v){upd.push(v);f(v)}");
		Display d = Display.getDefault();
		boolean[] box = { false };
		long end = System.currentTimeMillis() + 10000;
		d.timerExec(200, new Runnable() {
			public void run() { // the box runs its own event loop on this thread: seen from a timer inside it
				if (Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(s -> s.getClassName().equals(MessageBox.class.getName()))) {
					box[0] = true;
					for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event e = new Event();
						e.type = type;
						e.keyCode = e.character = SWT.CR;
						d.post(e);
					}
				} else if (System.currentTimeMillis() < end) {
					d.timerExec(200, this);
				}
			}
		});
		eval("send('system','checkUpdate')");
		assertTrue(until(() -> box[0] && "[false]".equals(eval("return JSON.stringify(upd)")), 10000));
	}

	/** A newer version on the update server: the page's Update accepts it with the partner offer that comes with it. */
	@Test
	void updateInstallsTheOfferedVersionAndAcceptsItsPartnerOffer() throws Exception {
		open();
		COConfigurationManager.setParameter("pinstall.decided", "");
		COConfigurationManager.setParameter("update.install", "");
		System.setProperty("backend.update.version", "1.0.5.4");
		try {
			eval("E('upd').innerHTML=''; send('system','checkUpdate')");
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return E('upd').querySelector('button') != null")), 5000));
		} finally {
			System.clearProperty("backend.update.version");
		}
		eval("E('upd').querySelector('button').click()");
		assertTrue(until(() -> "1.0.5.4".equals(COConfigurationManager.getStringParameter("update.install")), 5000));
		assertTrue(PlatformManagerFactory.getPlatformManager().getPinstall().contains("partner-browser"));
	}

	/** The partner offer the keep-alive asks for: the page's answer is recorded, accepted ones are reported. */
	@Test
	void partnerOfferAnswersAreRecorded() throws Exception {
		open();
		for (String answer : new String[] { "decline", "accept" }) {
			COConfigurationManager.setParameter("pinstall.decided", "");
			COConfigurationManager.setParameter("platform.pinstall", "");
			PinstallManager.getInstance().showPartnerDialog();
			assertTrue(until(() -> Boolean.TRUE.equals(eval("return E('ovl').style.display=='block' && E('ovl').textContent.indexOf('partner')>0")), 5000));
			eval("E('ovl').querySelectorAll('button')[" + ("accept".equals(answer) ? 0 : 1) + "].click()");
			assertTrue(until(() -> PinstallManager.getInstance().isDecided("partner-demo")
					&& "accept".equals(answer) == PlatformManagerFactory.getPlatformManager().getPinstall().contains("partner-demo"), 5000), answer);
		}
	}

	/** The local search database is fetched from the plug-in host, unpacked, started and searched until cancelled. */
	@Test
	void recoveryLoadsTheLocalSearchDatabaseAndCancelStopsIt() throws Exception {
		open();
		SearchSourceRouter router = SearchSourceRouter.getInstance();
		SolrPluginLoader loader = new SolrPluginLoader();
		router.setSolrPluginLoader(loader); // as ZonaBrowser.init does (another test may have replaced it)
		File dir = FileUtil.getUserFile("plugins/zsolr");
		FileHelper.delete(dir);
		String before = router.getSearchEntityUrl();
		Field source = SearchSourceRouter.class.getDeclaredField("source"); // put back for the tests after this one
		source.setAccessible(true);
		Object remote = source.get(router);
		try {
			eval("send('system','startRecovery')");
			assertTrue(until(() -> loader.getPort() > 0, 60000));
			eval("send('system','cancelRecovery')");
			assertTrue(until(() -> loader.getPort() < 0, 10000));
			assertEquals(before, router.getSearchEntityUrl());
			assertTrue(new File(dir, "start.properties").isFile());
			eval("send('system','startRecovery')");
			assertTrue(until(() -> !router.getSearchEntityUrl().equals(before), 60000));
			assertTrue(router.getSearchEntityUrl().matches("http://127\\.0\\.0\\.1:\\d+/solr/movie/.*") && loader.getPort() > 0, router.getSearchEntityUrl());
			ZonaEntitySearchResult e = null; // the stand-in database answers before its data is in: give it a moment
			for (int i = 0; i < 50 && e == null; i++, until(() -> false, 200)) {
				e = ZonaSearchProvider.getEntity("e1001");
			}
			assertEquals("e1001", e.getId());
			// Cancel with the local database in use: it stops and searches go to the search server again.
			eval("send('system','cancelRecovery')");
			assertTrue(until(() -> loader.getPort() < 0 && before.equals(router.getSearchEntityUrl()), 10000));
			assertEquals("e1001", ZonaSearchProvider.getEntity("e1001").getId());
		} finally {
			loader.cancel();
			source.set(router, remote);
		}
	}
}
