// Stand-in for the host's SWT UI framework: a menu built again each time it is shown.
package org.lanlelin.azureus2.ui.swt;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuBuildUtils {
	public interface MenuBuilder {
		void buildMenu(Menu menu, MenuEvent event);
	}

	public static void addMaintenanceListenerForMenu(final Menu menu, final MenuBuilder builder) {
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				for (MenuItem item : menu.getItems()) {
					item.dispose();
				}
				builder.buildMenu(menu, e);
			}
		});
	}
}
