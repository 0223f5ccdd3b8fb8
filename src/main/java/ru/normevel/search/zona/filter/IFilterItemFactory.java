/*
 * Creates the choices of a filter and tells whether a given choice is among them.
 */
package ru.normevel.search.zona.filter;

import java.util.List;

public interface IFilterItemFactory<V> {
	List<IFilterItem<V>> create();

	boolean contains(IFilterItem<V> criteria);
}
