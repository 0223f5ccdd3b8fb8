/*
 * Persists the filter state of every entity type as one JSON object in filters.json, keyed by the
 * type's id, each value being a suite's map of filter name to space-separated values. init must
 * run before getInstance, which returns null until then. saveState reads the whole file, replaces
 * one type's entry, writes it back and notifies the listener. loadState reads the entry back into
 * a suite. Both methods are synchronized on the instance, so one save's read-modify-write cannot
 * interleave with another.
 */
package ru.normevel.search.zona.filter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.zona.type.EntityType;

/** Keeps each entity type's filter state in filters.json of the user folder. */
public class FilterStatePersister {
	public interface ChangeListener {
		void onChanged();
	}

	private static volatile FilterStatePersister instance;
	private final FileStore store;
	private final ChangeListener listener;

	private FilterStatePersister(String dir, ChangeListener listener) {
		this.store = new FileStore(new File(dir, "filters.json"));
		this.listener = listener;
	}

	/**
	 * Each call replaces the instance; instances obtained earlier keep their own store and
	 * listener.
	 */
	public static synchronized void init(String dir, ChangeListener listener) {
		instance = new FilterStatePersister(dir, listener);
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static FilterStatePersister getInstance() {
		return instance;
	}

	public synchronized void saveState(EntityType type, FilterSuite suite) {
		Map<String, Object> all = loadAll();
		all.put(type.getId(), suite.getFiltersState());
		store.save(JSON.toString(all));
		if (listener != null) {
			listener.onChanged();
		}
	}

	/** Puts the saved state of the type into the suite; nothing saved leaves it as it is. */
	public synchronized void loadState(EntityType type, FilterSuite suite) {
		Object saved = loadAll().get(type.getId());
		if (saved instanceof Map) {
			Map<String, String> state = new HashMap<String, String>();
			// Keys and values pass through String.valueOf, so a number saved as JSON still yields
			// its text. setFiltersState then throws on a filter name that FilterSuite does not
			// know.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) saved).entrySet()) {
				state.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			suite.setFiltersState(state);
		}
	}

	private Map<String, Object> loadAll() {
		String data = store.load();
		Object parsed = data == null ? null : JSON.parse(data);
		// A missing file (null data) or a top-level value that is not an object gives an empty
		// map. The copy is mutable, so saveState can put into it.
		return parsed instanceof Map ? new HashMap<String, Object>((Map<String, Object>) parsed) : new HashMap<String, Object>();
	}
}
