/*
 * Declares where searches and images are fetched from; SearchSourceRouter implements it by
 * forwarding each call to its current source.
 */
package ru.normevel.search.zona.searchsource;

import java.io.IOException;
import java.util.List;

/** Where the search index is reached: Solr URL patterns (String.format) and image URLs. */
public interface ISearchSource {
	/**
	 * A String.format pattern; the router fills it with a query, a start and a row count, as in
	 * ("id:0", 0, 0).
	 */
	String getSearchEntityUrl();

	String getSearchEntityForChanges();

	String getMovieOfTheDayUrl();

	String getMovieNotificationUrl();

	String getSearchTorrentListUrl(String kpId);

	String getSearchTorrentUrl();

	String getSearchTorrentUrl(String id, String hash);

	String getSearchTorrentUrl(List<String> ids);

	String getInfoHost();

	String getGenres() throws IOException;

	String getCountries() throws IOException;

	String makeActorPhotoUrl(long actorId);

	String makePreviewUrl(int fileNo, boolean midPreview);

	String makeBigImgUrl(int fileNo);
}
