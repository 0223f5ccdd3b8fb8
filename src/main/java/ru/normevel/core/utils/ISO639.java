package ru.normevel.core.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Language codes: ISO 639-1 (two letters, "en") and ISO 639-2 (three letters, "eng"/"fre"), and
 * language names in English and Russian ("english", "английский"), taken from the JDK's locale data.
 */
public class ISO639 {
	private static final String[] BIBLIOGRAPHIC = {"alb", "sqi", "arm", "hye", "baq", "eus", "bur", "mya", "chi", "zho",
			"cze", "ces", "dut", "nld", "fre", "fra", "geo", "kat", "ger", "deu", "gre", "ell", "ice", "isl", "mac", "mkd",
			"mao", "mri", "may", "msa", "per", "fas", "rum", "ron", "slo", "slk", "tib", "bod", "wel", "cym"};
	private static final Locale RU = new Locale("ru");
	private static final Map<String, String> BY_CODE2 = new HashMap<String, String>();
	private static final Map<String, String> BY_NAME = new HashMap<String, String>();

	static {
		for (String code : Locale.getISOLanguages()) {
			Locale l = new Locale(code);
			BY_CODE2.put(l.getISO3Language(), code);
			BY_NAME.put(l.getDisplayLanguage(Locale.ENGLISH).toLowerCase(), code);
			BY_NAME.put(l.getDisplayLanguage(RU).toLowerCase(), code);
		}
		for (int i = 0; i < BIBLIOGRAPHIC.length; i += 2) {
			BY_CODE2.put(BIBLIOGRAPHIC[i], BY_CODE2.get(BIBLIOGRAPHIC[i + 1]));
		}
	}

	/** The ISO 639-1 code of a language name such as "english" or "русский", else null. */
	public static String getLanguage(String name) {
		return name == null ? null : BY_NAME.get(name.toLowerCase());
	}

	/** The ISO 639-1 code of an ISO 639-2 code such as "rus", "eng" or "fre", else null. */
	public static String getCode(String iso639_2) {
		return iso639_2 == null ? null : BY_CODE2.get(iso639_2.toLowerCase());
	}

	public static boolean isISO639_1(String code) {
		return code != null && code.length() == 2 && BY_CODE2.containsValue(code);
	}

	/** prefix + ISO 639-1 code -> the language's name in the given locale, for every code. */
	public static Map<String, String> getLanguageNames(String prefix, Locale locale) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String code : Locale.getISOLanguages()) {
			result.put(prefix + code, new Locale(code).getDisplayLanguage(locale));
		}
		return result;
	}

	public static String getISO639_2FromLocale(Locale locale) {
		return locale.getISO3Language();
	}
}
