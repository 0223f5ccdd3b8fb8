/*
 * Wraps one page of results together with the total count the search reported. The constructor
 * copies the given list into its own ArrayList, so later changes to the caller's list do not show
 * here, while getResults hands out that inner list itself.
 */
package ru.normevel.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** One page of results and the total number the search found. */
public class SearchResults implements Iterable<SearchResult> {
	private final List<SearchResult> results;
	private final int totalFound;

	public SearchResults(List<? extends SearchResult> results, int totalFound) {
		this.results = new ArrayList<SearchResult>(results);
		this.totalFound = totalFound;
	}

	public int size() {
		return results.size();
	}

	public SearchResult get(int i) {
		return results.get(i);
	}

	public List<SearchResult> getResults() {
		return results;
	}

	public int getTotalFound() {
		return totalFound;
	}

	@Override
	public Iterator<SearchResult> iterator() {
		return results.iterator();
	}
}
