package ru.normevel.search.zona.filter;

/** One choice of a search filter (a genre, a country...) and its value. */
public interface IFilterItem<V> {
	V getValue();
}
