/*
 * A provider that always returns the value it was built with; toString gives "null" for null.
 */
package ru.normevel.core.utils;

public class ConstValueProvider<T> implements IValueProvider<T> {
	private final T value;

	public ConstValueProvider(T value) {
		this.value = value;
	}

	public static ConstValueProvider<String> str(String value) {
		return new ConstValueProvider<String>(value);
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
