/*
 * Calls the HTML plug-in through IPC by method name to list languages, switch the locale and fetch
 * the message map, and checks that both languages give the same keys with translated values.
 */
package ru.quasatec.plugins.zhtml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.plugins.ipc.IPCInterface;

class HtmlPluginTest {
	@Test
	void messagesFollowTheLocale() throws Exception {
		// called over IPC as SettingsListener and ResourceListener call it
		IPCInterface ipc = new IPCInterface(new HtmlPlugin());
		assertEquals("ru,en", ipc.invoke("getLanguages", new Object[0]));
		ipc.invoke("changeLocale", new Object[] { "ru" });
		Map<?, ?> ru = (Map<?, ?>) ipc.invoke("getMessages", new Object[0]);
		ipc.invoke("changeLocale", new Object[] { "en" });
		Map<?, ?> en = (Map<?, ?>) ipc.invoke("getMessages", new Object[0]);
		assertEquals(en.keySet(), ru.keySet());
		assertEquals("Exit", en.get("SystemTray.menu.exit"));
		assertEquals("Выход", ru.get("SystemTray.menu.exit"));
	}
}
