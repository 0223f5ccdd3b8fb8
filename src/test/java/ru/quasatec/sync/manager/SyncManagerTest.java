/*
 * Exercises syncing of variables registered in the shared SyncVariableRegister, first against a
 * variables.json file in a temporary folder, then through the sync server. Each test registers a
 * variable under a random id, starts a manager with a config naming the folder and user, and calls
 * runSync. The tests expect the change with the later stored time to win. A selector passed as the
 * last argument can instead make the stored value replace the local one.
 */
package ru.quasatec.sync.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.ValueHolder;
import ru.quasatec.sync.manager.support.LocaleSyncVariableHandler;
import ru.quasatec.sync.manager.support.MapSyncVariableHandler;

class SyncManagerTest {
	/**
	 * The file-based tests pass a null user; the sync host and guid are fixed test values.
	 */
	static ISyncManagerConfig config(File dir, String user) {
		return new ISyncManagerConfig() {
			public String getUsername() {
				return user;
			}

			public File getBaseDir() {
				return dir;
			}

			public String getSyncHost() {
				return "http://sync.backend.test";
			}

			public String getGuid() {
				return "test-guid";
			}
		};
	}

	/**
	 * Overwrites the whole variables.json with a single entry for id, so any other stored variable
	 * is dropped; time is the change time in milliseconds that the sync compares.
	 */
	static void store(Path dir, String id, Object value, long time) throws Exception {
		Files.writeString(dir.resolve("variables.json"), JSON.toString(Map.of(id, Map.of("value", value, "time", time))));
	}

	@Test
	void profileFileKeepsValuesAndTheLaterChangeWins(@TempDir Path dir) throws Exception {
		// A random id keeps this variable apart from those that other tests or runs registered in
		// the singleton register.
		String id = "locale-" + UUID.randomUUID();
		ValueHolder<Locale> local = new ValueHolder<Locale>(new Locale("en"));
		IValueHolder<Locale> held = SyncVariableRegister.getInstance().registerVariable(id, local, new LocaleSyncVariableHandler(),
				SyncableVariable.ChangeScopeType.CHANGES_UI);
		List<String> done = new ArrayList<String>();
		SyncVariableRegister.getInstance().setSyncManagerListener(new ISyncManagerListener() {
			public void onSyncDone(List<String> ids) {
				done.addAll(ids);
			}

			public void onSyncStart(boolean first, boolean notify) {
			}
		});
		SyncManagerFileBased files = new SyncManagerFileBased();
		files.start(config(dir.toFile(), null));
		// start() alone does not initialize; the first runSync does, and it writes the local value
		// to the file.
		assertFalse(files.isInitialized());
		files.runSync(true, false, false, null);
		assertTrue(files.isInitialized());
		assertTrue(Files.readString(dir.resolve("variables.json")).contains("\"en\""));

		// A time a minute ahead makes the stored value the later change, so the sync should take
		// it and report the id to the listener.
		store(dir, id, "ru_RU", System.currentTimeMillis() + 60000);
		files.runSync(false, false, false, null);
		assertEquals(new Locale("ru", "RU"), held.getValue());
		assertTrue(done.contains(id));

		// Time 1 is older than the local change, so the local ru_RU should stay and be written
		// back over the stored de.
		store(dir, id, "de", 1);
		files.runSync(false, false, false, null);
		assertEquals(new Locale("ru", "RU"), held.getValue(), "an older stored value loses to the local one");
		assertTrue(Files.readString(dir.resolve("variables.json")).contains("ru_RU"));
	}

	@Test
	void selectorChoosesToReplaceOrToLeaveBoth(@TempDir Path dir) throws Exception {
		String id = "langs-" + UUID.randomUUID();
		Map<String, Object> langs = new HashMap<String, Object>(Map.of("voice-1", "en"));
		IValueHolder<Map<String, Object>> held = SyncVariableRegister.getInstance().registerVariable(id, new ValueHolder<Map<String, Object>>(langs),
				new MapSyncVariableHandler(MapSyncVariableHandler.MapSyncType.ATOM), SyncableVariable.ChangeScopeType.CHANGES_UI);
		SyncManagerFileBased files = new SyncManagerFileBased();
		files.start(config(dir.toFile(), null));
		// The stored map is older than the local one, so only the selector's answer can make it
		// win.
		store(dir, id, Map.of("voice-1", "ru"), 1);
		files.runSync(false, false, false, () -> null);
		assertEquals("en", held.getValue().get("voice-1"), "no choice: nothing changes");
		files.runSync(false, false, false, () -> VarSyncMethodType.REPLACE_LOCAL);
		assertEquals("ru", held.getValue().get("voice-1"), "the stored map replaces the newer local one");
	}

	@Test
	void accountValuesGoThroughTheSyncServer(@TempDir Path a, @TempDir Path b) throws Exception {
		String user = "sync" + UUID.randomUUID().toString().substring(0, 8);
		String id = "account-" + UUID.randomUUID();
		// Registers a fresh account on the sync host, so the server starts with no values for it.
		ru.normevel.core.download.FileDownload.downloadUrl("http://sync.backend.test/user/registration?username=" + user + "&password=p",
				ru.normevel.core.utils.Utils.UTF_8_CHARSET);
		ValueHolder<Locale> local = new ValueHolder<Locale>(new Locale("fr"));
		IValueHolder<Locale> held = SyncVariableRegister.getInstance().registerVariable(id, local, new LocaleSyncVariableHandler(),
				SyncableVariable.ChangeScopeType.CHANGES_UI);
		SyncManager server = SyncManager.getInstance();
		server.start(config(a.toFile(), user));
		server.runSync(true, false, false, null);

		// The second start points at the empty folder b with the same user, so a fr found there
		// can only have come from the server. The local value is set to es beforehand, and
		// REPLACE_LOCAL makes the server's value replace it.
		local.setValue(new Locale("es"));
		server.start(config(b.toFile(), user));
		server.runSync(false, false, false, () -> VarSyncMethodType.REPLACE_LOCAL);
		assertEquals(new Locale("fr"), held.getValue(), "the account's value comes back from the server");
		assertTrue(Files.readString(b.resolve("variables.json")).contains("fr"));
	}
}
