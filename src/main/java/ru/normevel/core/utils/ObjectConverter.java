/*
 * Turns one value into another; ListObjectConverter drops tokens that convert to null.
 */
package ru.normevel.core.utils;

public interface ObjectConverter<S, R> {
	R convert(S source);
}
