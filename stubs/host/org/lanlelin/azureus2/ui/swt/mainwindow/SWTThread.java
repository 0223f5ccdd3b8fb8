// Stand-in for the host's SWT UI framework: the SWT thread's display.
package org.lanlelin.azureus2.ui.swt.mainwindow;

import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.ui.swt.Utils;

public class SWTThread {
	private static final SWTThread INSTANCE = new SWTThread();

	public static SWTThread getInstance() {
		return INSTANCE;
	}

	public Display getDisplay() {
		return Utils.getDisplay();
	}
}
