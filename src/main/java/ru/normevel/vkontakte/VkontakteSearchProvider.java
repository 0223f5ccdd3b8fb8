/*
 * Calls VK API methods over HTTP and turns their answers into search results. Every request goes
 * through call, which appends the URL-encoded access token and parses the JSON answer. It throws
 * on a missing token, an empty answer or an error object. list narrows a response to an array and
 * treats any other shape as empty. loadAudios builds albums from audio.getAlbums, then files each
 * audio.get track under its album by id. The other helpers map array items one-to-one to results.
 * The instance method search wraps the static search and turns an IOException into a
 * ZonaSearchException.
 */
package ru.normevel.vkontakte;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.quasatec.services.VkontakteLoginProvider;

/** The VK API: a user's audios and albums, friends, and search of tracks (the "music" group). */
public class VkontakteSearchProvider extends AbstractSearchProvider {
	private static final VkontakteSearchProvider INSTANCE = new VkontakteSearchProvider();

	public static VkontakteSearchProvider getInstance() {
		return INSTANCE;
	}

	/** QUERY among all tracks, with the signed-in user's session. */
	@Override
	public SearchResults search(Map<String, String> params) throws ZonaSearchException {
		try {
			// Without a signed-in session the token is null, so call throws
			// VkontakteLoginException, which surfaces here as a ZonaSearchException.
			List<SearchResult> found = search(params.get("QUERY"), VkontakteLoginProvider.getAccessToken());
			// audio.search is called once with no paging, so the total is the count returned.
			return new SearchResults(found, found.size());
		} catch (IOException e) {
			throw new ZonaSearchException(e);
		}
	}

	@Override
	public String getSearchType() {
		return "music";
	}

	@Override
	public String getName() {
		return "vkontakte";
	}

	/** The response of method; an error answer throws VkontakteSearchException with its error_msg. */
	static Object call(String method, String params, String token) throws IOException {
		// A missing token fails before any request is sent.
		if (token == null) {
			throw new VkontakteLoginException("remixsid is undefined");
		}
		// params must already be URL-encoded and may be empty. For call("audio.search", "q=abc",
		// t) the URL is apiUrl("audio.search") + "?q=abc&access_token=" + the encoded t.
		String url = VkontakteLoginProvider.apiUrl(method) + "?" + params + "&access_token=" + URLEncoder.encode(token, "UTF-8");
		// A top level that is not a JSON object makes this cast throw ClassCastException.
		Map<?, ?> answer = (Map<?, ?>) JSON.parse(FileDownload.downloadUrl(url, Utils.UTF_8_CHARSET));
		if (answer == null) {
			throw new VkontakteIOException("empty answer of " + method);
		}
		// The error is recognised only when it is an object, and its error_msg becomes the
		// exception message.
		if (answer.get("error") instanceof Map) {
			throw new VkontakteSearchException(Utils.getString((Map<?, ?>) answer.get("error"), "error_msg"));
		}
		// This is null when the answer has no "response" key.
		return answer.get("response");
	}

	private static Object[] list(String method, String params, String token) throws IOException {
		Object o = call(method, params, token);
		// A null, object or scalar response becomes an empty array, so callers' loops simply run
		// zero times.
		return o instanceof Object[] ? (Object[]) o : new Object[0];
	}

	/** The user's albums (audio.getAlbums) with their tracks (audio.get), in the API's order; none without a session. */
	public static VkontakteAudiosInfo loadAudios(String token) throws IOException {
		// Keyed by album_id so tracks can find their album. Insertion order keeps the API's album
		// order.
		Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
		// Unlike the other helpers, a missing session yields empty lists instead of an exception.
		if (token == null) {
			return new VkontakteAudiosInfo(new ArrayList<Album>(), new ArrayList<VkontakteAudioResult>());
		}
		for (Object o : list("audio.getAlbums", "", token)) {
			Map<?, ?> m = (Map<?, ?>) o;
			// A repeated album_id replaces the earlier album but keeps the first one's position.
			albums.put(Utils.getLong(m, "album_id"), new Album(Utils.getLong(m, "album_id"), Utils.getString(m, "title")));
		}
		List<VkontakteAudioResult> audios = new ArrayList<VkontakteAudioResult>();
		for (Object o : list("audio.get", "", token)) {
			VkontakteAudioResult audio = new VkontakteAudioResult((Map<?, ?>) o);
			// A track whose album id matches no loaded album is not filed under any album.
			Album album = albums.get(Utils.getLong((Map<?, ?>) o, "album", null));
			if (album != null) {
				album.getResults().add(audio);
				audio.setAlbum(album);
			}
			// Every track goes into the full list, which addAllAlbum later uses for the all-audios
			// album.
			audios.add(audio);
		}
		// Copied into a new ArrayList so addAllAlbum can insert at index 0.
		return new VkontakteAudiosInfo(new ArrayList<Album>(albums.values()), audios);
	}

	/** The tracks of the user ownerId (audio.get). */
	public static List<SearchResult> getAudios(String ownerId, String token) throws IOException {
		List<SearchResult> audios = new ArrayList<SearchResult>();
		for (Object o : list("audio.get", "owner_id=" + URLEncoder.encode(ownerId, "UTF-8"), token)) {
			audios.add(new VkontakteAudioResult((Map<?, ?>) o));
		}
		return audios;
	}

	/** Tracks found by text (audio.search). */
	public static List<SearchResult> search(String query, String token) throws IOException {
		List<SearchResult> found = new ArrayList<SearchResult>();
		for (Object o : list("audio.search", "q=" + URLEncoder.encode(query, "UTF-8"), token)) {
			found.add(new VkontakteAudioResult((Map<?, ?>) o));
		}
		return found;
	}

	/** The user's friends (friends.get). */
	public static List<VkontaktePeopleResult> getFriends(String token) throws IOException {
		List<VkontaktePeopleResult> friends = new ArrayList<VkontaktePeopleResult>();
		// These fields are the ones VkontaktePeopleResult reads.
		for (Object o : list("friends.get", "fields=first_name,last_name,photo", token)) {
			friends.add(new VkontaktePeopleResult((Map<?, ?>) o));
		}
		return friends;
	}
}
