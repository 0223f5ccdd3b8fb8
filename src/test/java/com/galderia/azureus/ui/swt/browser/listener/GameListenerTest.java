package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Against the games stand-in. */
class GameListenerTest {
	@Test
	void openPageShowsTheGameFromTheServer() throws Exception {
		open();
		eval("send('game','openPage',{id:2})");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return cur == 'games' && /Паук|Spider/.test(E('page').textContent)")), 10000));
	}
}
