/*
 * Builds the browse query for one entity type and runs it through ZonaSearchProvider.search with
 * the entity parser. The query starts with the serial flag, then appends the type's filter clauses
 * and, unless FilterParams has adult content enabled, a clause that excludes adult entries. The
 * URL carries the sort and the top-list field names.
 */
package ru.normevel.search.zona;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.IDataProvider;
import ru.normevel.search.zona.type.SearchParams;

/** The browse list of films or of serials, narrowed by that type's filters. */
public class DataProvider implements IDataProvider {
	private final EntityType type;
	/**
	 * Each provider owns its suite, and DataProviderFactory loads saved filter state into it right
	 * after creating the provider.
	 */
	private final FilterSuite filterSuite = new FilterSuite();

	DataProvider(EntityType type) {
		this.type = type;
	}

	@Override
	public FilterSuite getFilterSuite() {
		return filterSuite;
	}

	public SearchResults searchEntity(SearchParams params) throws Exception {
		// EPISODE gives "(serial:true)" and any other type gives "(serial:false)".
		StringBuilder query = new StringBuilder("(serial:").append(type == EntityType.EPISODE).append(")");
		String filters = filterSuite.toQuery();
		if (!filters.isEmpty()) {
			query.append("AND").append(filters);
		}
		if (!FilterParams.getInstance().isAdultEnabled()) {
			query.append("AND(adult:false)");
		}
		String sort = StringHelper.isEmpty(params.getSort()) ? "popularity desc" : params.getSort();
		// With no sort given, "popularity desc" is used and becomes "popularity%%20desc" in the
		// URL.
		String url = SearchSourceRouter.getInstance().getSearchEntityUrl() + "&sort=" + sort.replace(" ", "%%20")
				+ "&fl=" + Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TOP, ",");
		return ZonaSearchProvider.search(query.toString(), url, params.getStart(), params.getRows(),
				ZonaEntitySearchResultParser.getInstance(), null);
	}
}
