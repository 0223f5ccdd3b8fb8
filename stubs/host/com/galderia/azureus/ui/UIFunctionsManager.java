// Stand-in for the host's SWT UI framework: holds the UI functions of the running window.
package com.galderia.azureus.ui;

public class UIFunctionsManager {
	private static UIFunctions instance;

	public static UIFunctions getUIFunctions() {
		return instance;
	}

	public static void setUIFunctions(UIFunctions uiFunctions) {
		instance = uiFunctions;
	}
}
