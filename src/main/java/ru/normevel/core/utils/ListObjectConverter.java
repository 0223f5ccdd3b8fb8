package ru.normevel.core.utils;

import java.util.Collection;

/**
 * Splits text by a delimiter (a regex), trims the tokens and adds each non-empty token's converted
 * value; tokens that convert to null are skipped.
 */
public class ListObjectConverter<T> {
	protected final ObjectConverter<String, T> converter;
	protected final String delimiter;

	public ListObjectConverter(ObjectConverter<String, T> converter, String delimiter) {
		this.converter = converter;
		this.delimiter = delimiter;
	}

	public void convert(String source, Collection<T> result) {
		for (String token : Utils.split(source, delimiter)) {
			convertToken(token, result);
		}
	}

	protected void convertToken(String token, Collection<T> result) {
		T value = converter.convert(token);
		if (value != null) {
			result.add(value);
		}
	}
}
