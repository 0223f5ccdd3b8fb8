/*
 * Expects getMagnetInfo to prefer the dn display name and to fall back to the btih hash wherever
 * xt stands among the parameters. A link with neither, or null, should give wrongMagnetUrl.
 */
package ru.quasatec.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DownloadUtilTest {
	@Test
	void magnetGivesItsNameElseItsHashWhereverTheyStand() {
		assertEquals("name=Film", DownloadUtil.getMagnetInfo("magnet:?xt=urn:btih:ABC&dn=Film&tr=x"));
		assertEquals("name=Film", DownloadUtil.getMagnetInfo("magnet:?xt=urn:btih:ABC&dn=Film"));
		assertEquals("hash=ABC", DownloadUtil.getMagnetInfo("magnet:?xt=urn:btih:ABC&tr=x"));
		assertEquals("hash=ABC", DownloadUtil.getMagnetInfo("magnet:?tr=x&xt=urn:btih:ABC"));
		assertEquals("wrongMagnetUrl", DownloadUtil.getMagnetInfo("magnet:?tr=x"));
		assertEquals("wrongMagnetUrl", DownloadUtil.getMagnetInfo(null));
	}
}
