package ru.quasatec.sync.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.normevel.core.utils.IValueHolder;

/** The variables that are synced, by id, and the listener told of each sync. */
public class SyncVariableRegister {
	private static final SyncVariableRegister INSTANCE = new SyncVariableRegister();
	private final Map<String, SyncableVariable<?>> variables = new LinkedHashMap<String, SyncableVariable<?>>();
	private volatile ISyncManagerListener listener;

	public static SyncVariableRegister getInstance() {
		return INSTANCE;
	}

	/** Returns the holder to use from now on: it reads and writes local and records the changes. */
	public synchronized <T> IValueHolder<T> registerVariable(String id, IValueHolder<T> local, ISyncVariableHandler<T> handler,
			SyncableVariable.ChangeScopeType scope) {
		SyncableVariable<T> v = new SyncableVariable<T>(id, local, handler, scope);
		variables.put(id, v);
		return v;
	}

	public synchronized SyncableVariable<?> getVariable(String id) {
		return variables.get(id);
	}

	synchronized List<SyncableVariable<?>> getVariables() {
		return new ArrayList<SyncableVariable<?>>(variables.values());
	}

	/** True when the store holds a value other than the local one. */
	boolean differs(Map<String, Object> store) {
		for (SyncableVariable<?> v : getVariables()) {
			Map<?, ?> e = (Map<?, ?>) store.get(v.getId());
			if (e != null && !Objects.equals(e.get("value"), v.getStored())) {
				return true;
			}
		}
		return false;
	}

	public void setSyncManagerListener(ISyncManagerListener listener) {
		this.listener = listener;
	}

	void fireSyncStart(boolean firstTime, boolean notifyUser) {
		ISyncManagerListener l = listener;
		if (l != null) {
			l.onSyncStart(firstTime, notifyUser);
		}
	}

	void fireSyncDone(List<String> changed) {
		ISyncManagerListener l = listener;
		if (l != null) {
			l.onSyncDone(changed);
		}
	}
}
