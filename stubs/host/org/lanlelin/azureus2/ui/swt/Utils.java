// Stand-in for the host's SWT UI framework: SWT thread and display helpers.
package org.lanlelin.azureus2.ui.swt;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;
import com.galderia.azureus.ui.swt.UIFunctionsSWT;

public class Utils {
	public static Display getDisplay() {
		return Display.getDefault();
	}

	/** Runs now on the SWT thread, else queued (async) or waited for. False when the display is gone. */
	public static boolean execSWTThread(Runnable code, boolean async) {
		Display display = getDisplay();
		if (display.isDisposed()) {
			return false;
		}
		if (display.getThread() == Thread.currentThread()) {
			code.run();
		} else if (async) {
			display.asyncExec(code);
		} else {
			display.syncExec(code);
		}
		return true;
	}

	public static boolean execSWTThread(Runnable code) {
		return execSWTThread(code, true);
	}

	public static void execSWTThreadLater(final int ms, final Runnable code) {
		final Display display = getDisplay();
		if (!display.isDisposed()) {
			display.asyncExec(() -> display.timerExec(ms, code));
		}
	}

	/** WebKitGTK is the engine here: the plain style. */
	public static int getInitialBrowserStyle(int style) {
		return style;
	}

	public static Shell findAnyShell() {
		UIFunctionsSWT ui = UIFunctionsManagerSWT.getUIFunctionsSWT();
		if (ui != null && !ui.getMainShell().isDisposed()) {
			return ui.getMainShell();
		}
		final Shell[] shell = { null };
		execSWTThread(() -> {
			shell[0] = getDisplay().getActiveShell();
			Shell[] all = getDisplay().getShells();
			if (shell[0] == null && all.length > 0) {
				shell[0] = all[0];
			}
		}, false);
		return shell[0];
	}

	/** Hands the URL or file to the desktop. */
	public static boolean launch(final String url) {
		final boolean[] ok = { false };
		execSWTThread(() -> ok[0] = Program.launch(url), false);
		return ok[0];
	}

	public static Rectangle getDisplayResolution() {
		final Rectangle[] r = { null };
		execSWTThread(() -> r[0] = getDisplay().getPrimaryMonitor().getBounds(), false);
		return r[0];
	}
}
