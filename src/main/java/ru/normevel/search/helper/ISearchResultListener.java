package ru.normevel.search.helper;

import java.util.List;
import java.util.Map;

import ru.normevel.search.SearchResults;

/**
 * Hears one search across providers: settings carry SEARCHTYPE, SEARCHKEY, PAGE_KEY and QUERY of the
 * provider that answers.
 */
public interface ISearchResultListener {
	void starting(String key, List<String> groups);

	void resultsReceived(Map<String, String> settings, SearchResults results);

	void errorOccurred(Map<String, String> settings, Exception ex);

	void finished(String key);
}
