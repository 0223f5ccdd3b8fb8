/*
 * Walks through the music page, from signing in to playing and downloading tracks and signing out
 * again. Along the way it covers pausing, volume, shuffle, next and previous, and a friend's
 * tracks. Each step is checked both in the page and in Java state, such as the login provider, the
 * play listener and the music queue. The session is logged out first, so the run does not depend
 * on earlier tests.
 */
package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.musicqueue.MusicQueueProvider;

import java.io.File;

import javazoom.jl.player.advanced.AdvancedPlayer;

import org.junit.jupiter.api.Test;

import ru.normevel.core.download.FileDownload;
import ru.quasatec.services.VkontakteLoginProvider;

/** The music page against the VK stand-ins: sign-in, albums, friends, playback, download, sign-out (also at vk.com). */
class MusicWindowTest {
	/**
	 * Returns the result instead of asserting, so each caller adds its own message.
	 */
	private static boolean page(String js) {
		return until(() -> Boolean.TRUE.equals(eval("return " + js)), 15000);
	}

	/** Sends what calls VK: the VK stand-in, like VK, takes 3 calls a second from one session. */
	private static void vk(String js) {
		// The pause comes before the call, so it also spaces this call from whatever the test sent
		// just before.
		until(() -> false, 1100);
		eval(js);
	}

	/**
	 * Null until a player exists for that track.
	 */
	private static AdvancedPlayer player(String id) {
		return ZonaBrowser.getInstance().getPlayListener().getPlayersContainer().getById(id);
	}

	@Test
	void signInPlayFriendsDownloadAndSignOut() throws Exception {
		open();
		VkontakteLoginProvider.logout();
		// The first top list of a new window would replace the music page.
		until(() -> Boolean.TRUE.equals(eval("return cur != 'top' || E('topv').textContent.length > 0")), 15000);
		eval("nav('music')");
		assertTrue(page("!!E('mus') && !E('mtr') && !!E('mus').querySelector('p button')"), "without a session the page offers the sign-in");
		eval("send('settings','vkLogin',{page:'music',pageKey:pk('music')})");
		assertTrue(page("!!E('mtr') && /Open Road/.test(E('mtr').textContent) && /Road songs/.test(E('albums').textContent)"));
		assertTrue(VkontakteLoginProvider.isAuthorized());

		PlayListener pl = ZonaBrowser.getInstance().getPlayListener();
		// The id is passed both in the options and as the third argument.
		eval("pl('play',{id:'vk1001_503',download:false},'vk1001_503')");
		assertTrue(until(() -> player("vk1001_503") != null, 15000));
		// pp toggles: this call pauses, and the later call resumes.
		eval("pp()");
		assertTrue(until(() -> player("vk1001_503").isPaused(), 5000));
		eval("E('vol').value=30;vol();pl('shuffle',{value:true})");
		assertTrue(until(() -> pl.getVolume() == 30 && MusicQueueProvider.INSTANCE.getCurrentStrategy().isShuffling(), 5000));
		// Shuffle is turned off again, so the queue keeps its order for next and prev.
		eval("pl('shuffle',{value:false});pp()");
		assertTrue(until(() -> !player("vk1001_503").isPaused(), 5000));
		assertEquals("Evening Tide", eval("return E('ptitle').textContent"));
		eval("pl('next')");
		assertTrue(until(() -> Boolean.TRUE.equals(eval("return trk.id == 'vk1001_504' && E('ptitle').textContent == 'Morning Call'")), 15000));
		eval("pl('prev')");
		assertTrue(until(() -> player("vk1001_503") != null, 15000));
		eval("pl('close')");

		vk("send('search','openMusicPage',{top:'friends',pageKey:pk('music')})");
		assertTrue(page("!!E('friends') && /Ivan Orlov/.test(E('friends').textContent)"));
		vk("[].filter.call(E('friends').children,function(x){return /Ivan/.test(x.textContent)})[0].click()");
		assertTrue(page("!!E('mtr') && /Skyline/.test(E('mtr').textContent)"));
		// The file is deleted first, so the size check below only passes for a new download.
		File song = new File(PlayListener.getDownloadDir("music", false), "Green Valley - River Song.mp3");
		song.delete();
		eval("pl('play',{id:'vk1002_602',download:true},'vk1002_602')");
		// Over 1000 bytes counts as downloaded.
		assertTrue(until(() -> song.length() > 1000, 15000), song.toString());

		eval("nav('settings')");
		assertTrue(page("cur == 'settings' && sets.vkauthorized && sets.vkuser.first_name == 'Anna'"));
		// Kept so the old session can be checked after logout.
		String token = VkontakteLoginProvider.getAccessToken();
		// Wraps the logout handler to count how many times it runs.
		eval("window.vkOut=0; var f=settingsVkLogout; settingsVkLogout=function(){vkOut++; f()}");
		// Clicks the button in the paragraph whose text starts with "VK:".
		eval("[].filter.call(E('page').querySelectorAll('p'),function(x){return /^VK:/.test(x.textContent)})[0].querySelector('button').click()");
		assertTrue(page("sets.vkauthorized === false && !/Anna/.test(E('page').textContent)"));
		assertFalse(VkontakteLoginProvider.isAuthorized());
		// The hidden browser signs out at vk.com too, then tells the page (after the page's own call).
		assertTrue(page("vkOut == 2"));
		// With the old token, the music service answers that the session is invalid.
		assertTrue(FileDownload.downloadUrl("http://api.vk.com/method/users.get?access_token=" + token, java.nio.charset.StandardCharsets.UTF_8).contains("invalid session"));
	}
}
