// Stand-in for the host's SWT UI framework: events of the main window.
package org.lanlelin.azureus2.ui.swt.mainwindow;

public interface IMainWindowListener {
	enum MainWindowEvent {
		ON_BEFORE_OPEN, ON_BEFORE_DESTROY
	}

	void onEvent(MainWindowEvent event, IMainWindow window);
}
