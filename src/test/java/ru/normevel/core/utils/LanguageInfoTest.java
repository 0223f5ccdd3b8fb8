/*
 * Checks how LanguageInfo turns a language description into languages grouped by rank, the
 * original flag, the set of possible languages and the single-language shortcut, both directly and
 * through main's printout.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class LanguageInfoTest {
	@Test
	void mainPrintsRankedLanguages() throws Throwable {
		String out = UtilsTest.runMain(() -> LanguageInfo.main(new String[]{"Английский, французские субтитры (rus, sci-fi)"}));
		// main prints the rank map: en and fr at rank 1, ru at rank 2.
		assertEquals("{1=[en, fr], 2=[ru]}", out.trim());
	}

	@Test
	void ranksAndCleaning() {
		LanguageInfo info = LanguageInfo.parseLanguage("eng en дубляж ben original");
		assertEquals("{2=[en], 4=[ru]}", info.getLangs().toString());
		assertTrue(info.isOriginal());
		// Uncertain languages are marked with "?", and a text naming none gives the string "null".
		assertEquals(Set.of("en?"), info.getLangsWithPossibility());
		assertNull(info.getOnlyOneLanguage());
		assertEquals("ja", LanguageInfo.parseLanguage("jap").getOnlyOneLanguage());
		assertEquals(Set.of("null"), LanguageInfo.parseLanguage("оригинал").getLangsWithPossibility());
	}
}
