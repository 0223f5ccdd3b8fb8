/*
 * Keeps one process-wide factory that lazily creates and caches at most one DataProvider each for
 * MOVIE and EPISODE. It asks for any other type throw. getInstance falls back to the system temp
 * folder when init has not run. A new provider's filters are loaded through FilterStatePersister
 * only if that persister is already initialized, and this happens once, at creation.
 */
package ru.normevel.search.zona;

import java.util.EnumMap;
import java.util.Map;

import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.type.EntityType;

/** One DataProvider per film/serial type, with the filter state saved in the user folder. */
public class DataProviderFactory {
	private static volatile DataProviderFactory instance;
	private final String userDir;
	private final Map<EntityType, DataProvider> providers = new EnumMap<EntityType, DataProvider>(EntityType.class);

	private DataProviderFactory(String userDir) {
		this.userDir = userDir;
	}

	/**
	 * Calling init again replaces the instance, and with it every provider cached so far and their
	 * filter state.
	 */
	public static synchronized void init(String userDir) {
		instance = new DataProviderFactory(userDir);
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static DataProviderFactory getInstance() {
		if (instance == null) {
			init(System.getProperty("java.io.tmpdir"));
		}
		return instance;
	}

	public String getUserDir() {
		return userDir;
	}

	/** Films and serials only; other types have no browse list here. */
	public synchronized DataProvider getDataProvider(EntityType type) {
		if (type != EntityType.MOVIE && type != EntityType.EPISODE) {
			throw new IllegalArgumentException("no data provider for " + type);
		}
		DataProvider p = providers.get(type);
		if (p == null) {
			providers.put(type, p = new DataProvider(type));
			// Without an initialized persister, the provider keeps its newly built FilterSuite,
			// and later calls return that same provider.
			if (FilterStatePersister.isInitialized()) {
				FilterStatePersister.getInstance().loadState(type, p.getFilterSuite());
			}
		}
		return p;
	}
}
