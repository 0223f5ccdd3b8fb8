package ru.quasatec.i18n;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The UI languages the program has messages for. */
public class LocaleProvider {
	public static final Locale LOCALE_ENGLISH = new Locale("en");
	public static final Locale LOCALE_RUSSIAN = new Locale("ru", "RU");
	private static final List<Locale> LOCALES = Collections.unmodifiableList(Arrays.asList(LOCALE_RUSSIAN, LOCALE_ENGLISH));

	public static List<Locale> getLocales() {
		return LOCALES;
	}

	/** The supported locale named by id: "ru", "ru_RU", "RU" and "en_US" style names; null if none. */
	public static Locale getLocale(String id) {
		if (id == null) {
			return null;
		}
		String lang = id.trim().split("[_-]")[0].toLowerCase();
		for (Locale l : LOCALES) {
			if (l.getLanguage().equals(lang)) {
				return l;
			}
		}
		return null;
	}

	/** A date as "d MMMM yyyy" in the current UI language ("5 мая 2010", "5 May 2010"); "" for null. */
	public static String getD_MMMM_YYYY(Date date) {
		if (date == null) {
			return "";
		}
		// the formatting form of MMMM gives the genitive month name in Russian ("мая")
		return new SimpleDateFormat("d MMMM yyyy", MessageText.getCurrentLocale()).format(date);
	}
}
