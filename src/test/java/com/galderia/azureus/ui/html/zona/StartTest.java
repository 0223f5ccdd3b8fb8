/*
 * Checks several things the open window does on start. It writes the page into the HTML folder,
 * loads more than a hundred UI strings and the player, and stores and lists playlists. A second
 * test checks that the page is told when the browser is hidden and shown. Both tests share the one
 * window opened by ZonaWindow.open.
 */
package com.galderia.azureus.ui.html.zona;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

class StartTest {
	@Test
	void theWindowOpensWithThePageItsStringsThePlayerAndThePlaylists() throws Exception {
		ZonaBrowser zb = open();
		assertTrue(new File(ZonaBrowser.getHtmlDir(), ZonaBrowser.ZONA_HTML).isFile());
		// resource/getLanguage answers setLanguage with the UI strings and creates the player area
		assertTrue(until(() -> ((Number) eval("return Object.keys(S).length")).intValue() > 100, 20000));
		assertTrue(until(() -> zb.getPlayListener() != null, 20000));
		// the playlists are saved to and loaded from playlists.json, and listed in the page
		zb.addPlayList(new Playlist("start-test", "Road movies", "video"));
		// addPlayList writes playlists.json at once. loadPlaylists then sends the stored lists to
		// the page, where pls should come to hold the new title.
		assertTrue(FileUtil.getUserFile("playlists.json").isFile());
		zb.loadPlaylists();
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return JSON.stringify(pls).indexOf('Road movies') >= 0")), 10000));
	}

	@Test
	void hidingAndShowingTheBrowserTellsThePage() throws Exception {
		ZonaBrowser zb = open();
		// receiveMessage is replaced to record each message as listener:object, so the order
		// hidden then shown can be checked.
		eval("window.vis=[]; receiveMessage=function(l,o){vis.push(l+':'+o)}");
		try {
			zb.setIsVisible(false, false);
			assertTrue(until(() -> "browser:hidden".equals(eval("return vis.join()")), 5000));
		} finally {
			// Shown again in finally, so a failure doesn't leave the window hidden for the tests
			// that follow.
			zb.setIsVisible(true, false);
		}
		assertTrue(until(() -> "browser:hidden,browser:shown".equals(eval("return vis.join()")), 5000));
	}
}
