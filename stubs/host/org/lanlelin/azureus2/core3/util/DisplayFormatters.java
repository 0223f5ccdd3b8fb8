// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

import java.util.Locale;

public class DisplayFormatters {
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Does nothing in this stub, so the units stay fixed; the host's version sets them from its
	 * settings.
	 */
	public static void setUnits() {
	}

	public static void loadMessages() {
	}

	public static String formatByteCountToKiBEtc(long n) {
		return format(n, 2);
	}

	private static String format(long n, int precision) {
		int u = 0;
		double v = n;
		while (v >= 1024 && u < UNITS.length - 1) {
			v /= 1024;
			u++;
		}
		return u == 0 ? n + " B" : String.format(Locale.US, "%." + precision + "f %s", v, UNITS[u]);
	}

	public static String formatByteCountToKiBEtcShort(long n) {
		return format(n, 1);
	}

	public static String formatByteCountToKiBEtcPerSec(long n) {
		return formatByteCountToKiBEtc(n) + "/s";
	}

	public static String formatDataProtByteCountToKiBEtcPerSec(long data, long prot) {
		return formatByteCountToKiBEtcPerSec(data) + (prot > 0 ? " (" + formatByteCountToKiBEtcPerSec(prot) + ")" : "");
	}

	public static String formatByteCountToBitsPerSec(long bytes, int precision) {
		double v = bytes * 8.0;
		String[] u = {"bit/s", "kbit/s", "Mbit/s", "Gbit/s"};
		int i = 0;
		while (v >= 1000 && i < u.length - 1) {
			v /= 1000;
			i++;
		}
		return String.format(Locale.US, "%." + precision + "f %s", v, u[i]);
	}
}
