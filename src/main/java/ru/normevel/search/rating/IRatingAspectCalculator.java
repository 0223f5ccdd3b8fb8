package ru.normevel.search.rating;

import java.util.Map;

/** Scores one aspect of a candidate in a context; scores of all aspects are added up. */
public interface IRatingAspectCalculator<T> {
	double calculate(T item, Map<String, ?> context);
}
