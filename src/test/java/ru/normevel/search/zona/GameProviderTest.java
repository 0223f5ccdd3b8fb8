/*
 * Checks GameProvider's game list and favourites in a temporary folder. fgame holds favourite ids
 * separated by spaces, game.json caches the fetched list, and getGameById marks a favourite game
 * with favorite set to true.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.utils.JSON;

/** Against the games stand-in (dev.backend.test). */
class GameProviderTest {
	@Test
	void favouritesAreKeptLocallyAndSentWithTheList(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("fgame"), "2");
		String list = GameProvider.getGameList("u1", dir.toString());
		assertTrue(list.contains("Spider"), list);
		// the list is cached in game.json by a background writer
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("game.json")); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
		assertEquals(list, Files.readString(dir.resolve("game.json")));
		GameProvider.setFavorite(1L, true, dir.toString());
		// Adding id 1 to the existing "2" gives "1 2".
		assertEquals("1 2", Files.readString(dir.resolve("fgame")));
		assertEquals(true, ((Map<?, ?>) JSON.parse(GameProvider.getGameById(1L, "u1"))).get("favorite"));
		// A game that is not a favourite has no favorite key at all.
		assertEquals(null, ((Map<?, ?>) JSON.parse(GameProvider.getGameById(3L, "u1"))).get("favorite"));
	}
}
