/*
 * Runs syncs against a JSON file in the profile folder that maps each variable id to its value and
 * change time. start and shutdown set or clear the shared config; runSync reads it once and calls
 * sync on the caller's thread or on a new one. sync fires the start event, loads the store, picks
 * a method, applies newer or replacing values to the variables, writes every variable back and
 * fires done. Subclasses replace load and save to change where the store lives.
 */
package ru.quasatec.sync.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;

/**
 * Keeps the variables in variables.json of the profile folder ({id: {value, time}}); without an
 * account that file is the only store.
 */
public class SyncManagerFileBased implements ISyncManager {
	static final String FILE_NAME = "variables.json";
	/**
	 * Each caller reads this into a local once, so a shutdown during a sync does not change the
	 * config that sync uses.
	 */
	protected volatile ISyncManagerConfig config;

	public void start(ISyncManagerConfig config) {
		this.config = config;
	}

	public void shutdown() {
		config = null;
	}

	/** The profile file exists. */
	public boolean isInitialized() {
		ISyncManagerConfig c = config;
		return c != null && getFile(c).isFile();
	}

	public void runSync(final boolean firstTime, boolean async, final boolean notifyUser, final ISyncMethodSelector selector) {
		final ISyncManagerConfig c = config;
		if (c == null) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				sync(c, firstTime, notifyUser, selector);
			}
		};
		if (async) {
			new Thread(r, "sync-manager").start();
		} else {
			r.run();
		}
	}

	/**
	 * Synchronized so that syncs run one at a time, since each one reads and rewrites the whole
	 * store.
	 */
	synchronized void sync(ISyncManagerConfig c, boolean firstTime, boolean notifyUser, ISyncMethodSelector selector) {
		SyncVariableRegister register = SyncVariableRegister.getInstance();
		register.fireSyncStart(firstTime, notifyUser);
		List<String> changed = new ArrayList<String>();
		try {
			// A first-time sync ignores what is stored, so every local value is written over it.
			Map<String, Object> store = firstTime ? new LinkedHashMap<String, Object>() : load(c);
			VarSyncMethodType method = VarSyncMethodType.MERGE;
			if (selector != null && register.differs(store)) {
				method = selector.select();
			}
			// A null choice from the selector skips applying and saving, but the done event still
			// fires with an empty list.
			if (method != null) {
				Map<String, Object> out = new LinkedHashMap<String, Object>(store);
				for (SyncableVariable<?> v : register.getVariables()) {
					Map<?, ?> e = (Map<?, ?>) store.get(v.getId());
					long time = e == null ? 0 : Utils.getLong(e, "time", 0L);
					// Under MERGE a stored entry wins only if it is newer: local time 100 and
					// stored time 200 apply the stored value. REPLACE_LOCAL applies any stored
					// entry.
					if (e != null && (method == VarSyncMethodType.REPLACE_LOCAL || time > v.getTime()) && v.apply(e.get("value"), time)) {
						changed.add(v.getId());
					}
					// Stored ids that no variable has registered are kept, because out starts as a
					// copy of the store.
					out.put(v.getId(), v.toEntry());
				}
				save(c, out);
			}
		} catch (Exception e) {
			// Any failure, including an interrupted selector, is logged, and the done event still
			// fires.
			e.printStackTrace();
		}
		register.fireSyncDone(changed);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> load(ISyncManagerConfig c) throws IOException {
		File f = getFile(c);
		Object o = f.isFile() ? JSON.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
		return o instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) o) : new LinkedHashMap<String, Object>();
	}

	protected void save(ISyncManagerConfig c, Map<String, Object> store) throws IOException {
		File f = getFile(c);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), JSON.toString(store).getBytes(StandardCharsets.UTF_8));
	}

	static File getFile(ISyncManagerConfig c) {
		return new File(c.getBaseDir(), FILE_NAME);
	}
}
