package ru.quasatec.plugins.zskin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

class SkinPluginTest {
	@Test
	void initializeCopiesTheSkinCssIntoTheHtmlDir() throws Exception {
		File css = new File(ZonaBrowser.getHtmlDir(), "skins/default/skin.css");
		css.delete();
		new SkinPlugin().initialize(new PluginInterface(null, "zskin.default", "Skin", "1", null, getClass().getClassLoader(), null));
		try (InputStream in = getClass().getResourceAsStream("/ru/quasatec/html/skins/default/skin.css")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(css.toPath()));
		}
	}
}
