package ru.quasatec.utils;

/** SWT-side switches kept in memory. */
public class SWTUtil {
	/** Whether download-complete messages are shown (setting "load-notification"). */
	public static boolean display = true;
}
