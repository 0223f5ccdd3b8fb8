/*
 * Drives the VK integration over HTTP. It covers signing in through the OAuth redirect, loading
 * the user's audios grouped into albums, resolving player addresses and listing friends. It also
 * covers downloading a track whose address has expired, and searching under an unknown token, a
 * rate limit and an expired session. Sign-in state lives in VkontakteLoginProvider and is shared
 * between tests, so each test signs in itself before relying on it.
 */
package ru.normevel.vkontakte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.URLWithParams;
import ru.normevel.search.SearchResult;
import ru.quasatec.download.DownloadFileManager;
import ru.quasatec.services.VkontakteLoginProvider;

/** Sign-in, audios, albums, friends and search against the VK stand-ins. */
class VkontakteSearchProviderTest {
	/** Signs in at the sign-in stand-in as its redirect tells the browser. */
	static void signIn() throws Exception {
		// Redirects are not followed, so the token can be read from the fragment of the Location
		// header.
		HttpURLConnection c = (HttpURLConnection) new URL("http://oauth.vk.com/authorize?client_id=1&response_type=token&redirect_uri=backend.test/vk.html")
				.openConnection();
		c.setInstanceFollowRedirects(false);
		URL redirect = new URL(c.getHeaderField("Location"));
		assertEquals("backend.test", redirect.getHost());
		// The fragment holds the token parameters, which are parsed and handed to the login
		// provider the way the browser page would.
		VkontakteLoginProvider.login(URLWithParams.parseParams(redirect.getRef()));
		// Pauses just over a second so later calls do not share a second with the sign-in's
		// requests; requests are limited per second, as the rate-limit test shows.
		Thread.sleep(1100);
	}

	@Test
	void signInThenTheUsersAudiosByAlbum() throws Exception {
		signIn();
		assertTrue(VkontakteLoginProvider.isAuthorized());
		String token = VkontakteLoginProvider.getAccessToken();

		VkontakteAudiosInfo info = VkontakteSearchProvider.loadAudios(token);
		List<SearchResult> all = info.addAllAlbum();
		// A second call must not grow the first call's list or add an album; the size checks below
		// run after it.
		info.addAllAlbum();
		assertEquals(4, all.size());
		List<Album> albums = info.getAlbums();
		assertEquals(3, albums.size());
		// The first album has a null id, and the named albums follow it.
		assertNull(albums.get(0).getAlbumId());
		assertEquals("Road songs", albums.get(1).getAlbumName());
		VkontakteAudioResult track = (VkontakteAudioResult) albums.get(1).getResults().get(0);
		assertEquals("Northern Lights - Open Road", track.getFullName());
		// Each track links back to the same album object it was grouped into.
		assertEquals(albums.get(1), track.getAlbum());
		assertTrue(JSON.toString(albums).contains("\"title\":\"Evening\""));
		Thread.sleep(1100);
		// Asks for a fresh player address, which returns true here; the address it sets then
		// serves more than a kilobyte.
		assertTrue(track.getNewPlayerUrl(null));
		assertTrue(new URL(track.getPlayerUrl(null)).openConnection().getContentLength() > 1000);
		assertEquals("Ivan Orlov", VkontakteSearchProvider.getFriends(token).get(0).getName());
	}

	@Test
	void downloadOfAnExpiredTrackAsksForANewAddress() throws Exception {
		signIn();
		// The address carries expires=1, so the download has to fetch a new address.
		VkontakteAudioResult track = new VkontakteAudioResult(Map.of("aid", 502, "owner_id", 1001, "artist", "Northern Lights", "title", "Long Way Home",
				"url", "http://api.vk.com/audio/track2.mp3?expires=1&sig=0"));
		track.setAlbum(new Album(11L, "Road songs"));
		DownloadFileManager dfm = new DownloadFileManager(track);
		// Right after construction the manager reports no error and a length over a kilobyte, so
		// the address was renewed along the way.
		assertNull(dfm.getLastException());
		assertTrue(dfm.getFileFullLength() > 1000);
		assertFalse(track.getPlayerUrl(null).contains("expires=1&"), "the expired address was replaced");
		// The saved file is named artist - title with an mp3 extension, inside a folder named
		// after the album.
		assertEquals("Northern Lights - Long Way Home.mp3", track.getDoneFile().getName());
		assertTrue(track.getDoneFile().getParentFile().getName().startsWith("Road"), track.getDoneFile().toString());
	}

	@Test
	void searchRateLimitAndEndedSession() throws Exception {
		// A token the server does not know must make search fail with the authorization message.
		VkontakteLoginProvider.login(Map.of("access_token", "unknown", "expires_in", "0", "user_id", "1"));
		VkontakteSearchException e = assertThrows(VkontakteSearchException.class, () -> VkontakteSearchProvider.search("paper", "unknown"));
		assertTrue(e.getMessage().startsWith("User authorization failed"), e.getMessage());

		// Signs in as user 1002 directly and takes the token from the redirect fragment.
		HttpURLConnection c = (HttpURLConnection) new URL("http://oauth.vk.com/authorize?uid=1002&response_type=token&redirect_uri=backend.test/vk.html")
				.openConnection();
		c.setInstanceFollowRedirects(false);
		String token = URLWithParams.parseParams(new URL(c.getHeaderField("Location")).getRef()).get("access_token");
		VkontakteLoginProvider.login(Map.of("access_token", token, "expires_in", "60", "user_id", "1002"));
		Thread.sleep(1100);
		// The provider's map-based search uses the token of the signed-in session.
		assertEquals(2, VkontakteSearchProvider.getInstance().search(Map.of("QUERY", "paper planes")).size());
		e = assertThrows(VkontakteSearchException.class, () -> {
			// Ten searches in quick succession exceed the per-second limit, and one of them
			// throws.
			for (int i = 0; i < 10; i++) {
				VkontakteSearchProvider.search("river", token);
			}
		});
		assertEquals("Too many requests per second", e.getMessage());

		// A negative expires_in makes the session already expired, so it is not authorized and
		// gives no token.
		VkontakteLoginProvider.login(Map.of("access_token", token, "expires_in", "-1", "user_id", "1002"));
		assertFalse(VkontakteLoginProvider.isAuthorized(), "an expired session does not count");
		assertNull(VkontakteLoginProvider.getAccessToken());
		// Logs out so later tests start without this session.
		VkontakteLoginProvider.logout();
	}
}
