package com.galderia.azureus.ui.html.zona;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;

/**
 * Playback state of each item (position "time", "episode", audio track and subtitle choice),
 * keyed by entity or result id and kept in the user folder, so playback resumes where it stopped.
 * The maps are changed in place by the player; fixCurrentTime writes them.
 */
public class CurrentTimeSync {
	static final String FILE = "currenttime.json";
	/** Unforced writes are at most this far apart. */
	static final long PERIOD = 60000;

	private static CurrentTimeSync instance;

	private final FileStore store = new FileStore(FileUtil.getUserFile(FILE));
	private final Map<String, Map> local = new LinkedHashMap<String, Map>();
	private long lastSaved;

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

	/** Writes the state; without force only if the last write is PERIOD old. */
	public synchronized void fixCurrentTime(boolean force) {
		long now = System.currentTimeMillis();
		if (force || now - lastSaved >= PERIOD) {
			store.save(JSON.toString(local));
			lastSaved = now;
		}
	}
}
