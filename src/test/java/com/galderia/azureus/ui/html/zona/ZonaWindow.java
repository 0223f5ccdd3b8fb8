package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.plugins.provider.ProviderPlugin;
import ru.quasatec.plugins.zhtml.HtmlPlugin;

/**
 * The program's main window with its page, opened once per test JVM the way Start opens it (run
 * under xvfb-run; the application folder must hold the zxulrunner10 plug-in, as stubs/app does).
 * Tests drive the page with eval (e.g. "send('system','paste',{...})") and wait with until.
 */
public final class ZonaWindow {
	private static ZonaBrowser browser;

	public static synchronized ZonaBrowser open() throws Exception {
		if (browser != null) {
			return browser;
		}
		if (org.eclipse.swt.browser.XULRunnerInitializer.getXulRunnerPath("zxulrunner10", "xul.dll") == null) {
			throw new IllegalStateException("no plugins/zxulrunner10 in the application folder (backend.app.dir=stubs/app has it)");
		}
		AzureusCore core = AzureusCoreFactory.create();
		core.start();
		PluginManager pm = core.getPluginManager();
		if (pm.getPluginInterfaceByID(ProviderPlugin.ID) == null) {
			pm.registerPlugin(new ProviderPlugin(), ProviderPlugin.ID);
		}
		if (pm.getPluginInterfaceByID(HtmlPlugin.PLUGIN_ID) == null) {
			pm.registerPlugin(new HtmlPlugin(), HtmlPlugin.PLUGIN_ID);
		}
		URL pages = Start.class.getResource("/html/" + ZonaBrowser.ZONA_HTML);
		Set<File> copied = new HashSet<File>();
		for (String page : new String[] { ZonaBrowser.ZONA_HTML, ZonaBrowser.NOTIFICATION_HTML, "vk.html" }) {
			ZonaBrowser.copyResource(page, pages, ZonaBrowser.getHtmlDir(), copied, ZonaBrowser.ENCODING);
		}
		MainWindow window = new MainWindow(Display.getDefault(), "Zona");
		ZonaBrowser zb = ZonaBrowser.registerBrowser(window.getContent());
		zb.setStartURL(ZonaBrowser.toString(new File(ZonaBrowser.getHtmlDir(), ZonaBrowser.ZONA_HTML).toURI().toURL()));
		window.open();
		browser = zb;
		if (!until(() -> ZonaBrowser.isInitialized() && Boolean.TRUE.equals(eval("return typeof send == 'function' && E('q') != null")), 60000)) {
			throw new IllegalStateException("the page did not load");
		}
		return zb;
	}

	/** Runs the SWT loop until the condition holds (an exception counts as not yet); false after ms. */
	public static boolean until(BooleanSupplier condition, long ms) {
		Display d = Display.getDefault();
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			try {
				if (condition.getAsBoolean()) {
					return true;
				}
			} catch (RuntimeException e) {
			}
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> { });
				d.sleep();
			}
		}
		return false;
	}

	/** Evaluates script in the page on the SWT thread (the calling thread). */
	public static Object eval(String script) {
		return browser.getBrowser().evaluate(script);
	}
}
