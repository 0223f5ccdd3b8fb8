package ru.quasatec.sync.manager;

/** Turns one kind of variable into its stored (JSON) form and back. */
public interface ISyncVariableHandler<T> {
	Object toStored(T value);

	T fromStored(Object stored);
}
