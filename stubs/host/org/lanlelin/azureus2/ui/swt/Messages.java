// Stand-in for the host's SWT UI framework: sets widget texts from the program's message bundle.
package org.lanlelin.azureus2.ui.swt;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;

import ru.quasatec.i18n.MessageText;

public class Messages {
	private static final String KEY = "TextKey";

	public static void setLanguageText(Widget widget, String key) {
		widget.setData(KEY, key);
		if (widget instanceof Item) {
			((Item) widget).setText(MessageText.getString(key));
		}
	}

	/** Sets again the texts of a menu and its sub-menus. */
	public static void updateLanguageForControl(Widget widget) {
		if (widget instanceof Menu) {
			for (Item item : ((Menu) widget).getItems()) {
				if (item.getData(KEY) != null) {
					setLanguageText(item, (String) item.getData(KEY));
				}
				if (((org.eclipse.swt.widgets.MenuItem) item).getMenu() != null) {
					updateLanguageForControl(((org.eclipse.swt.widgets.MenuItem) item).getMenu());
				}
			}
		}
	}
}
