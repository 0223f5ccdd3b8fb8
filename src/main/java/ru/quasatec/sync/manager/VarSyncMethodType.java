package ru.quasatec.sync.manager;

public enum VarSyncMethodType {
	/** Each variable takes the later change of the two sides. */
	MERGE,
	/** The stored values replace the local ones. */
	REPLACE_LOCAL
}
