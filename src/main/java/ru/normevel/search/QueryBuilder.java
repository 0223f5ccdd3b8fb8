package ru.normevel.search;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameters of a search (QUERY, person_id, adult) that every provider receives. */
public class QueryBuilder {
	private final Map<String, String> params = new HashMap<String, String>();

	public QueryBuilder(boolean allowAdult) {
		params.put("adult", String.valueOf(allowAdult));
	}

	public QueryBuilder query(String query) {
		params.put("QUERY", query);
		return this;
	}

	public QueryBuilder personId(String personId) {
		params.put("person_id", personId);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
