/*
 * Checks that initializing a skin plug-in copies its css into the page's skins folder, and applies
 * it only when it is the configured skin. init builds a plug-in interface over a folder under
 * stubs/app/plugins with its own class loader, and returns the copied file.
 */
package ru.quasatec.plugins.zskin;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.ui.systray.SkinController;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

class SkinPluginTest {
	static File init(String name) throws Exception {
		File dir = new File("stubs/app/plugins/zskin." + name), css = new File(ZonaBrowser.getHtmlDir(), "skins/" + name + "/skin.css");
		// Deletes any earlier copy so the checks see a fresh one.
		css.delete();
		// The plug-in folder is the class-path root, with the test's loader as parent.
		ClassLoader cl = new URLClassLoader(new URL[] { dir.toURI().toURL() }, SkinPluginTest.class.getClassLoader());
		new SkinPlugin().initialize(new PluginInterface(null, "zskin." + name, name, "1", dir, cl, null));
		return css;
	}

	/** The page asked for the configured skin before its plug-in had put the css in place. */
	@Test
	void initializeCopiesTheCssAndAppliesTheConfiguredRequestedSkin() throws Exception {
		open();
		// Removes any skin link so the page starts with no skin applied.
		eval("if (E('skin')) E('skin').remove()");
		new File(ZonaBrowser.getHtmlDir(), "skins/dark/skin.css").delete();
		String before = COConfigurationManager.getStringParameter("skin");
		COConfigurationManager.setParameter("skin", "dark");
		// The skin is requested before its css exists, the order the page ran into.
		SkinController.setSkin("dark");
		File css = init("dark");
		assertArrayEquals(Files.readAllBytes(new File("stubs/app/plugins/zskin.dark/ru/quasatec/html/skins/dark/skin.css").toPath()), Files.readAllBytes(css.toPath()));
		String href = "return E('skin') ? E('skin').getAttribute('href') : ''";
		// Applying happens asynchronously, so the href is polled.
		assertTrue(until(() -> "skins/dark/skin.css".equals(eval(href)), 5000));
		assertTrue(init("default").isFile()); // not the configured one: copied, not applied
		// Waits half a second so that a late apply of default would show.
		until(() -> false, 500);
		assertEquals("skins/dark/skin.css", eval(href));
		// Restores the earlier skin setting.
		COConfigurationManager.setParameter("skin", before);
	}
}
