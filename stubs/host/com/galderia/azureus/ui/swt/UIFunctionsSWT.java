// Stand-in for the host's SWT UI framework: the UI functions of the SWT main window.
package com.galderia.azureus.ui.swt;

import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;

import com.galderia.azureus.ui.UIFunctions;

public interface UIFunctionsSWT extends UIFunctions {
	Shell getMainShell();

	IMainWindow getMainWindow();
}
