package ru.normevel.core.utils;

/**
 * JSON text to and from plain Java values, handed on to Jetty's parser: objects become Maps, arrays
 * Object[], whole numbers Long and decimals Double.
 */
public class JSON {
	private static final org.eclipse.jetty.util.ajax.JSON IMPL = org.eclipse.jetty.util.ajax.JSON.getDefault();

	/** Null or blank text gives null. */
	public static Object parse(String s) {
		return s == null || s.trim().isEmpty() ? null : org.eclipse.jetty.util.ajax.JSON.parse(s);
	}

	public static String toString(Object o) {
		return org.eclipse.jetty.util.ajax.JSON.toString(o);
	}

	/** Appends s as a quoted, escaped JSON string. */
	public static void quote(StringBuffer sb, String s) {
		IMPL.appendString((Appendable) sb, s);
	}
}
