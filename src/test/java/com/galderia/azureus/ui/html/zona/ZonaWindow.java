package com.galderia.azureus.ui.html.zona;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * The program's main window with its page, opened once per test JVM by Start.open (run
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
		Start.open();
		ZonaBrowser zb = ZonaBrowser.getInstance();
		browser = zb;
		// the player comes with the page's first message (resource/getLanguage); report/openForm needs it
		if (!until(() -> ZonaBrowser.isInitialized() && zb.getVideoPlayer() != null && Boolean.TRUE.equals(eval("return typeof send == 'function' && E('q') != null")), 60000)) {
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
