package com.galderia.azureus.ui.html.zona;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.JSON;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.support.MapSyncVariableHandler;

/**
 * Playback state of each item (position "time", "episode", audio track and subtitle choice),
 * keyed by entity or result id and kept in the user folder, so playback resumes where it stopped.
 * The maps are changed in place by the player; fixCurrentTime writes them and hands them to the
 * sync (variable "current-time"), whose incoming state replaces them.
 */
public class CurrentTimeSync {
	static final String FILE = "currenttime.json";
	static final String SYNC_ID = "current-time";
	/** Unforced writes are at most this far apart. */
	static final long PERIOD = 60000;

	private static CurrentTimeSync instance;

	private final FileStore store = new FileStore(FileUtil.getUserFile(FILE));
	private final Map<String, Map> local = new LinkedHashMap<String, Map>();
	private long lastSaved;
	private final IValueHolder<Map<String, Object>> synced;

	@SuppressWarnings("unchecked")
	private CurrentTimeSync() {
		Object o = JSON.parse(store.load());
		if (o instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				if (e.getValue() instanceof Map) {
					local.put(e.getKey(), new LinkedHashMap((Map) e.getValue()));
				}
			}
		}
		synced = SyncVariableRegister.getInstance().registerVariable(SYNC_ID, new IValueHolder<Map<String, Object>>() {
			public Map<String, Object> getValue() {
				synchronized (CurrentTimeSync.this) {
					return new LinkedHashMap<String, Object>(local);
				}
			}

			public void setValue(Map<String, Object> value) {
				synchronized (CurrentTimeSync.this) {
					// Our own state comes back as it is; a synced one replaces it.
					if (value != null && !value.equals(local)) {
						local.clear();
						for (Map.Entry<String, Object> e : value.entrySet()) {
							if (e.getValue() instanceof Map) {
								local.put(e.getKey(), new LinkedHashMap((Map) e.getValue()));
							}
						}
					}
					store.save(JSON.toString(local));
				}
			}
		}, new MapSyncVariableHandler(MapSyncVariableHandler.MapSyncType.ATOM), SyncableVariable.ChangeScopeType.CHANGES_UI);
	}

	/** Reads the stored state; called once the user folder is known. */
	public static synchronized void init() {
		instance = new CurrentTimeSync();
	}

	public static synchronized CurrentTimeSync getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	public synchronized Map getLocal(String id) {
		return local.get(id);
	}

	public synchronized void putLocal(String id, Map map) {
		local.put(id, map);
	}

	/** Writes and syncs the state; without force only if the last write is PERIOD old. */
	public void fixCurrentTime(boolean force) {
		Map<String, Object> state;
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (!force && now - lastSaved < PERIOD) {
				return;
			}
			lastSaved = now;
			state = new LinkedHashMap<String, Object>(local);
		}
		synced.setValue(state);
	}
}
