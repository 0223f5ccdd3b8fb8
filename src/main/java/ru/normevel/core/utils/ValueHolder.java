package ru.normevel.core.utils;

/**
 * A mutable box, shared between threads and anonymous classes (volatile).
 */
public class ValueHolder<T> implements IValueHolder<T> {
	private volatile T value;

	public ValueHolder() {
	}

	public ValueHolder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
