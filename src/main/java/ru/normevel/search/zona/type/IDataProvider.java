/*
 * Hands out a FilterSuite, the filter state that searches are built from.
 */
package ru.normevel.search.zona.type;

import ru.normevel.search.zona.filter.FilterSuite;

public interface IDataProvider {
	FilterSuite getFilterSuite();
}
