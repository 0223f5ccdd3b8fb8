package ru.quasatec.i18n;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

/**
 * The program's UI strings: the bundle ru/quasatec/i18n/messages(_ru).properties for the current
 * locale, switched at run time by loadBundle. "%1".."%n" in a text are replaced by getString's
 * parameters; a missing key gives the key itself.
 */
public class MessageText {
	public static final String BUNDLE = "ru.quasatec.i18n.messages";
	public static final Locale LOCALE_ENGLISH = LocaleProvider.LOCALE_ENGLISH;
	public static final Locale LOCALE_RUSSIAN = LocaleProvider.LOCALE_RUSSIAN;

	private static final List<MessageTextListener> listeners = new CopyOnWriteArrayList<MessageTextListener>();
	private static volatile Locale currentLocale = LOCALE_ENGLISH;
	private static volatile ResourceBundle bundle;

	static {
		String saved = null;
		try {
			saved = COConfigurationManager.getStringParameter("locale", null);
		} catch (Throwable t) {
			// configuration not ready: the default locale is used
		}
		loadBundle(saved != null ? saved : Locale.getDefault().toString());
	}

	/** Switches to the supported locale named like "ru_RU" or "en" (unsupported ones give English). */
	public static synchronized void loadBundle(String localeName) {
		Locale old = currentLocale;
		Locale locale = LocaleProvider.getLocale(localeName);
		currentLocale = locale != null ? locale : LOCALE_ENGLISH;
		bundle = ResourceBundle.getBundle(BUNDLE, currentLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		if (old != null && !old.equals(currentLocale)) {
			for (MessageTextListener l : listeners) {
				l.localeChanged(old, currentLocale);
			}
		}
	}

	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	public static boolean keyExists(String key) {
		return bundle.containsKey(key);
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, String[] params) {
		String s = getString(key);
		if (params != null) {
			for (int i = params.length; i > 0; i--) {
				s = s.replace("%" + i, String.valueOf(params[i - 1]));
			}
		}
		return s;
	}

	public static void addAndFireListener(MessageTextListener l) {
		listeners.add(l);
		l.localeChanged(currentLocale, currentLocale);
	}

	public static void removeListener(MessageTextListener l) {
		listeners.remove(l);
	}
}
