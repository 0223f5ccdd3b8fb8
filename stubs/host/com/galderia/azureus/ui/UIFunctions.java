// Stand-in for the host's SWT UI framework: the UI functions of the running window.
package com.galderia.azureus.ui;

public interface UIFunctions {
	interface actionListener {
		void actionComplete(Object result);
	}

	void refreshLanguage();

	void bringToFront(boolean tryTricks);

	void dispose(boolean forRestart, boolean closeAlreadyInProgress);
}
