package ru.quasatec.sync.manager.support;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.quasatec.sync.manager.ISyncVariableHandler;

/** A map variable, stored as a JSON object. */
public class MapSyncVariableHandler implements ISyncVariableHandler<Map<String, Object>> {
	public enum MapSyncType {
		/** The map is one value: a sync takes or gives it whole. */
		ATOM
	}

	private final MapSyncType type;

	public MapSyncVariableHandler(MapSyncType type) {
		this.type = type;
	}

	public Object toStored(Map<String, Object> value) {
		return value == null ? null : new LinkedHashMap<String, Object>(value);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> fromStored(Object stored) {
		return stored instanceof Map ? new HashMap<String, Object>((Map<String, Object>) stored) : null;
	}

	@Override
	public String toString() {
		return "MapSyncVariableHandler " + type;
	}
}
