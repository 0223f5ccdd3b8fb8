// Stand-in for the host's SWT UI framework: the SWT view of UIFunctionsManager.
package com.galderia.azureus.ui.swt;

import com.galderia.azureus.ui.UIFunctionsManager;

public class UIFunctionsManagerSWT {
	public static UIFunctionsSWT getUIFunctionsSWT() {
		return (UIFunctionsSWT) UIFunctionsManager.getUIFunctions();
	}
}
