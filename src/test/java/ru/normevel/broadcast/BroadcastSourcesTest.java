/*
 * Checks broadcast link choice, sport broadcast parsing, TV channels, radio stations and
 * torrentino lookups. The first test uses links built in place. The others read from the SPORT and
 * TV hosts, and the torrentino part goes through the window's browser and SearchListener.
 */
package ru.normevel.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.URLWithParams;
import ru.normevel.core.utils.Utils;
import ru.normevel.radio.RadioSearchResult;
import ru.normevel.torrentino.TorrentinoSearchResult;
import ru.normevel.tv.BaseTVParser;
import ru.normevel.tv.TVSearchResult;

/** Sport, TV, radio and torrentino through their providers, against the stand-ins. */
class BroadcastSourcesTest {
	/**
	 * Base URLs that the sport, TV and radio parsers read from.
	 */
	static final String SPORT = "http://sport.backend.test", TV = "http://tv.backend.test";

	@Test
	void bestLinkPrefersTheEarliestPreferredLanguageThenTheBitrate() throws Exception {
		// Each link has an id, a bitrate and space-separated languages; only c carries both ru and
		// en.
		List<BroadcastLink> links = Arrays.asList(new BroadcastLink("a", 500, "en", null), new BroadcastLink("b", 900, "de", null),
				new BroadcastLink("c", 700, "ru en", null), new BroadcastLink("d", 300, "ru", null));
		BroadcastSearchResult bsr = new BroadcastSearchResult(new BroadcastInfo(Arrays.asList("A", "B"), "7", new Date(), BroadcastState.ONLINE, null,
				(info, proxy) -> links));
		// With ru then en, c and d speak ru and c wins at 700 over 300. With de first, only b
		// matches. With fr then en, a (500) and c (700) speak en, so c wins. The id is "sport@",
		// the info id 7, "@" and the link id.
		assertEquals("sport@7@c", bsr.getBestBroadcastLink(Map.of("lang", Arrays.asList("ru", "en"))).get("id"));
		assertEquals("sport@7@b", bsr.getBestBroadcastLink(Map.of("lang", Arrays.asList("de", "ru"))).get("id"));
		assertEquals("sport@7@c", bsr.getBestBroadcastLink(Map.of("lang", Arrays.asList("fr", "en"))).get("id"), "en links: the higher bitrate");
		assertEquals("sport@7@b", bsr.getBestBroadcastLink(Map.of("lang", Arrays.asList("fr"))).get("id"), "none preferred: highest bitrate");
	}

	@Test
	void sportBroadcastsWithTheirLinks() throws Exception {
		List<BroadcastSearchResult> list = new BroadcastParser(SPORT).parseBroadcasts();
		// Three broadcasts: the first is live, and the third is finished, so its name carries the
		// score.
		assertEquals(3, list.size());
		BroadcastSearchResult live = list.get(0), finished = list.get(2);
		assertEquals("sport@101", live.getId());
		assertEquals("Spartak - Zenit", live.getNameWithOutcome());
		assertEquals("Lokomotiv - Rubin (0:1)", finished.getNameWithOutcome());
		// bitems lists the link entries shown on the broadcast page.
		List<?> items = (List<?>) live.getMapForBroadcastPage().get("bitems");
		assertEquals(6, items.size());
		String key = (String) live.getBestBroadcastLink(Map.of("lang", Arrays.asList("en"))).get("id");
		assertTrue(key.startsWith("sport@101@zona:?xt=urn:m3u8:"), key);
		// The part of the id after "sport@101@" is the key that getBroadcastLink takes back.
		BroadcastLink m3u8 = live.getBroadcastLink(key.substring("sport@101@".length()));
		// extraArgs maps an option name to an array of values.
		assertEquals("3000", m3u8.extraArgs.get("network-caching")[0]);
		// The third item is a webpage link. Its URL-decoded part after the prefix is a page whose
		// HTML holds the rtmp address.
		String page = live.getBroadcastLink(((String) ((Map<?, ?>) items.get(2)).get("url"))).url;
		String html = FileDownload.downloadUrl(java.net.URLDecoder.decode(page.substring("zona:?xt=urn:webpage:".length()), "UTF-8"), Utils.UTF_8_CHARSET);
		assertEquals("rtmp://sport.backend.test/live/sport-101", BaseTVParser.parseRtmpLink(html));
		// The sixth item's URL parameters carry the info hash in xt and the size in bytes in xl.
		Map<String, Object> btih = new URLWithParams(new URL((String) ((Map<?, ?>) items.get(5)).get("url"))).getParams();
		assertEquals("urn:btih:607D21C7C78CC9CD5E678A8BFE6B4B0DF7494BF3", btih.get("xt"));
		assertEquals("9680", btih.get("xl"));
		// Each genre key maps to its names by language under "l".
		Map<?, ?> genres = (Map<?, ?>) ru.normevel.core.utils.JSON.parse(FileDownload.downloadUrl(BroadcastParser.getJsonUrl(SPORT, "genres"), Utils.UTF_8_CHARSET));
		assertEquals("Football", ((Map<?, ?>) ((Map<?, ?>) genres.get("football")).get("l")).get("en"));
	}

	@Test
	void tvChannelsRadioAndTorrentino() throws Exception {
		List<TVSearchResult> channels = BaseTVParser.parseChannels(TV);
		assertEquals("sport@tv1", channels.get(0).getId());
		assertEquals(5, channels.get(0).getProgramList().size());
		assertNotNull(channels.get(1).getBestBroadcastLink(Map.of("lang", Arrays.asList("ru"))));

		RadioSearchResult radio = RadioSearchResult.parseStations(TV).get(0);
		// actualTime becomes the t parameter. TRY_NUMBER 1 moves to file 1.mp3, so a retry fetches
		// a different file from the first try's 0.mp3.
		String first = radio.getPlayerUrl(Map.of("actualTime", "5"));
		assertEquals("http://tv.backend.test/radio/1/0.mp3?t=5", first);
		assertEquals("http://tv.backend.test/radio/1/1.mp3?t=6", radio.getPlayerUrl(Map.of("actualTime", "6", "TRY_NUMBER", "1")));
		// The served mp3 must be longer than 1000 characters.
		assertTrue(FileDownload.downloadUrl(first, Utils.UTF_8_CHARSET).length() > 1000);

		// The browser is the way to the program's search results (a stand-in browser made here would take the plug-ins' player from the window).
		com.galderia.azureus.ui.html.zona.ZonaWindow.open();
		ZonaBrowser.getInstance().playExternalTorrentino("607D21C7C78CC9CD5E678A8BFE6B4B0DF7494BF3", false);
		// playExternalTorrentino leaves the result where SearchListener finds it by its info hash.
		TorrentinoSearchResult t = (TorrentinoSearchResult) SearchListener.getSearchResult("607D21C7C78CC9CD5E678A8BFE6B4B0DF7494BF3");
		assertEquals("Quiet.Harbour.2010.SD.mp4", t.getName());
		assertEquals(9680L, t.getSizeAsLong());
		// "d8:announce" opens a bencoded dictionary, so a torrent file was served.
		assertTrue(FileDownload.downloadUrl(t.getTorrent(), Utils.UTF_8_CHARSET).startsWith("d8:announce"));
		assertNull(TorrentinoSearchResult.getTorrentInfo("0000000000000000000000000000000000000000"));
	}
}
