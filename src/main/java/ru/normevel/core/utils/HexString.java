package ru.normevel.core.utils;

public class HexString {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encodeToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	/** True for non-empty text of hex digits only (either case). */
	public static boolean isHexString(String s) {
		return s != null && s.matches("[0-9a-fA-F]+");
	}
}
