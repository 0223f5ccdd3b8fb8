package ru.normevel.search.zona;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;

/** Language maps (language code to text) of names and descriptions for the pages. */
public class Utils {
	/** A mutable copy of the non-empty names; with none, the fallback under "ru" (if not empty). */
	public static Map<String, String> getInternationalizedTitle(Map<String, String> nameMap, String fallback) {
		Map<String, String> map = nonEmpty(nameMap);
		if (map.isEmpty() && !StringHelper.isEmpty(fallback)) {
			map.put(ZonaEntitySearchResult.DEFAULT_LANG, fallback);
		}
		return map;
	}

	/** The entity's names; with addYear each gets " (year)" when the year is known. */
	public static Map<String, String> getInternationalizedTitle(ZonaEntitySearchResult entity, boolean addYear) {
		Map<String, String> map = getInternationalizedTitle(entity.getNameMap(), entity.getName());
		if (addYear && entity.getYear() != null && entity.getYear() > 0) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				e.setValue(e.getValue() + " (" + entity.getYear() + ")");
			}
		}
		return map;
	}

	public static Map<String, String> getInternationalizedDescription(ZonaEntitySearchResult entity) {
		return nonEmpty(entity.descriptionMap);
	}

	/** A person's fields as text, with "n"/"n_<lang>" gathered into "name" (a language map as JSON). */
	public static Map<String, String> internationalizePerson(Map<?, ?> person) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, String> names = new HashMap<String, String>();
		for (Map.Entry<?, ?> e : person.entrySet()) {
			String key = String.valueOf(e.getKey());
			String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
			if (key.equals("n") || key.startsWith("n_")) {
				ZonaEntitySearchResultParser.addInternationalizedString(names, key, value);
			} else {
				result.put(key, value);
			}
		}
		result.put("name", JSON.toString(nonEmpty(names)));
		return result;
	}

	/** "7.84" gives "7.8"; no rating (empty, 0, not a number) gives "". */
	public static String formatRating(String rating) {
		try {
			double d = Double.parseDouble(rating);
			return d <= 0 ? "" : new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(d);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static Map<String, String> nonEmpty(Map<String, String> source) {
		Map<String, String> map = new HashMap<String, String>();
		if (source != null) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				if (!StringHelper.isEmpty(e.getValue())) {
					map.put(e.getKey(), e.getValue());
				}
			}
		}
		return map;
	}
}
