package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

/** Against the games stand-in. */
class GameListenerTest {
	@Test
	void openPageShowsTheGameFromTheServer() throws Exception {
		open();
		eval("send('game','openPage',{id:2})");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'games' && /Паук|Spider/.test(E('page').textContent)")), 10000));
	}

	@Test
	void likedGamesAreKeptInTheUserFolderAndMarkedInTheList() throws Exception {
		open();
		File fgame = FileUtil.getUserFile("fgame");
		eval("nav('games')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'games' && games.length >= 4")), 10000));
		eval("send('game','like',{id:3,favorite:true})");
		// Spaces around the file text let " 3 " match id 3 as a whole word, not inside 13 or 30.
		assertTrue(until(() -> fgame.isFile() && (" " + read(fgame) + " ").contains(" 3 "), 10000));
		// Leaving and reopening the games list makes the page load it again, so the favorite mark
		// must come from the stored state.
		eval("nav('top');nav('games')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'games' && games.some(function(g){return g.id == 3 && g.favorite})")), 10000));
		eval("send('game','like',{id:3,favorite:false})");
		assertTrue(until(() -> !(" " + read(fgame) + " ").contains(" 3 "), 10000));
	}

	/**
	 * Any read failure, including a missing file, gives an empty string, so until keeps waiting
	 * instead of failing.
	 */
	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
