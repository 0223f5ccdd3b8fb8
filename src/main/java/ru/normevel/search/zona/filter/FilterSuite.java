package ru.normevel.search.zona.filter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/**
 * The filters of one entity type (genre, country, year, quality, language) and the values switched
 * on in each; values of one filter are alternatives (OR), filters combine with AND.
 */
public class FilterSuite {
	/** Filter name to the Solr field it restricts. */
	private static final Map<String, String> FIELDS = new LinkedHashMap<String, String>();
	static {
		FIELDS.put("genre", "genreId");
		FIELDS.put("country", "country_id");
		FIELDS.put("year", "year");
		FIELDS.put("quality", "quality");
		FIELDS.put("language", "languages");
	}

	private final Map<String, Set<String>> state = new LinkedHashMap<String, Set<String>>();

	public synchronized void setFilterState(String filterName, String filterValue, boolean on) {
		if (!FIELDS.containsKey(filterName)) {
			throw new IllegalArgumentException("unknown filter " + filterName);
		}
		Set<String> values = state.get(filterName);
		if (values == null) {
			state.put(filterName, values = new LinkedHashSet<String>());
		}
		if (on) {
			values.add(filterValue);
		} else {
			values.remove(filterValue);
		}
	}

	/** Filter name to its switched-on values, space-separated; filters with none are left out. */
	public synchronized Map<String, String> getFiltersState() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Set<String>> e : state.entrySet()) {
			if (!e.getValue().isEmpty()) {
				map.put(e.getKey(), StringHelper.concat(e.getValue(), " "));
			}
		}
		return map;
	}

	public synchronized void setFiltersState(Map<String, String> filters) {
		state.clear();
		for (Map.Entry<String, String> e : filters.entrySet()) {
			for (String v : Utils.split(e.getValue(), " ")) {
				setFilterState(e.getKey(), v, true);
			}
		}
	}

	/** The Solr condition of the switched-on values, "(genreId:(2 OR 8))AND(year:(2010))", or "". */
	public synchronized String toQuery() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Set<String>> e : state.entrySet()) {
			if (!e.getValue().isEmpty()) {
				sb.append(sb.length() > 0 ? "AND" : "").append("(").append(FIELDS.get(e.getKey())).append(":(")
						.append(StringHelper.concat(e.getValue(), " OR ")).append("))");
			}
		}
		return sb.toString();
	}

	/** The choices of the genre and country filters (as the search index lists them) and the on-state. */
	public Map<String, Object> getFilterValues() throws IOException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("genre", JSON.parse(SearchSourceRouter.getInstance().getGenres()));
		map.put("country", JSON.parse(SearchSourceRouter.getInstance().getCountries()));
		map.put("state", getFiltersState());
		return map;
	}
}
