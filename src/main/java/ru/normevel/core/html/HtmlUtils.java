/*
 * Decodes HTML character references: a small fixed table of named ones, plus decimal and hex
 * numeric ones.
 */
package ru.normevel.core.html;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	private static final Map<String, Character> NAMED = new HashMap<String, Character>();

	static {
		// Each name is followed by its single character, and the regex below splits them apart:
		// "amp&" maps amp to '&'. Names are lowercase only, so "&AMP;" is left unchanged.
		String names = "amp&lt<gt>quot\"apos'nbsp\u00a0laquo\u00abraquo\u00bbmdash\u2014ndash\u2013hellip\u2026copy\u00a9reg\u00aetrade\u2122";
		Matcher m = Pattern.compile("([a-z]+)(.)").matcher(names);
		while (m.find()) {
			NAMED.put(m.group(1), m.group(2).charAt(0));
		}
	}

	/** Replaces character references (&amp;amp; &amp;#39; &amp;#x41; ...); unknown ones are kept. */
	public static String htmlUnescape(String s) {
		// Text without '&' is returned unchanged, and so is null.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.charAt(0) != '#') {
				Character c = NAMED.get(e);
				r = c != null ? String.valueOf(c) : m.group();
			} else {
				boolean hex = e.charAt(1) == 'x' || e.charAt(1) == 'X';
				try {
					// "&#65;" and "&#x41;" both give "A". Too many digits or an invalid code point
					// throw an IllegalArgumentException subclass, and the reference is then kept
					// as written.
					r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
				} catch (IllegalArgumentException ex) {
					r = m.group();
				}
			}
			// quoteReplacement keeps a '$' or '\' in the decoded text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
