/*
 * Checks that SyncMethodSelector.select blocks until onSelect hands it the user's choice from
 * another thread, and returns null once its static timeout passes with no answer. The test first
 * answers repeatedly until the background select call finishes. It then shortens the timeout to
 * 200 ms and restores it afterwards.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;


import ru.quasatec.sync.manager.VarSyncMethodType;

class SyncMethodSelectorTest {
	@Test
	void waitsForTheUsersAnswerOrGivesUp() throws Exception {
		open(); // the page calls need the window
		SyncMethodSelector selector = new SyncMethodSelector();
		// supplyAsync runs select on the common pool, and the supplier can't throw a checked
		// exception, so InterruptedException is wrapped.
		CompletableFuture<VarSyncMethodType> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return selector.select();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		while (!answer.isDone()) { // an answer before the question is dropped: answer until heard
			selector.onSelect(VarSyncMethodType.REPLACE_LOCAL);
			Thread.sleep(50);
		}
		// get returns at once here, because the loop only ends when the future is done.
		assertEquals(VarSyncMethodType.REPLACE_LOCAL, answer.get());
		long timeout = SyncMethodSelector.timeout;
		SyncMethodSelector.timeout = 200;
		try {
			assertNull(selector.select());
		} finally { // the window's selector shares it
			SyncMethodSelector.timeout = timeout;
		}
	}
}
