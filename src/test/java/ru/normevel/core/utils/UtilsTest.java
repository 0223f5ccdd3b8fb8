/*
 * Tests Utils helpers: strid encoding, ranged list parsing, map readers, bit masks, BigDecimal
 * conversion and date parsing. It also provides runMain, which other test classes use to capture
 * what a main method prints.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class UtilsTest {
	/** Runs main and returns what it printed. */
	public static String runMain(Executable main) throws Throwable {
		// System.out is swapped for an autoflushing stream over a byte buffer and restored in
		// finally even if main throws, so later output goes to the console again.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.execute();
		} finally {
			System.setOut(old);
		}
		// The buffer is decoded with the platform's default charset.
		return out.toString();
	}

	@Test
	void mainPrintsAlphabetAndStridRoundTrip() throws Throwable {
		String[] lines = runMain(() -> Utils.main(new String[0])).trim().split("\\R");
		// The first line lists the strid alphabet with 63 comma-separated entries. The last two
		// lines show 2736167 encoded as 7DFK and decoded back.
		assertEquals(63, lines[0].split(",").length);
		assertEquals("7DFK", lines[lines.length - 2]);
		assertEquals("2736167", lines[lines.length - 1]);
	}

	@Test
	void stridRejectsUnknownCharacter() {
		assertEquals(2736167L, Utils.stridToLong(Utils.longToStrid(2736167)));
		// "-" is not in the alphabet, so decoding throws instead of skipping it.
		assertThrows(IllegalStateException.class, () -> Utils.stridToLong("7D-K"));
	}

	@Test
	void rangedListsExpandRangesAndSkipBadTokens() {
		// "1-3" expands to 1, 2 and 3, and "x" is skipped. The reversed range "3-1" adds nothing.
		// With a null range separator, "1-3" is not a number, so the list is empty.
		assertEquals(Arrays.asList(1, 2, 3, 7), Utils.stringToIntList("1-3, 7,x", ",", "-"));
		assertEquals(Arrays.asList(5L, 6L), Utils.stringToLongList("5-6;3-1", ";", "-"));
		assertTrue(Utils.stringToIntList("1-3", ",", null).isEmpty());
	}

	@Test
	void mapReadersFollowTheirRules() {
		// getBool trims the value and accepts "T". getLong gives 0 for the Double 5.0. getInt
		// converts the Long 7.
		Map<String, Object> m = Map.of("b", " T ", "l", 5.0, "n", 7L);
		assertTrue(Utils.getBool(m, "b"));
		assertEquals(0L, Utils.getLong(m, "l"));
		assertEquals(Integer.valueOf(7), Utils.getInt(m, "n"));
		assertThrows(IllegalStateException.class, () -> Utils.getStringNotEmpty(m, "none"));
	}

	@Test
	void wideBitMasksExactDecimalsAndUnreadableMillisecondDates() throws Exception {
		boolean[] flags = new boolean[33];
		flags[0] = true;
		// The first of 33 flags is the highest bit, 1 << 32, so the mask needs a long.
		assertEquals(1L << 32, Utils.asBitMask(flags));
		// 0.1 comes out as exactly 0.1, not its binary expansion. 9007199254740993, above 2^53, is
		// kept exactly, so it is not rounded through a double.
		assertEquals(new BigDecimal("0.1"), Utils.toBigDecimal(0.1, null, null));
		assertEquals(new BigDecimal("9007199254740993"), Utils.toBigDecimal(9007199254740993L, null, null));
		Date none = new Date(0);
		// An empty or unreadable text returns the very default object; "123" is read as
		// milliseconds since the epoch.
		assertSame(none, Utils.toDate("", Utils.DATE_TIME_FORMAT_MILLISECOND, none));
		assertSame(none, Utils.toDate("abc", Utils.DATE_TIME_FORMAT_MILLISECOND, none));
		assertEquals(new Date(123), Utils.toDate("123", Utils.DATE_TIME_FORMAT_MILLISECOND, none));
	}
}
