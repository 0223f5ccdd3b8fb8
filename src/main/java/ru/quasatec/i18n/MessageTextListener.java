/*
 * Callback for a change of the UI locale, with its old and new values.
 */
package ru.quasatec.i18n;

import java.util.Locale;

public interface MessageTextListener {
	void localeChanged(Locale oldLocale, Locale newLocale);
}
