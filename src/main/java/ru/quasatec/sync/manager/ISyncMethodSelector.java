package ru.quasatec.sync.manager;

/** Chooses how local values and different stored values are joined. */
public interface ISyncMethodSelector {
	/** null: no choice made, the sync is dropped. */
	VarSyncMethodType select() throws InterruptedException;
}
