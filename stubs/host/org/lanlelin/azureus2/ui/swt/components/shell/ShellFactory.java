// Stand-in for the host's SWT UI framework: makes the program's secondary shells.
package org.lanlelin.azureus2.ui.swt.components.shell;

import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.Utils;

public class ShellFactory {
	public static Shell createShell(int style) {
		return new Shell(Utils.getDisplay(), style);
	}
}
