package ru.normevel.search.zona.type;

/** A page of a browse list: first row, row count and the Solr sort ("popularity desc"). */
public class SearchParams {
	private final int start;
	private final int rows;
	private final String sort;

	public SearchParams(int start, int rows, String sort) {
		this.start = start;
		this.rows = rows;
		this.sort = sort;
	}

	public int getStart() {
		return start;
	}

	public int getRows() {
		return rows;
	}

	public String getSort() {
		return sort;
	}
}
