/*
 * Fills a pop-up menu on the main shell with the tray menu and picks skin, language and shutdown
 * entries, checking that the page and the configuration follow. zskin.default is registered if
 * missing, so the skin submenu has a default entry.
 */
package org.lanlelin.azureus2.ui.systray;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;

import ru.quasatec.plugins.zskin.SkinPlugin;

class SystemTraySWTTest {
	/**
	 * Returns the first item whose TextKey data equals key, or null. With null, the chained
	 * getMenu calls fail with a NullPointerException.
	 */
	static MenuItem item(Menu menu, String key) {
		for (MenuItem i : menu.getItems()) {
			if (key.equals(i.getData("TextKey"))) {
				return i;
			}
		}
		return null;
	}

	static void select(MenuItem i) {
		// setSelection alone fires no event in SWT, so notifyListeners delivers the Selection as a
		// click would.
		i.setSelection(true);
		i.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void trayMenuSetsTheSkinLanguageAndShutdownAction() throws Exception {
		open();
		PluginManager pm = AzureusCoreFactory.getSingleton().getPluginManager();
		if (pm.getPluginInterfaceByID("zskin.default") == null) {
			pm.registerPlugin(new SkinPlugin(), "zskin.default");
		}
		Menu menu = new Menu(UIFunctionsManagerSWT.getUIFunctionsSWT().getMainShell(), SWT.POP_UP);
		new SystemTraySWT().fillMenu(menu, false, null);
		Menu skins = item(menu, "SystemTray.menu.skin").getMenu();
		// The skins are ordered by name, so the last entry is the default skin.
		select(skins.getItem(skins.getItemCount() - 1)); // skins by name: "default" comes last
		assertTrue(until(() -> "default".equals(eval("return sets.currentSkin")), 5000));
		select(item(item(menu, "SystemTray.menu.language").getMenu(), "SystemTray.menu.language.English"));
		// Both the locale parameter and the page's LANG must turn to en. The page changes
		// asynchronously, so the test polls for up to 10 seconds.
		assertTrue(until(() -> "en".equals(COConfigurationManager.getStringParameter("locale")) && "en".equals(eval("return LANG")), 10000));
		select(item(item(menu, "SystemTray.menu.language").getMenu(), "SystemTray.menu.language.Russian"));
		// Russian is stored with its country, as ru_RU.
		assertTrue(until(() -> "ru_RU".equals(COConfigurationManager.getStringParameter("locale")), 10000));
		select(item(item(menu, "SystemTray.menu.shutdown").getMenu(), "SystemTray.menu.shutdown.onVideoEnds"));
		// The shutdown choice is stored at once, so no polling is needed.
		assertEquals("Video ends", COConfigurationManager.getStringParameter("Shutdown on"));
		// Disposing the menu also disposes its submenus.
		menu.dispose();
	}
}
