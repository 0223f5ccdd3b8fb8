/*
 * Converts text one character at a time. The lowercase form's index in RUS selects the string at
 * the same index in LAT, so the two tables must keep the same order and length (33 entries).
 */
package ru.normevel.core.utils;

/** Russian letters to Latin ("южный парк" gives "juzhnyj park"); other characters are kept. */
public class TransliterateHelper {
	private static final String RUS = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o",
			"p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "shh", "", "y", "", "e", "ju", "ja"};

	public static String transliterate(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			int i = RUS.indexOf(Character.toLowerCase(c));
			if (i < 0) {
				sb.append(c);
			} else if (Character.isUpperCase(c) && !LAT[i].isEmpty()) {
				// Only the first Latin letter of an uppercase letter is capitalised, so Ж gives
				// "Zh".
				sb.append(Character.toUpperCase(LAT[i].charAt(0))).append(LAT[i], 1, LAT[i].length());
			} else {
				sb.append(LAT[i]);
			}
		}
		return sb.toString();
	}
}
