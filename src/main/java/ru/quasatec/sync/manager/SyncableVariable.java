package ru.quasatec.sync.manager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ru.normevel.core.utils.IValueHolder;

/**
 * A registered variable: reads and writes go to the local holder; a write is stamped with its time
 * and pushed through the current sync manager.
 */
public class SyncableVariable<T> implements IValueHolder<T> {
	public enum ChangeScopeType {
		/** The page shows the value, so it is refreshed after a sync changes it. */
		CHANGES_UI
	}

	private final String id;
	private final IValueHolder<T> local;
	private final ISyncVariableHandler<T> handler;
	private final ChangeScopeType changeScope;
	private volatile long time;

	SyncableVariable(String id, IValueHolder<T> local, ISyncVariableHandler<T> handler, ChangeScopeType changeScope) {
		this.id = id;
		this.local = local;
		this.handler = handler;
		this.changeScope = changeScope;
	}

	public T getValue() {
		return local.getValue();
	}

	public void setValue(T value) {
		local.setValue(value);
		time = System.currentTimeMillis();
		ISyncManager manager = SyncManagerProvider.getInstance().getCurrentSyncManager();
		if (manager != null) {
			manager.runSync(false, true, false, null);
		}
	}

	public ChangeScopeType getChangeScope() {
		return changeScope;
	}

	String getId() {
		return id;
	}

	long getTime() {
		return time;
	}

	Object getStored() {
		return handler.toStored(local.getValue());
	}

	/** {value, time} as kept in a store. */
	Map<String, Object> toEntry() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("value", getStored());
		m.put("time", time);
		return m;
	}

	/** Takes a stored value; true when the local value changed. */
	boolean apply(Object stored, long time) {
		this.time = time;
		if (Objects.equals(stored, getStored())) {
			return false;
		}
		local.setValue(handler.fromStored(stored));
		return true;
	}
}
