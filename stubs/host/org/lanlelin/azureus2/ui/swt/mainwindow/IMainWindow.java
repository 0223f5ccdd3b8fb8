// Stand-in for the host's SWT UI framework: the main window.
package org.lanlelin.azureus2.ui.swt.mainwindow;

public interface IMainWindow {
	void addMainWindowListener(IMainWindowListener listener);
}
