/*
 * Checks message texts: loading a language bundle at run time, the listener calls each switch
 * makes, formatting with arguments and dates, missing keys, and the fallback to English. A second
 * test compares the key sets of the English and Russian property files and checks that each
 * supported locale has a tray menu entry.
 */
package ru.quasatec.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessageTextTest {
	@Test
	void switchesLanguageAtRunTime() {
		List<String> changes = new ArrayList<>();
		MessageTextListener l = (o, n) -> changes.add(o + ">" + n);
		MessageText.loadBundle("en");
		// Adding the listener fires it once with the current language, which gives en>en.
		MessageText.addAndFireListener(l);
		try {
			assertEquals("Exit", MessageText.getString("SystemTray.menu.exit"));
			// the language id the settings page sends, and the stored "ru_RU", give the same locale
			assertEquals(MessageText.LOCALE_RUSSIAN, LocaleProvider.getLocale("ru"));
			MessageText.loadBundle("ru_RU");
			assertEquals(MessageText.LOCALE_RUSSIAN, MessageText.getCurrentLocale());
			assertEquals("Выход", MessageText.getString("SystemTray.menu.exit"));
			assertEquals("Фильм «Лост» (2004) не найден", MessageText.getString("film.not_found", new String[] { "Лост", "2004" }));
			assertEquals("5 мая 2010", LocaleProvider.getD_MMMM_YYYY(new GregorianCalendar(2010, 4, 5).getTime()));
			// A missing key comes back as the key itself.
			assertEquals("no.such.key", MessageText.getString("no.such.key"));
			// an unsupported language falls back to English
			MessageText.loadBundle("de_DE");
			assertEquals(LocaleProvider.LOCALE_ENGLISH, MessageText.getCurrentLocale());
			// There is one call per switch, with old and new ids as passed; after the fallback the
			// new id is en.
			assertEquals(List.of("en>en", "en>ru_RU", "ru_RU>en"), changes);
		} finally {
			MessageText.removeListener(l);
			// Restores English for the other tests.
			MessageText.loadBundle("en");
		}
	}

	@Test
	void bothLanguagesHaveTheSameKeys() throws Exception {
		java.util.Properties en = new java.util.Properties(), ru = new java.util.Properties();
		en.load(getClass().getResourceAsStream("messages.properties"));
		ru.load(getClass().getResourceAsStream("messages_ru.properties"));
		assertEquals(en.keySet(), ru.keySet());
		for (Locale l : LocaleProvider.getLocales()) {
			// Each locale's English display name must appear in a tray language menu key.
			assertTrue(en.containsKey("SystemTray.menu.language." + l.getDisplayLanguage(LocaleProvider.LOCALE_ENGLISH)));
		}
	}
}
