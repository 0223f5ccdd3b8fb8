/*
 * Converts a locale to its toString form and back, splitting at the first underscore.
 */
package ru.quasatec.sync.manager.support;

import java.util.Locale;

import ru.quasatec.sync.manager.ISyncVariableHandler;

/** A locale, stored as "language" or "language_COUNTRY". */
public class LocaleSyncVariableHandler implements ISyncVariableHandler<Locale> {
	public Object toStored(Locale value) {
		return value == null ? null : value.toString();
	}

	public Locale fromStored(Object stored) {
		if (stored == null) {
			return null;
		}
		// With a split limit of 2, "ru_RU" gives language "ru" and country "RU", and "ru" gives a
		// language only.
		String[] parts = stored.toString().split("_", 2);
		return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
