/*
 * Handles the browser's "player" messages by switching on the operation id. Window commands go
 * straight to the video player. Ids starting with "sport@" go to the broadcast handling, and any
 * other id is resolved to a search result and routed to the torrent, direct-URL, radio, audio or
 * video play path. For series, episodes come from seriesPlaylist, which a background thread fills
 * from the entity's series chain and which callers join before reading. Non-torrent video either
 * plays a finished copy from the "video/done/<id>" folder or streams through the media server
 * plugin after getExtension probes the Content-Type. Audio runs on AdvancedPlayer instances kept
 * in playersContainer and started through playRunnableQueue, while volume and mute live in
 * configuration parameters.
 */
package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreRunningListener;
import com.galderia.azureus.core.cnetwork.ContentNetworkManagerFactory;
import com.galderia.azureus.core.content.AzureusContentFile;
import com.galderia.azureus.core.download.DiskManagerFileInfoStreamDirect;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.UIFunctionsManager;
import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.selectedcontent.DownloadUrlInfo;
import com.galderia.azureus.ui.selectedcontent.DownloadUrlInfoContentNetwork;
import com.galderia.azureus.ui.swt.UIFunctionsSWT;
import com.galderia.azureus.ui.swt.browser.listener.ITimeoutChanger;
import com.galderia.azureus.ui.swt.browser.listener.MyDownloadsListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.musicqueue.IQueueStrategy;
import com.galderia.azureus.ui.swt.browser.musicqueue.MusicQueueProvider;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;
import com.galderia.azureus.ui.swt.utils.TorrentUIUtilsV3;
import com.galderia.azureus.ui.swt.views.skin.TorrentListViewsUtils;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.advanced.AdvancedPlayer;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MainShell;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.broadcast.BroadcastChannelSearchResult;
import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.html.Html2Text;
import ru.normevel.core.html.HtmlUtils;
import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.QueueHandler;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.URLWithParams;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.radio.RadioSearchResult;
import ru.normevel.search.ITorrentsSearchResult;
import ru.normevel.search.IVideoSearchResult;
import ru.normevel.search.SearchResult;
import ru.normevel.search.UrlSearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.EpisodeUtils;
import ru.normevel.search.zona.SportTorrentSearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.torrentino.TorrentinoTopSearchResult;
import ru.normevel.torrents.TorrentsSearchResult;
import ru.normevel.tv.BaseTVParser;
import ru.normevel.vkontakte.VkontakteAudioResult;
import ru.normevel.vkontakte.VkontakteIOException;
import ru.normevel.vkontakte.VkontakteLoginException;
import ru.normevel.vkontakte.VkontaktePeopleResult;
import ru.normevel.vkontakte.VkontakteVideoResult;
import ru.quasatec.download.DownloadFileManager;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.FileDownload;
import ru.quasatec.download.IDownload;
import ru.quasatec.download.TorrentDownloadManager;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.search.quality.AudioQualityConverter;
import ru.quasatec.search.quality.VideoQualityConverter;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.ActualTime;

/**
 * Registered under DEFAULT_LISTENER_ID and bound to one ZonaBrowser, whose video player and
 * search-result cache every handler uses. The series fields below are instance state shared
 * between message calls and the loader threads they start.
 */
public class PlayListener
	extends AbstractBrowserMessageListener
{

  private static final Logger	logger = LoggerFactory.getLogger(PlayListener.class);

	/**
	 * Prefix of player URLs that point at a torrent. handleVideo parses them as
	 * "torrent:<a>:<b>:<hash>@<url>": the part before '@' is split on ':', parts 1 and 2 form the
	 * file index "a:b", part 3 is the hash, and the rest after '@' is the URL handed to
	 * handleTorrent.
	 */
	private static final String TORRENT = "torrent:";

	/**
	 * Passed to every StreamManager.stream call in handleVideo. All four callbacks are empty, so
	 * stream activity, progress, readiness and failure reports are dropped here.
	 */
	private static final StreamManagerDownloadListener STREAM_MANAGER_DOWNLOAD_LISTENER = new StreamManagerDownloadListener() {

		@Override
		public void updateActivity(String str) {
		}

		@Override
		public void updateStats(int completed_secs, int total_secs, long speed_bps,
				int eta_secs) {
		}

		@Override
		public void ready() {
		}

		@Override
		public void failed(Throwable cause) {
		}
	};
	
	/**
	 * Grows the per-try timeout by one second after each failed Content-Type probe. With
	 * getExtension(url, 10, 10000, CHANGER), tries one to ten use 10000, 11000, … 19000 ms.
	 */
	private static final ITimeoutChanger CHANGER = new ITimeoutChanger() {
		
		@Override
		public int change(int lastTimeout) {
			return lastTimeout + 1000;
		}
	};

	public static final String DEFAULT_LISTENER_ID = "player";
	/**
	 * Start time of the most recent getExtension call. A newer call overwrites it, which makes the
	 * loop of an older, still-running call stop at its next check.
	 */
	private static long lastGetExtension;
	
	/**
	 * Content files currently registered with the media server plugin. It is guarded by its own
	 * monitor while old entries are removed from the plugin and the new one is added.
	 */
	private List<AzureusContentFile> addedContent = new ArrayList<AzureusContentFile>();
	
	/**
	 * Holds the running audio players. handleAudio looks a player up here by search-result id, and
	 * video starts call stopAndRemoveAllPlayers on it.
	 */
	private PlayingPlayerContainer playersContainer = new PlayingPlayerContainer();
	
	/**
	 * Queue that starts audio players through PlayRunnable. Video starts call cancelAll on it so a
	 * pending audio start does not run over a video.
	 */
	private StartingPlayerQueue playRunnableQueue = new StartingPlayerQueue();

  private ZonaBrowser browser;
  
  /**
   * Set to true when an audio seek starts and back to false only once stopChangePosition finds a
   * player to seek.
   */
  private boolean positionChanging = false;
  /**
   * Entity id whose series chain was last requested in handleSearchResult. It is written before
   * the loader thread finishes, so a matching id does not mean seriesPlaylist is filled yet.
   */
  private String seriesId = null;
  /**
   * Episode number mapped to the torrent that carries it. The loader thread replaces it with the
   * map from getSeriesChain, and handleVideo adds the played torrent's own episodes. Its iteration
   * order decides what getNextEpisode and the "first episode" choices return.
   */
  private Map<String, ZonaTorrentSearchResult> seriesPlaylist = null;
  /**
   * Last started series loader thread. Readers join it before using seriesPlaylist so they do not
   * see a half-finished or stale chain.
   */
  private Thread seriesThread = null;

  /**
   * Walks seriesPlaylist in iteration order to find curEpisodeNum and takes the key after it.
   * Example: keys [A, B, C] with cur B give C. If cur is last, nextEpisode was reset to null on
   * the match and stays null. With onlyCur the walk stops at the match, so nextEpisode still holds
   * the key seen just before it (null when the match is first). It returns null when there is no
   * playlist, cur is not found or the key does not parse. Otherwise it returns "torrent", "season"
   * and "episode" and adds the torrent to SearchListener so later id lookups find it.
   */
  public Map<String, String> getNextEpisode(String curEpisodeNum, boolean onlyCur) {
    if (seriesPlaylist == null)
      return null;

    Map<String, String> result = new HashMap<String, String>();
    boolean current = false;
    String nextEpisode = null;

    for (Map.Entry<String, ZonaTorrentSearchResult> e : seriesPlaylist.entrySet()) {
      if (current) {
        nextEpisode = e.getKey();
        break;
      }
      if (e.getKey().equals(curEpisodeNum)) {
        current = true;
        if (onlyCur)
          break;
        nextEpisode = null;
      } else {
        nextEpisode = e.getKey();
      }
    }
    logger.debug("getNextEpisode: found=" + current + " episode=" + nextEpisode);
    // parseEpisodeNum splits an episode key into season (first value) and episode (second value),
    // the pair the result map and later handleSearchResult calls use.
    PairValue episodeNum = EpisodeInfo.parseEpisodeNum(nextEpisode);
    if (current && episodeNum != null) {
      ZonaTorrentSearchResult torrent = seriesPlaylist.get(nextEpisode);
      SearchListener.addSearchResult(torrent);
      result.put("torrent", torrent.getId());
      result.put("season", String.valueOf(episodeNum.getFirstValue()));
      result.put("episode", String.valueOf(episodeNum.getSecondValue()));
    } else {
      return null;
    }
    logger.debug("getNextEpisode: result=" + result);
    return result;
  }

  /**
   * Linear scan over the playlist's torrents by id. One torrent can back several episode keys, so
   * the first entry with that id is returned.
   */
  public SearchResult getSeriesSearchResult(String id) {
    if (seriesPlaylist == null || seriesPlaylist.isEmpty())
      return null;
    for (ZonaTorrentSearchResult torrent : seriesPlaylist.values()) {
      if (torrent.getId().equals(id))
        return torrent;
    }
    return null;
  }

  public int getVolume() {
    // Falls back to 50 when the parameter was never set. The same stored value is sent with every
    // setTrack call and applied to the video player.
    return COConfigurationManager.getIntParameter("Global player volume", 50);
  }

  public void setVolume(int value) {
    COConfigurationManager.setParameter("Global player volume", value);
  }

  public boolean getMute() {
    return COConfigurationManager.getBooleanParameter("Player mute setting");
  }
  public void setMute(boolean newValue) {
    COConfigurationManager.setParameter("Player mute setting", newValue);
  }

	public boolean isPositionChanging() {
		return positionChanging;
	}
	
	public void setPositionChanging(boolean positionChanging) {
		this.positionChanging = positionChanging;
	}
	
	public PlayingPlayerContainer getPlayersContainer() {
		return playersContainer;
	}
	
	/**
	 * Clears DownloadFileManager's temporary folder on construction, so temp files from an earlier
	 * run are gone before anything plays.
	 */
	public PlayListener(ZonaBrowser browser) {
		super(DEFAULT_LISTENER_ID);
		this.browser = browser;
		DownloadFileManager.clearTmpFolder();
	}
	
  public StartingPlayerQueue getStartingPlayerQueue() {
    return playRunnableQueue;
  }

  /**
   * Probes a URL for a file extension taken from its Content-Type, up to `tries` times, and
   * returns {URLConnection, extension}. The connection is left open: handleVideo later reads the
   * body from that same connection. A try that yields no usable header adjusts the timeout through
   * tc and opens a fresh connection. The loop also ends as soon as another getExtension call
   * replaces lastGetExtension.
   */
  private static Object[] getExtension(final URL url, int tries,
			int timeout, ITimeoutChanger tc)
			throws IOException {
		long startTime = System.currentTimeMillis();
		lastGetExtension = startTime;
		int i = 1;
		while (lastGetExtension == startTime && i <= tries) {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			
			// Reading a header field makes the connection connect with the timeouts set just
			// above.
			String contentType = conn.getHeaderField("Content-Type");
			if (!StringHelper.isEmpty(contentType)) {
				// Only a "type/subtype" value (parameters dropped) is accepted, and the extension is the
				// last '-' part of the subtype. For example, "video/x-flv" gives "flv" and
				// "video/mp4; charset=UTF-8" gives "mp4". Any other shape counts as a failed try.
				String[] parts = contentType.split(";")[0].trim().split("/");
				if (parts.length == 2) {
					String[] secondPartParts = parts[1].split("-");
					String extension = secondPartParts[secondPartParts.length - 1];
					System.out.println("Content-Type: " + contentType + " [ext=" + extension + ", try=" + i + ", took=" + (System.currentTimeMillis() - startTime) + " ms]");
					return new Object[] {conn, extension};
				}
			}
			// A null changer keeps the same timeout for every try.
			if (tc != null) {
				timeout = tc.change(timeout);
			}
			i++;
		}
		// Telling apart "every try failed" from "a newer probe took over": only the first throws.
		// The message text is matched in handleError to show the file-not-found error, while a
		// superseded call returns null and the caller plays nothing.
		if (lastGetExtension == startTime) {
			throw new IOException("cannot read Content-Type for " + url);
		}
		return null;
	}	
	
	/**
	 * Command-line probe of the URL given as the first argument, with the same tries, timeout and
	 * changer that handleVideo uses.
	 */
	public static void main(String[] args) throws IOException {
		getExtension(new URL(args[0]), 10, 10000, CHANGER);
	}

	/**
	 * Builds the string parameters that torrent selection receives. They are display size
	 * (MAX_WIDTH/MAX_HEIGHT), free bytes under the default save path, preferred language pairs,
	 * original languages and serial flag for entities, and the UI language.
	 */
	public static Map<String, String> getDownloadTorrentParameterMap(SearchResult searchResult) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		Rectangle mainWindowBounds = Utils.getDisplayResolution();
		int maxWidth = mainWindowBounds.width;
		int maxHeight = mainWindowBounds.height;
		parameterMap.put("MAX_WIDTH", Integer.toString(maxWidth));
		parameterMap.put("MAX_HEIGHT", Integer.toString(maxHeight));
		// The directory is not created here, and File.getFreeSpace gives 0 for a path that names
		// no partition, such as one that does not exist yet.
		parameterMap.put("DISK_FREE_SPACE", Long.toString(getDownloadDir(false).getFreeSpace()));
		Map<String,String> preferredLanguages = (Map) SettingsListener.getPreferredLanguages();
		StringBuilder sb = new StringBuilder();
		// Only enabled slots among the three are added, each as "voice-subtitles;". Example: slot
		// 1 on with voice "ru" and subtitles "en", slot 2 off, slot 3 on with "en"/"en" gives
		// "ru-en;en-en;". A missing "prefer-language-N" parses as false and leaves the slot out.
		for (int i = 1; i <= 3; i++) {
			boolean inUse = Boolean.parseBoolean(preferredLanguages.get("prefer-language-" + i));
			if (inUse) {
				String orig = preferredLanguages.get("voice-" + i);
				String subs = preferredLanguages.get("subtitles-" + i);
				sb.append(orig).append("-").append(subs).append(";");				
			}
		}
		parameterMap.put("PREFERRED_LANGUAGES", sb.toString());
		if (searchResult instanceof ZonaEntitySearchResult) {
			parameterMap.put("ORIGINAL_LANGUAGES", ((ZonaEntitySearchResult) searchResult).getLanguages());	
			parameterMap.put("isSerial", String.valueOf(((ZonaEntitySearchResult) searchResult).isSerial()));	
		}
		parameterMap.put("APP_LANGUAGE", MessageText.getCurrentLocale().getLanguage());
		
		return parameterMap;
	}	
	
	@Override
	public void handleMessage(BrowserMessage message) {

	  logger.debug("Video starting procedure log: PlayListener::handleMessage(message="
        + message + ")");

		String opid = message.getOperationId();
    System.out.println("Player event: opid=" + opid);
		Map params = message.getDecodedMap();
		String id = (String) params.get("id");

		VideoPlayer videoPlayer = browser.getVideoPlayer();

		if ("minimize".equals(opid)) {
		  browser.hideVideoPlayer(true);
		  videoPlayer.hideControls();
		} else if ("maximize".equals(opid)) {
		  // Controls are shown again only when no audio player is running.
		  if (getPlayersContainer().isEmpty()) {
        videoPlayer.showControls();
		  }
		} else if ("showOnTop".equals(opid)) {
		  browser.showPlayerOnTop();
		} else if ("skipAd".equals(opid)) {
		  videoPlayer.skipAdvert();
		} else if("next".equals(opid)) {
		  // Torrent results step through the browser's own episode or file order. Anything else
		  // moves along the music queue.
		  SearchResult searchResult = browser.getSearchResult(id, true);
      if (searchResult instanceof ZonaTorrentSearchResult || searchResult instanceof TorrentsSearchResult) {
        browser.playNext(false);
      } else {
        playNext(id, false);
      }
    } else if ("prev".equals(opid)) {
      SearchResult searchResult = browser.getSearchResult(id, true);
      if (searchResult instanceof ZonaTorrentSearchResult || searchResult instanceof TorrentsSearchResult) {
        browser.playNext(true);
      } else {
        String prevId = MusicQueueProvider.INSTANCE.getPreviousMusicId(id);
        if (prevId != null) {
          autoPlay(prevId);
        }
      }
		} else if ("openPlayer".equals(opid)) {
		  browser.openPlayer();
		} else if ("close".equals(opid)) {
		  // The playing download is fetched before the current-playing id is cleared at the end,
		  // so it can still be paused and have its temp file deleted. Only play-only downloads are
		  // paused, and a FileDownload's temp file is deleted when it is play-only or already
		  // "done".
		  DownloadManager downloadManager = DownloadManager.instance();
		  IDownload playingDownload = downloadManager.getDownload(downloadManager.getCurrentDownloadPlaying());
		  if (playingDownload != null && playingDownload.isPlayOnly()) {		    
		    playingDownload.pause();
		  }
      videoPlayer.setCurrentPlaying(null, null);
      videoPlayer.closePlayer(true);

      getPlayersContainer().stopAndRemoveAllPlayers();
		  
		  if (playingDownload instanceof FileDownload) {
		    if (playingDownload.isPlayOnly() || "done".equals(playingDownload.getStatus())) {
		      ((FileDownload) playingDownload).deleteTempFile();
		    }
      }
      BrowserFunctionInvoker.setPlayerToDefault();
      DownloadManager.instance().setCurrentDownloadPlaying("");
		} else if (id.startsWith("sport@")) {
		  handleBroadcast(id, opid, params);
		} else {
		  SearchResult searchResult = browser.getSearchResult(id, true);
		  if (searchResult == null) {
		    // An id missing from the cache is recovered by its form. "e" plus digits is fetched as
		    // an entity, and a search failure ends the track with an error. "t" plus digits is
		    // rebuilt as a torrent from the message parameters. Any other uncached id reaches
		    // handleSearchResult as null, which throws.
		    if (id.matches("e\\d+")) {
		      try {
		        searchResult = ZonaSearchProvider.getEntity(id);
		      } catch (ZonaSearchException e) {
		        e.printStackTrace();
		        BrowserFunctionInvoker.endTrack(id);
		        BrowserFunctionInvoker.showError(MessageText.getString("Common.error.ZonaSearch"));
		        return;
		      }
		    } else if (id.matches("t\\d+")) {
		      searchResult = ZonaSearchProvider.getTorrent(params);
		    }
		  }

		  handleSearchResult(searchResult, opid, params, "");
		}
	}
	
	/**
	 * Broadcast ids have two '@' parts ("sport@<item>", a channel) or three ("sport@<item>@<key>",
	 * one concrete link). For "play" on a channel, the best link is chosen and its id replaces id
	 * and parts, so the three-part block below runs in the same call. "favorite" and "follow" act
	 * on the channel, and every other operation goes to the shared video-player controls.
	 */
	private void handleBroadcast(String id, String opid, Map params) {
	  VideoPlayer videoPlayer = browser.getVideoPlayer();
	  if ("play".equals(opid)) {
      String[] parts = id.split("@");
      BaseBroadcastSearchResult searchResult;
      if (parts.length == 2) {
        searchResult = (BaseBroadcastSearchResult) browser.getSearchResult(id);
        EntityType type = null;
        // An uncached id is told by its form: TV channel ids are "sport@tv<id>".
        if (searchResult instanceof BroadcastSearchResult || searchResult == null && !id.startsWith("sport@tv")) {
          type = EntityType.BROADCAST;
          StatsManager.statIncrement("BROADCAST_STARTING");
        } else {
          type = EntityType.TV;
          StatsManager.statIncrement("ZSTREAM_STARTING");
        }
        // A channel missing from the browser cache is looked up in the top list of the type chosen
        // above. If that also fails, an unavailable error is shown and nothing plays.
        if (searchResult == null) {
          try {
            searchResult = (BaseBroadcastSearchResult) TopListener.getBroadcastTop(type).get(id);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (searchResult == null) {
            BrowserFunctionInvoker.showError(MessageText.getString("Common.error.BroadcastingNotAvailable"));
          }
        }
        if (searchResult != null) {
          Map langParams = new HashMap();
          langParams.put("lang", SettingsListener.getPreferredLanguagesList());
          try {
            // Preferred languages pick the link. When no link is returned, the user sees an error
            // and the top item's "loading" status is removed, and parts keeps two elements so
            // nothing starts.
            Map<String, Object> map = searchResult.getBestBroadcastLink(langParams);
            if (map != null) {
              id = (String) map.get("id");
              parts = id.split("@");
            } else {
              BrowserFunctionInvoker.showError(MessageText.getString("Common.error.BroadcastingNotAvailable"));
              BrowserFunctionInvoker.removeTopItemStatus(id, "loading");
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

      }
      // parts[2] is the link key, whose scheme below decides how to play it. map holds that link's
      // extra arguments and is passed on to the player or plugin.
      if (parts.length == 3) {
        PluginInterface pi = null;
        String key = parts[2];        
        String searchResultId = parts[0] + "@" + parts[1];
        searchResult = (BaseBroadcastSearchResult) browser.getSearchResult(searchResultId);
        Map<String, Object[]> map = null;
        try {
          // The parent result is looked up under the first two parts, so links of a channel share
          // its cached entry.
          if (searchResult == null) { // not cached yet: from its list, told by the id's form
            searchResult = (BaseBroadcastSearchResult) TopListener.getBroadcastTop(searchResultId.startsWith("sport@tv") ? EntityType.TV : EntityType.BROADCAST).get(searchResultId);
          }
          BroadcastLink broadcastLink = searchResult.getBroadcastLink(key);
          if (broadcastLink != null)
            map = broadcastLink.extraArgs;
        } catch (IOException e) {
          e.printStackTrace();
        }

        Map<String,String> nameMap = ru.normevel.search.zona.Utils.getInternationalizedTitle(
            searchResult.getNameMap(), searchResult.getName());

        // Closes whatever else is playing before this channel takes the player.
        hidePlayerIfOtherId(id);

        videoPlayer.closePlayer(true);
        videoPlayer.setCurrentPlaying(new BroadcastChannelSearchResult(id, searchResult), null);
        String name = JSON.toString(nameMap);
        //zona:?xt=urn:btih: это торрент, он также идёт в основной трек, не нужно дублировать
        if (!key.startsWith("zona:?xt=urn:btih:"))
        BrowserFunctionInvoker.setTrack(id, name, searchResult.getDesc(), searchResult.getImageUrl(),
            searchResult.getId(), String.valueOf(false),
            searchResult.getSearchType(), getVolume(), getMute(), "");
        
        DownloadManager.instance().setCurrentDownloadPlaying(id);
        videoPlayer.setTitle(HtmlUtils.htmlUnescape(name));
        try {
          // Link schemes: "sop:" and "zona:?xt=urn:channel:" are started through a plugin after
          // this block, while online, m3u8 and webpage links start the built-in online TV player.
          // btih links become a torrent result played through handleSearchResult, and any other
          // key throws, which the catch below only logs.
          if (key.startsWith("sop:")) {
            pi = browser.checkPlugin("zbroadcast", "broadcast plugin");
          } else if (key.startsWith("zona:")) {
            if (key.startsWith("zona:?xt=urn:online:")) { // Онлайн-трансляция
              // Online links return right away, skipping the plugin start below.
              videoPlayer.startOnlineTV(id, URLDecoder.decode(key.substring("zona:?xt=urn:online:".length()), "UTF-8"), map);
              return;
            } else if (key.startsWith("zona:?xt=urn:m3u8:")) { // M3U8-трансляция
              String url = URLDecoder.decode(key.substring("zona:?xt=urn:m3u8:".length()), "UTF-8");
              // This writes into the link's own extraArgs map, since map refers to it directly, so
              // the player name stays on that link for later plays too.
              map.put("playerName", new Object[]{"zvlcj"});
              videoPlayer.startOnlineTV(id, url, map);
            } else if (key.startsWith("zona:?xt=urn:webpage:")) {
              // The page at the decoded URL is downloaded as UTF-8 and an RTMP link is parsed from
              // it. When none is found, nothing starts.
              String url = BaseTVParser.parseRtmpLink(ru.normevel.core.download.FileDownload.downloadUrl(URLDecoder.decode(key.substring("zona:?xt=urn:webpage:".length()), "UTF-8"), Charset.forName("UTF8")));
              if (!StringHelper.isEmpty(url)) {
                videoPlayer.startOnlineTV(id, url, map);
              }
            } else if (key.startsWith("zona:?xt=urn:channel:")) {
              pi = browser.checkPlugin("zstream", "stream plugin");
              // Channel links also switch the configured player type to VLC before the stream
              // plugin is invoked.
              COConfigurationManager.setParameter("playerType", "vlc");
            } else if (key.startsWith("zona:?xt=urn:btih:")) {
              SearchResult torrentSearchResult = browser.getSearchResult(id);
              if (torrentSearchResult == null) {
                // The key is read as a URL with query parameters. The hash is the last
                // ':'-separated part of "xt" (for "urn:btih:ABC" it is "ABC"), and "xl" gives the
                // size. A non-empty "tid" builds a sport torrent result; without it a generic
                // one-file torrent result with unknown quality is built.
                URLWithParams urlParams = new URLWithParams(new URL(key));
                LinkedHashMap<String,Object> torrentParams = urlParams.getParams();
                String realId = (String) torrentParams.get("xt");
                String tid = (String) torrentParams.get("tid");
                
                String partsHash[] = realId.split(":");
                String hash =  partsHash[partsHash.length - 1];
                Long torrentSize = ru.normevel.core.utils.Utils.getLong(torrentParams, "xl");
                if (!StringHelper.isEmpty(tid)) {
                  Map<String, Object> sportMap = new HashMap<String, Object>();
                  sportMap.put("hash", hash);
                  sportMap.put("itemId", tid);
                  sportMap.put("torrent", key);
                  sportMap.put("size", torrentSize);
                  sportMap.put("preview", searchResult.getImageUrl());
                  sportMap.put("title", searchResult.getName());
                  sportMap.put("description", searchResult.getDesc());
                  sportMap.put("trailer", false);
                  sportMap.put("playable", true);
                  torrentSearchResult = new SportTorrentSearchResult(sportMap);
                }
                else {
                  torrentSearchResult = new TorrentsSearchResult(searchResult.getImageUrl(), searchResult.getName(),
                      searchResult.getDesc(), hash, key, 1, 1, torrentSize,
                      VideoQualityConverter.UNKNOWN_QUALITY.getId(), AudioQualityConverter.UNKNOWN_QUALITY.getId(),
                      false, true);
                }
              }
              // торренты можно нативным плеером
              handleSearchResult(torrentSearchResult, opid, params, "");
            }
          } else {
            throw new RuntimeException("unknown broadcast link type " + key);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
        // Only the two plugin schemes set pi. Streaming is started only on a MainShell main
        // window.
        if (pi != null) {
          ZonaBrowser.getInstance().setPlayerLoadingText(MessageText.getString("player.loading.wait"));
          UIFunctionsSWT uiFunctions = (UIFunctionsSWT)UIFunctionsManager.getUIFunctions();
          if (uiFunctions != null) {
            Shell shell = uiFunctions.getMainShell();
            if (shell instanceof MainShell) {
              try {
                List list = Arrays.asList(shell, id, key, map);
                // Tries "startStreaming" with the longest argument list the plugin accepts. First
                // it tries (shell, id, key, map), then (shell, id, key), and only the first
                // accepted form is invoked. Neither form accepted means nothing starts and no
                // error is shown.
                for (int i = list.size(); i >= 3; i--) {
                  list = list.subList(0, i);
                  Object[] args = list.toArray(new Object[list.size()]);
                  if (pi.getIPC().canInvoke("startStreaming", args)) {
                    pi.getIPC().invoke("startStreaming", args);
                    break;
                  }
                }
                
              } catch (Exception e) {
                e.printStackTrace();
                BrowserFunctionInvoker.showError(MessageText.getString("Common.error.BroadcastingCannotBeLaunched", new String[] { e.getMessage()}));
              }
            }
          }
        }
      }
    } else if ("favorite".equals(opid) || "follow".equals(opid)) {
      BaseBroadcastSearchResult searchResult = (BaseBroadcastSearchResult) browser.getSearchResult(id);
      // As with play, an uncached result is taken from the TV top list for "sport@tv" ids and from
      // the broadcast top list for others. If it cannot be found, the operation does nothing.
      if (searchResult == null) {
        try {
          EntityType et;
          if (!id.startsWith("sport@tv")) {
            et = EntityType.BROADCAST;
          } else {
            et = EntityType.TV;
          }

          searchResult = (BaseBroadcastSearchResult) TopListener.getBroadcastTop(et).get(id);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (searchResult != null) {
        if ("favorite".equals(opid)) {
          OpenMyPageListener.addFavorite(searchResult, true);
        } else if ("follow".equals(opid)) {
          OpenMyPageListener.addFollowBroadcast(searchResult, true);
        }
      }
    } else {
      handleVideoPlayerOperation(opid, params);
    }
	}

  /**
   * Asks the music queue for the id after (or with prev, before) the given one and plays it. At
   * the queue's end nothing happens.
   */
  public static void playNext(String id, boolean prev) {
    String nextMusicId = MusicQueueProvider.INSTANCE.getNextMusicId(id, prev);
    if (nextMusicId != null) {
      autoPlay(nextMusicId);
    }
  }

  /**
   * Sends a play request marked "auto" and not "download". The "auto" flag makes
   * handleSearchResult keep the current queue strategy instead of taking the page's.
   */
  public static void autoPlay(String musicId) {
    Map params = new HashMap();
    params.put("id", musicId);
    params.put("download", false);
    params.put("auto", true);
    ZonaBrowser.getInstance().play(params);
  }

	/**
	 * Resolves the result to something playable and routes it. Favourite, follow and history
	 * return early. An entity is reduced to one torrent, which for series means an episode from
	 * the series chain. Play bookkeeping marks the download play-only or saved and resumes it. The
	 * last step dispatches on the result's type. Any exception, including the null-torrent one,
	 * goes to handleError, which ends the track and shows the message.
	 */
	public void handleSearchResult(SearchResult searchResult, String opid,
			Map params, String artworkUrl) {

	  logger.debug("Video starting procedure log: PlayListener::handleSearchResult(searchResult="
        + (searchResult != null ? searchResult.toMap() : "null") + ", opid=" + opid
        + ", params=" + params);

		// A null result can come from handleMessage when an uncached id has neither the entity nor
		// the torrent form. Throwing here leaves the message handler without reaching handleError.
		if (searchResult == null) {
      throw new RuntimeException("Search result is null");
		}
		
		if ("favorite".equals(opid)) {
      OpenMyPageListener.addFavorite(searchResult, true);
      return;
    } else if ("follow".equals(opid)) {
      OpenMyPageListener.addFollow(searchResult, true);
			return;
		} else if ("history".equals(opid)) {
		  if (searchResult instanceof ZonaEntitySearchResult) {
        OpenMyPageListener.addWatched(((ZonaEntitySearchResult) searchResult));
        return;
      }
		}
		Boolean download = (Boolean) params.get("download");
		if (download == null)
		  download = false;
		
		Boolean preload = (Boolean) params.get("preload");
		if (preload == null)
		  preload = false;
		  
		
		searchResult.setHidden(false);
		
		try {
      if (searchResult instanceof VkontaktePeopleResult) {
        return;
      } else if (searchResult instanceof ZonaEntitySearchResult) {
        ZonaTorrentSearchResult torrent = null;
        Map<String, String> searchParams = getDownloadTorrentParameterMap(searchResult);
        // Series episode choice. Season and episode come from the message. If both are absent, a
        // download takes every episode and a play resumes the episode the player last recorded for
        // this entity.
        if (((ZonaEntitySearchResult) searchResult).isSerial()) {
          String season = (String) params.get("season");
          String episode = (String) params.get("episode");
          if (season == null && episode == null) {
            if (download) {
              season = "all";
              episode = "all";
            } else {
              VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
              String episodeNum = vp.getCurrentEpisode(searchResult.getId());
              if (!StringHelper.isEmpty(episodeNum)) {
                PairValue episodeValue = EpisodeInfo.parseEpisodeNum(episodeNum);
                // сезон и серия
                if (episodeValue != null) {
                  season = String.valueOf(episodeValue.getFirstValue());
                  episode = String.valueOf(episodeValue.getSecondValue());
                  params.put("season", season);
                  params.put("episode", episode);
                }
              }
            }
          }
          final String entityId = searchResult.getId();
          // A loader thread is started only when the entity changed or no playlist exists yet.
          // Playing another episode of the same series reuses the loaded chain.
          if (!entityId.equals(seriesId) || seriesPlaylist == null) {
            seriesId = entityId;
            seriesThread = new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  ZonaEntitySearchResult entity = ZonaSearchProvider.getEntity(entityId);
                  seriesPlaylist = entity.getSeriesChain(searchParams);
                } catch (ZonaSearchException e) {
                  e.printStackTrace();
                }
              }
            });
            seriesThread.start();
          }
          // With no season or "all", the thread is joined because the choice below needs the full
          // chain.
          if (StringHelper.isEmpty(season) || "all".equals(season)) {
            if (seriesThread != null)
              seriesThread.join();

            if (download) {
              // Each torrent in the chain is queued once, carrying the "season:episode" indexes of
              // its episodes still pending. Example: keys [s1e1, s1e2, s1e3], with torrent A
              // covering s1e1;s1e2 and B covering s1e3, queue A with ["1:1","1:2"], remove both
              // keys, then queue B with ["1:3"]. The queue is closed after all are added, and the
              // call returns without playing.
              final QueueHandler qh = new QueueHandler(1, "SeriesDownloadQueue", null, null, null, false);
              List<String> episodes = new ArrayList<String>(seriesPlaylist.keySet());
              while (!episodes.isEmpty()) {
                final String firstEpisode = episodes.get(0);
                final ZonaTorrentSearchResult episodeTorrent = seriesPlaylist.get(firstEpisode);
                String torrentEpisodes = episodeTorrent.getEpisodes();
                if (!StringHelper.isEmpty(torrentEpisodes)) {
                  Set<String> episodesOfTorrent = new LinkedHashSet<String>(Arrays.asList(torrentEpisodes.split(";")));
                  final List<String> fileIndexes = new ArrayList<String>();
                  for (String eps: episodesOfTorrent) {
                    PairValue episodeValue = EpisodeInfo.parseEpisodeNum(eps);
                    if (episodeValue != null && episodes.contains(eps)) {
                      fileIndexes.add(episodeValue.getFirstValue() + ":" + episodeValue.getSecondValue());
                    }
                  }
                  episodes.removeAll(episodesOfTorrent);
                  qh.add(episodeTorrent.getId(), new Runnable() {
                    @Override
                    public void run() {
                      try {
                        handleTorrent(episodeTorrent.getId(), episodeTorrent.getHash(), true, fileIndexes, episodeTorrent.getPlayerUrl(null), false, false);
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  });
                }
              }
              qh.close();
              return;
            } else {
              // For play, the first key that parses is used, and its season and episode are
              // written back into params for handleVideo.
              for (String episodeNum: seriesPlaylist.keySet()) {

                PairValue episodeValue = EpisodeInfo.parseEpisodeNum(episodeNum);
                // сезон и серия

                if (episodeValue != null) {
                  
                  season = String.valueOf(episodeValue.getFirstValue());
                  episode = String.valueOf(episodeValue.getSecondValue());
                  torrent = seriesPlaylist.get(episodeNum);
                  params.put("season", season);
                  params.put("episode", episode);
                  break;
                }
              }
            }
          } else if (StringHelper.isEmpty(episode) || "all".equals(episode)) {
            seriesThread.join();
            String episodeNum = EpisodeUtils.getFirstEpisodeOfSeason(ru.normevel.core.utils.Utils.collectionToString(seriesPlaylist.keySet(), ";"),
                Integer.parseInt(season));
            PairValue episodeValue = EpisodeInfo.parseEpisodeNum(episodeNum);
            // сезон и серия
            if (episodeValue != null) {
              episode = String.valueOf(episodeValue.getSecondValue());
              torrent = seriesPlaylist.get(episodeNum);
              params.put("episode", episode);
            }
          }
          // Reached when a specific episode was asked for or the chain had nothing to pick. The
          // best torrent is then requested for that single episode number.
          if (torrent == null) {
            searchParams.put("episodes", EpisodeInfo.makeEpisodeNum(Integer.parseInt(season), Integer.parseInt(episode)));
            torrent = ((ZonaEntitySearchResult) searchResult).getBestTorrentForEpisode(searchParams);
          }
          // Recording the episode on the player lets a later play of this entity without season
          // and episode resume here.
          if (torrent != null) {
            VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
            vp.setCurrentEpisode(searchResult.getId(),
                EpisodeInfo.makeEpisodeNum(Integer.parseInt(season), Integer.parseInt(episode)));
          }
        } else {
          torrent = ((ZonaEntitySearchResult) searchResult).getBestTorrent(!download,
              searchParams);
        }
        // The localized message rides in a NullPointerException. handleError has no branch for it,
        // so the user sees the generic error text followed by this message.
        if (torrent == null) {
          throw new NullPointerException(MessageText.getString("Common.error.BestTorrentIsNull"));
        }
        // A cached result with the torrent's id is preferred, so its existing state (play-only
        // flag, begin index, fail count) is kept.
        SearchResult realResult = ZonaBrowser.getInstance().getSearchResult(torrent.getId());
        searchResult = realResult != null ? realResult : torrent;
      }
      String id = searchResult.getId();
      IDownload dm = DownloadManager.instance().getDownload(id);
      if ("play".equals(opid)) {
        // For play, the result is marked play-only unless it was saved for download. An existing
        // download gets the flag directly, while a new result is saved with it. For a download
        // (not a preload) the flag is cleared, the row is added if the downloads page is open, and
        // the result is saved.
        if (!download) {
          ZonaBrowser.getInstance().setPlayerLoadingText(MessageText.getString("player.loading.wait"));

          Boolean isAuto = (Boolean) params.get("auto");
          if (isAuto == null || !isAuto) {
            IQueueStrategy strategy = PageListener.getCurrentStrategy();
            MusicQueueProvider.INSTANCE.setCurrentStrategy(strategy);
          }
          if (!searchResult.isSavedForDownload()) {
            if (dm != null) {
              dm.setPlayOnly(true);
            } else {
              searchResult.setPlayOnly(true);
              OpenMyPageListener.saveFile(searchResult);
            }
          }
          hidePlayerIfOtherId(id);
        } else if (!preload) {
          if (dm != null) {
            dm.setPlayOnly(false);
          } else {
            searchResult.setPlayOnly(false);
          }
          if (PageListener.isDownloadPageShowing()) {
            BrowserFunctionInvoker.addDownloadItem(DownloadManager.instance().getDownloadAsJSONString(id));
          }
          OpenMyPageListener.saveFile(searchResult);
        }
        // An existing download is resumed in both cases. Torrent downloads use resumeDM instead of
        // resume.
        if (dm != null) {
          if (dm instanceof TorrentDownloadManager) {
            ((TorrentDownloadManager) dm).resumeDM();
          } else {
            dm.resume();
          }
        }
        // dm is fetched again after addResult so the routing below sees a download registered by
        // it, if any.
        if (!preload) {
          OpenMyPageListener.addResult(searchResult);
          if (dm == null) {
            dm = DownloadManager.instance().getDownload(id);
          }
        }
      }
      // URL results count as audio only when their registered download is music, so a URL result
      // without a download takes the video or direct paths.
      if (searchResult instanceof VkontakteAudioResult
          || (searchResult instanceof UrlSearchResult && dm != null && dm.isMusic())) {
        handleAudio(opid, params, searchResult, artworkUrl);
      } else if (searchResult instanceof RadioSearchResult) {
        // Each URL is tried at most twice: m counts attempts per URL string, and one whose count
        // reaches 2 ends the loop. After each start the code waits up to 10 s in 200 ms steps for
        // playback. On failure a new URL is requested with the current actual time and TRY_NUMBER
        // 1, 2, … When the radio keeps returning the same URL, that gives two attempts and about
        // 20 s of waiting.
        if ("play".equals(opid)) {
          VideoPlayer videoPlayer = browser.getVideoPlayer();

          RadioSearchResult radio = (RadioSearchResult) ZonaBrowser.getInstance().getSearchResult(searchResult.getId(), false);
          videoPlayer.setCurrentPlaying(searchResult);

          Map<String,Integer> m = new HashMap<String, Integer>();
          int tries;
          String url = radio.getPlayerUrl(Collections.singletonMap("actualTime", String.valueOf(ActualTime.getInstance().getValue())));
          int i = 0;
          BrowserFunctionInvoker.setTrack(radio.getId(), radio.getName(), radio.getDesc(), radio.getImageUrl(), radio.getId(), "false", radio.getSearchType(), getVolume(), getMute(), "");
          while ((tries = ru.normevel.core.utils.Utils.getInt(m, url)) < 2) {
            tries++;
            m.put(url, tries);
            logger.debug("Loading RadioSearchResult " + radio.getId() + ": " + url);
            videoPlayer.playRadio(radio, url);
            long steps = 0;
            while (steps < 10000 && !videoPlayer.isPlaybackStarted()) {
              Thread.sleep(200);
              steps += 200;
            }
            if (videoPlayer.isPlaybackStarted()) {
              logger.debug("RadioSearchResult " + radio.getId() + " successfully started after " + steps + " milliseconds");
              break;
            } else {
              logger.debug("RadioSearchResult " + radio.getId() + " " + url + " failed.");
            }
            Map<String,String> actualParams = new HashMap<String, String>();
            actualParams.put("actualTime", String.valueOf(ActualTime.getInstance().getValue()));
            i++;
            actualParams.put("TRY_NUMBER", String.valueOf(i));
            url = radio.getPlayerUrl(actualParams);

          }
        } else {
          handleVideoPlayerOperation(opid, params);
        }
      } else {
        // Direct URLs skip the torrent and probe paths. A play that is not a download sets the
        // track and asks the FileDownload, if one exists, to stream. A play request marked as a
        // download does nothing in this branch.
        if (DownloadManager.isDirectUrl(searchResult)) {
          VideoPlayer videoPlayer = browser.getVideoPlayer();
          if ("play".equals(opid)) {
            if (!download) {
              DownloadManager.instance().setCurrentDownloadPlaying(searchResult.getId());
              videoPlayer.setCurrentPlaying(searchResult, null);
              getStartingPlayerQueue().cancelAll();
              getPlayersContainer().stopAndRemoveAllPlayers();

              Map<String, String> nameMap = ru.normevel.search.zona.Utils.getInternationalizedTitle(
                  searchResult.getNameMap(), searchResult.getName());

              String name = JSON.toString(nameMap);
              BrowserFunctionInvoker.setTrack(searchResult.getId(), name, searchResult.getDesc(),
                  artworkUrl, (String) params.get("id"), getDownloading(searchResult, dm), getType(searchResult, dm), getVolume(), getMute(), "");

              videoPlayer.setTitle(searchResult.getName());

              if (dm instanceof FileDownload) {
                 ((FileDownload) dm).stream();
              }
            }

          } else {
            handleVideoPlayerOperation(opid, params);
          }
        } else {
          // A download that is being removed is skipped so playback does not start on it.
          if(dm == null || !dm.isRemoving()) {
            handleVideo(opid, params, browser.getVideoPlayer(), searchResult, dm);
					} else {
					  logger.debug("Video starting procedure log: PlayListener::handleSearchResult(...), download is null => return");
					}
        }
      }

    } catch (Exception e) {
      handleError(searchResult, e);
    }
	}

	/**
	 * Video-player controls shared by broadcasts, radio, direct URLs and video. For "volume", a
	 * missing "mute" keeps the stored setting, and the volume value is always stored. The player's
	 * volume is only applied when not muted. Example: {volume:"30"} with stored mute false stores
	 * 30, unmutes and sets 30. {volume:"30", mute:true} stores both and only mutes.
	 */
	public void handleVideoPlayerOperation(String opid, Map params) {
    VideoPlayer videoPlayer = browser.getVideoPlayer();
	  if ("pause".equals(opid)) {
	    videoPlayer.pause();
    } else if ("resume".equals(opid)) {
      browser.showPlayerOnTop();
      videoPlayer.resume();
      } else if ("startChangePosition".equals(opid)) {
        videoPlayer.startSeeking();
      } else if ("stopChangePosition".equals(opid)) {
        // "value" is a float position in string form, applied when the user lets go of the slider.
        videoPlayer.seek(Float.parseFloat((String) params.get("value")));
      } else if ("volume".equals(opid)) {
        Boolean mute = (Boolean) params.get("mute");
        if (mute == null) {
          mute = getMute();
        } else {
          setMute(mute);
        }
        setVolume(Integer.parseInt((String) params.get("volume")));
        videoPlayer.setMute(mute);
        if (!mute) {
          videoPlayer.setVolume(getVolume());
        }
	  }
	}

	/**
	 * Picks a localized error text from the exception type and message. Every specific match needs
	 * a non-null message. Anything unmatched shows the generic error with the message or, if
	 * empty, the exception's toString. In that generic case a torrent result's fail count is
	 * raised and saved, and on its first failure the stats get Long.MAX_VALUE as its loading time.
	 * The track is always ended and the error shown.
	 */
	public static void handleError(SearchResult searchResult, Exception e) {
		String errorText = null;
		String message = e.getMessage();
		if (message != null) {
			if (e instanceof UnknownHostException || message.contains("Network is unreachable")) {
				errorText = MessageText.getString("Common.error.InternetConnectionLost");
			} else if (e instanceof VkontakteLoginException) {
				errorText = MessageText.getString("Common.error.VKLoginError");
			} else if (e instanceof VkontakteIOException && message.contains("remixsid is undefined")) {
				errorText = MessageText.getString("Common.error.AuthorizationRequired");
			} else if (e instanceof FileNotFoundException || (e instanceof IOException && message.contains("cannot read Content-Type for"))) {
				errorText = MessageText.getString("Common.error.FileNotFound") + " " + searchResult.getId();
			} else if (e instanceof ZonaSearchException) {
				errorText = MessageText.getString("Common.error.ZonaSearch");
			}
		}
		if (errorText == null) {
			errorText = MessageText.getString("Common.error") + " " + (!StringHelper.isEmpty(message) ? message : e.toString());
			if (searchResult instanceof ZonaTorrentSearchResult) {
        if (((ZonaTorrentSearchResult) searchResult).getFailCount() == 0) {
          StatsManager.addTorrentLoadingTimeInMillis(searchResult.getId(), Long.MAX_VALUE);
        }
				((ZonaTorrentSearchResult) searchResult).incrementFailCount();
				OpenMyPageListener.saveFile(searchResult);
			}
		}

		BrowserFunctionInvoker.endTrack(searchResult.getId());
		BrowserFunctionInvoker.showError(errorText);
		e.printStackTrace();
    }

	/**
	 * Starts or controls video. For series torrents it settles which file index ("season:episode")
	 * to play. It then sets the player title and track, and starts one of three sources: the
	 * torrent through handleTorrent, a finished file from the done folder, or a stream from the
	 * player URL served through the media server. Non-play operations go to the shared player
	 * controls.
	 */
	@SuppressWarnings("unchecked")
	private void handleVideo(String opid, Map params,
			VideoPlayer videoPlayer, SearchResult searchResult,
      IDownload dm) throws IOException, IPCException, ZonaSearchException {

    logger.debug("Video starting procedure log: PlayListener::handleVideo(opid="
        + opid + ", params=" + params + ", videoPlayer=" + videoPlayer
        + ", searchResult=" + searchResult.toMap());

		if ("play".equals(opid)) {
      Boolean download = (Boolean) params.get("download");
      if (download == null)
        download = false;

      Boolean preload = (Boolean) params.get("preload");
      if (preload == null)
        preload = false;

			String fileIndex = (String) params.get("index");
			String season = (String) params.get("season");
			String episode = (String) params.get("episode");
			List<String> paramList = new ArrayList<String>();

			// Series torrents wait for any running chain loader. If the chain belongs to another
			// entity, a new one is loaded from this torrent's entity and waited for.
			if (searchResult instanceof ZonaTorrentSearchResult && ((ZonaTorrentSearchResult) searchResult).isSerial()) {
			  if (seriesThread != null) {
			    try {
	          seriesThread.join();
	        } catch (InterruptedException e) {
	          e.printStackTrace();
	        }
			  }
        final String entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
        if (!entityId.equals(seriesId)) {
          seriesThread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                ZonaEntitySearchResult entity = ((ZonaTorrentSearchResult) searchResult).getEntity();
                Map<String, String> searchParams = getDownloadTorrentParameterMap(entity);
                seriesPlaylist = entity.getSeriesChain(searchParams);
              } catch (ZonaSearchException e) {
                e.printStackTrace();
              }
            }
          });
          seriesThread.start();
        }
        if (seriesThread != null)
          try {
            seriesThread.join();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
				// The torrent's own episodes are added to the playlist, each pointing to this
				// torrent, so next/previous can move within it even when the chain lacks them.
				List<String> episodes = Arrays.asList(((ZonaTorrentSearchResult) searchResult).getEpisodes().split(";"));
				if (seriesPlaylist == null)
				  seriesPlaylist = new LinkedHashMap<String, ZonaTorrentSearchResult>();
				for (String episodeNum : episodes) {
				  seriesPlaylist.put(episodeNum, (ZonaTorrentSearchResult) searchResult);
				}
				// Without an explicit file index, season "all"/empty gives a download of every
				// file index, with EpisodeUtils called with 0 here and with the season number
				// below. A play resumes the entity's recorded episode if this torrent has it, and
				// otherwise takes the torrent's first episode. A season with episode "all"/empty
				// works the same way within that season. Explicit season and episode add one "s:e"
				// entry for downloads.
				if (fileIndex == null) {
					if ("all".equals(season) || StringHelper.isEmpty(season)) {
            if (download) {
              paramList = EpisodeUtils.episodesToFileIndexList(searchResult, 0);
            } else {
              VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
              String episodeNum = vp.getCurrentEpisode(entityId);
              if (StringHelper.isEmpty(episodeNum) || !episodes.contains(episodeNum)) {
                episodeNum = EpisodeUtils.getFirstEpisode(((ZonaTorrentSearchResult) searchResult).getEpisodes());
              }
              if (episodeNum != null) {
                PairValue episodeValue = EpisodeInfo.parseEpisodeNum(episodeNum);
                // сезон и серия
                season = String.valueOf(episodeValue.getFirstValue());
                episode = String.valueOf(episodeValue.getSecondValue());
              }
            }
					} else if (StringHelper.isEmpty(episode) || "all".equals(episode)) {
					  if (download) {
	            paramList = EpisodeUtils.episodesToFileIndexList(searchResult, Integer.parseInt(season));
	          } else {
	            String episodeNum = EpisodeUtils.getFirstEpisodeOfSeason(((ZonaTorrentSearchResult) searchResult).getEpisodes(), Integer.parseInt(season));
	            if (episodeNum != null) {
	              episode = String.valueOf(EpisodeInfo.parseEpisodeNum(episodeNum).getSecondValue());
	            }
	          }
					} else if (download) {
					  paramList.add(season + ":" + episode);
					}
				}
			}
			// Season or episode still missing means the file index came from the message. For
			// series torrents the raw index is mapped through the torrent download to an episode
			// index, which becomes the begin index and the recorded episode. When no mapping
			// exists, the raw index is kept and recorded. Non-series torrents record the index
			// under the entity id or, lacking one, the result id.
			if (StringHelper.isEmpty(season) || StringHelper.isEmpty(episode)) {
        if (!download && !StringHelper.isEmpty(fileIndex) && searchResult instanceof ZonaTorrentSearchResult) {
          if (((ZonaTorrentSearchResult) searchResult).isSerial()) {
            IDownload torrentDownload = DownloadManager.instance().getDownload(searchResult.getId());
            if (torrentDownload instanceof TorrentDownloadManager) {
              String episodeIndex = ((TorrentDownloadManager) torrentDownload).getEpisodeIndex(fileIndex);
              if (episodeIndex != null) {
                searchResult.setBeginIndex(episodeIndex);
                fileIndex = episodeIndex;
                String ep = EpisodeUtils.fileIndexToEpisode(episodeIndex);
                if (!StringHelper.isEmpty(ep)) {
                  VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
                  vp.setCurrentEpisode(((ZonaTorrentSearchResult) searchResult).getEntityId(), ep);
                }
              } else {
                searchResult.setBeginIndex(null);
                videoPlayer.setCurrentEpisode(((ZonaTorrentSearchResult) searchResult).getEntityId(), fileIndex);
              }
            }
          } else {
            String entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
            videoPlayer.setCurrentEpisode(entityId != null ? entityId : searchResult.getId(), fileIndex);
          }
        }
        // просто на первый и первый
        if (fileIndex == null) {
          if (searchResult instanceof ZonaTorrentSearchResult && ((ZonaTorrentSearchResult) searchResult).isSerial()) {
            fileIndex = "1:1";
            if (download != null && !download) {
              searchResult.setBeginIndex(fileIndex);
            }
          }
        }
      } else {
        // Known season and episode form the file index "s:e" (for example "2:5") unless either is
        // "all". The pair is also recorded on the player for plays.
        if (searchResult instanceof ZonaTorrentSearchResult) {
          if (!season.equals("all") && !episode.equals("all")) {
            fileIndex = season + ":" + episode;
          }
          if (!download) {
            VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
            vp.setCurrentEpisode(((ZonaTorrentSearchResult) searchResult).getEntityId(),
                EpisodeInfo.makeEpisodeNum(Integer.parseInt(season), Integer.parseInt(episode)));
          }
        }
        if (!download) {
          searchResult.setBeginIndex(fileIndex);
        }
      }
			logger.debug("PlayListener::handleVideo fileIndex=" + fileIndex);
			// Before a video play, pending audio starts are cancelled and running audio players
			// stopped, so only one thing plays.
			if (!download) {
				browser.getVideoPlayer().setCurrentPlaying(searchResult, fileIndex);
				getStartingPlayerQueue().cancelAll();
				getPlayersContainer().stopAndRemoveAllPlayers();

		    // Results of search type "download" put the player back to its default state instead
		    // of setting a track.
		    if (!searchResult.getSearchType().equals("download")) {
		      String name = null;
			      Map<String,String> nameMap = ru.normevel.search.zona.Utils.getInternationalizedTitle(
			          searchResult.getNameMap(), searchResult.getName());
			      String plainName = JSON.toString(nameMap);
			      // Title suffix from the file index. A "s:e" index appends " - " plus the episode
			      // number to each language's title, e.g. {"en":"Show"} with "2:5" gives "Show - "
			      // + makeEpisodeNum(2, 5). A series torrent's raw index appends the mapped
			      // episode. Otherwise the file's name is shown with the title in parentheses. Any
			      // exception here is printed and the plain title used.
			      if (!StringHelper.isEmpty(fileIndex)) {
			        try {
			          String[] fileIndexArr = fileIndex.split(":");
			          if (fileIndexArr.length == 2) {
			            for (String l : nameMap.keySet()) {
                    nameMap.put(l, nameMap.get(l) + " - " + EpisodeInfo.makeEpisodeNum(ru.normevel.core.utils.Utils.toInt(fileIndexArr[0]), ru.normevel.core.utils.Utils.toInt(fileIndexArr[1])));
                  }
                  name = JSON.toString(nameMap);
			          } else if (searchResult instanceof ZonaTorrentSearchResult && ((ZonaTorrentSearchResult) searchResult).isSerial()) {
			            IDownload torrentDownload = DownloadManager.instance().getDownload(searchResult.getId());
			            if (torrentDownload instanceof TorrentDownloadManager) {
			              String epi = EpisodeUtils.fileIndexToEpisode(((TorrentDownloadManager) torrentDownload).getEpisodeIndex(fileIndex));
	                  if (!StringHelper.isEmpty(epi)) {
	                    for (String l : nameMap.keySet()) {
	                      nameMap.put(l, nameMap.get(l) + " - " + epi);
	                    }
	                    name = JSON.toString(nameMap);
	                  }
			            }
			            if (name == null) {
	                    for (String l : nameMap.keySet()) {
                        nameMap.put(l, Html2Text.fixLine(DownloadManager.instance().getDownload(
  			                    searchResult.getId()).getFile(Integer.parseInt(fileIndex)).getName() + " (" + nameMap.get(l) + ")"));
	                    }
                      name = JSON.toString(nameMap);
	                  }
			          } else {
			            for (String l : nameMap.keySet()) {
			              nameMap.put(l, Html2Text.fixLine(DownloadManager.instance().getDownload(
			                  searchResult.getId()).getFile(Integer.parseInt(fileIndex)).getName() + " (" + nameMap.get(l) + ")"));
		              }
		              name = JSON.toString(nameMap);
			          }
			        } catch (Exception e) {
                e.printStackTrace();
              }
			      }
            if (StringHelper.isEmpty(name)) {
              name = Html2Text.fixLine(plainName);
            }
            
			      IDownload currentDownload = DownloadManager.instance().getDownload(searchResult.getId());
            BrowserFunctionInvoker.setTrack(searchResult.getId(), name, searchResult.getDesc(),
                searchResult.getImageUrl(), (String) params.get("id"), getDownloading(searchResult, currentDownload), getType(searchResult, currentDownload), getVolume(), getMute(), "");


            videoPlayer.setTitle(name);
          } else {
            BrowserFunctionInvoker.setPlayerToDefault();
          }
			}
			
			// Torrent results go through handleTorrent with the hash and file indexes. For a play,
			// the list is just the chosen index, which may be a single null entry. With no play
			// URL the torrent is reported missing and the player reset.
			if (searchResult instanceof ITorrentsSearchResult) {
			  if (!(searchResult instanceof ZonaTorrentSearchResult) && fileIndex != null) {
			    videoPlayer.setCurrentEpisode(searchResult.getId(), fileIndex);
			  }
			  if (dm instanceof TorrentDownloadManager) {
			    ((TorrentDownloadManager) dm).setHidden(searchResult.isPlayOnly());
			  }
			  String playUrl = searchResult.getPlayerUrl(null);
			  if (searchResult instanceof TorrentinoTopSearchResult) {
          OpenMyPageListener.saveFile(searchResult);
        }
			  if (playUrl != null) {
			    if (!download) {
	          paramList = new ArrayList<String>(Arrays.asList(fileIndex));
			    }
	        handleTorrent(searchResult.getId(), ((ITorrentsSearchResult) searchResult).getHash(), download, paramList, playUrl, searchResult.isPlayOnly(), preload);
	      } else {
	        BrowserFunctionInvoker.showError(MessageText.getString("Common.error.TorrentDoesNotExist"));
	        BrowserFunctionInvoker.setPlayerToDefault();
	      }
			} else {
  			// A finished copy under "video/done/<id>" is preferred over streaming. It is the first
  			// non-empty file listed, in whatever order listFiles returns.
  			File downloadDir = getDownloadDir("video", true);
  			
  			File doneFolder = new File(downloadDir, "done");
  			File videoFolder = new File(doneFolder, searchResult.getId());
  			File videoFile = null;
        if (videoFolder.exists()) {
          File[] listFiles = videoFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
              return pathname.isFile() && pathname.length() > 0;
            }
          });
          if (listFiles != null && listFiles.length > 0 && listFiles[0].length() > 0) {
    				videoFile = listFiles[0];
  				}
        }
  			if (videoFile == null) {
  			  
  			  StatsManager.statIncrement("STREAMING_STARTED");
  			  
          Map<String, Object> params2 = new HashMap<String, Object>();
  
          if (searchResult instanceof VkontakteVideoResult) {
            params2.put("access_token", VkontakteLoginProvider.getAccessToken());
          }
          // Video results exclude WEBM and add the same selection parameters as torrents, so the
          // player URL can be resolved to a suitable format.
          if (searchResult instanceof IVideoSearchResult) {
            params2.put("DISALLOWED_FORMATS", "WEBM");
            params2.putAll(getDownloadTorrentParameterMap(searchResult));
          }
          String playerUrl = searchResult.getPlayerUrl((Map) params2);
          // A torrent-style URL, e.g. "torrent:2:5:H@u", plays torrent H from URL u with file
          // index "2:5", never play-only.
          if (playerUrl.startsWith(TORRENT)) {
            int indexSeparator = playerUrl.indexOf('@');
            String[] parts = playerUrl.substring(0, indexSeparator).split(":");
            String newPlayerUrl = playerUrl.substring(indexSeparator + 1);
            handleTorrent(searchResult.getId(), parts[3], download, new ArrayList<String>(Arrays.asList(parts[1] + ":" + parts[2])), newPlayerUrl, false, preload);
          } else {
            // A null result means a newer probe replaced this one, so nothing is streamed.
            Object[] res = getExtension(new URL(playerUrl), 10, 10*1000, CHANGER);
            if (res != null) {
              String ext = (String) res[1];
              final URLConnection conn = (URLConnection) res[0];
              // The name "<millis>.<id>.<ext>" is what copyVideoToDone later splits to file the
              // finished download under "done/<id>".
              String filename = System.currentTimeMillis() + "." + searchResult.getId() + "." + ext;
              File targetFile = new File(downloadDir, filename);
              
              // The stream factory serves the connection already opened by the probe. Ranged reads
              // return null and range support is reported as absent. When the file is complete it
              // is copied to the done folder.
              DiskManagerFileInfoStreamDirect streamFile = new  DiskManagerFileInfoStreamDirect(new DiskManagerFileInfoStreamDirect.StreamFactory() {
                
                @Override
                public void destroyed(Object arg0) {
                }
                
                @Override
                public DiskManagerFileInfoStreamDirect.StreamFactory.StreamDetails getStream(Object arg0) throws IOException {
                  return new DiskManagerFileInfoStreamDirect.StreamFactory.StreamDetails() {
                    
                    @Override
                    public InputStream getStream(long arg0) throws IOException {
                      return null;
                    }
                    
                    @Override
                    public InputStream getStream() {
                      try {
                        return conn.getInputStream();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                      return null;
                    }
    
                    @Override
                    public boolean hasFailed() {
                      return false;
                    }
                    
                    @Override
                    public boolean isSupportRange() {
                      return false;
                    }
                  };
                }
              }, targetFile, conn.getContentLength(), searchResult.getId(), new DiskManagerFileInfoStreamDirect.DiskManagerFileInfoStreamListener() {
                
                @Override
                public void downloadComplete(File file) {
                  try {
                  copyVideoToDone(file);
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              });

              AzureusContentFile file = new AzureusContentFile() {

                @Override
                public Object getProperty(String arg0) {
                  return null;
                }

                @Override
                public DiskManagerFileInfo getFile() {
                  return streamFile;
                }
              };
              // The stream's length is stored as the result's size before the result is saved.
              searchResult.setSizeLong(streamFile.getLength());
              OpenMyPageListener.saveFile(searchResult);
              PluginInterface mediaServerPlugin = PlayUtils.getUPnPPluginInterface();    			
              if (mediaServerPlugin == null) {
                logger.error("Media server plugin not found");
              } else {
                DownloadManager.instance().setCurrentDownloadPlaying(searchResult.getId());
                // Every file added before is removed from the media server before the new one is
                // added, under the list's monitor so two starts do not interleave.
                synchronized (addedContent) {
                  for (AzureusContentFile oldFile : addedContent) {
                    mediaServerPlugin.getIPC().invoke("removeContent", new Object[] {oldFile});
                  }
                  mediaServerPlugin.getIPC().invoke("addContent", new Object[] {file});
                  addedContent.add(file);
                }
                // The media server's URL for the stream file is what StreamManager plays.
                URL contentUrl = PlayUtils.getMediaServerContentURL(streamFile);
                StreamManager.getSingleton().stream(streamFile, contentUrl, searchResult.getId(), false, searchResult.getName(), STREAM_MANAGER_DOWNLOAD_LISTENER);
              }      
            }
          }
  			} else {
  			  StatsManager.statIncrement("VIDEO_PLAYBACK_STARTED_DONE");
  			  BrowserFunctionInvoker.setPlayerDownloadProgress(searchResult.getId(), 100.0);
  				String name = Html2Text.fixLine(searchResult.getName());
          PluginInterface player = PlayUtils.getPlayerPluginInterface(false);
  				final String path = videoFile.getAbsolutePath();
  				// A size of 0 is filled in from the finished file's length.
  				if (searchResult.getSizeLong() == 0) {
  				  searchResult.setSizeLong(videoFile.length());
  				}
          DownloadManager.instance().setCurrentDownloadPlaying(searchResult.getId());
  				// Without a player plugin, the player is installed on the SWT thread and the video
  				// plays once installation finishes.
  				if (player == null) {
            // player isn't installed
            Utils.execSWTThreadLater(0, new AERunnable() {
              public void runSupport() {
                TorrentListViewsUtils.installEMP(name, new Runnable() {
                  public void run() {
                    MainWindow.playVideo(path, searchResult.getId(), name, false);
                  }
                });
              }
            });
            
          } else {
            // player is installed
            MainWindow.playVideo(path, searchResult.getId(), name, false);
  				}
  			}
			}

		} else {
		  handleVideoPlayerOperation(opid, params);
		}
	}

  /**
   * Sport torrents always report "movie". Other results use the download's type when one exists
   * and their search type otherwise.
   */
  private static String getType(SearchResult searchResult, IDownload download) {
    return (searchResult instanceof SportTorrentSearchResult) ? "movie" : download != null ? download.getType() : searchResult.getSearchType();
  }

  /**
   * Non-torrent results get "disabled". Torrents get "true" only when a download exists and is not
   * play-only, else "false".
   */
  private static String getDownloading(SearchResult searchResult, IDownload download) {
    String downloading = "disabled";
    if (searchResult instanceof ITorrentsSearchResult) {
      downloading = String.valueOf(download != null && !download.isPlayOnly());
    }
    return downloading;
  }

  /**
   * Loads a torrent once the core is running. The URL is the referer, and the hash, file indexes
   * (only when non-empty) and preload flag travel as additional properties. fileIndexes must be
   * non-null because the log line calls toString on it. A null download flag registers the
   * listener but loads nothing.
   */
  private void handleTorrent(final String searchResultId, final String hash, final Boolean download,
      final List<String> fileIndexes, String url, final boolean playOnly, final boolean preload) {
    logger.debug("Video starting procedure log: PlayListener::handleTorrent(id="
        + searchResultId + ", hash=" + hash + ", downloadOnly=" + download + ", fileIndexes="
        + fileIndexes.toString() + ", playerUrl=" + url + ")");
    final DownloadUrlInfo dlInfo = new DownloadUrlInfoContentNetwork(url,  ContentNetworkManagerFactory.getSingleton().getContentNetwork(context.getContentNetworkID()));
		dlInfo.setReferer(url);
		dlInfo.setAdditionalProperty("hash", hash);
		if (fileIndexes != null && !fileIndexes.isEmpty()) {
			dlInfo.setAdditionalProperty("index", fileIndexes);
		}
    dlInfo.setAdditionalProperty("preload", preload);
		// we autostart only if we have to play
		AzureusCoreFactory.addCoreRunningListener( new AzureusCoreRunningListener() {
			public void azureusCoreRunning( AzureusCore core ) {
			  logger.debug("Video starting procedure log: PlayListener::handleTorrent(...), into azureusCoreRunning");
        System.out.println("KEY HASH: " + hash);
				if (download != null) {
					if (!download) {
					 StatsManager.statIncrement("TORRENT_PLAYING_STARTED");
					}
					// For a play (download false), the three negated flags are true. For a
					// download they are false, and playOnly is passed through unchanged.
					TorrentUIUtilsV3.loadTorrent(dlInfo, searchResultId, !download, false, !download, playOnly);
				}
			}
		});
	}

  /**
   * Closes the video player and audio players, and cleans up the previous download, when the
   * requested id differs from the one playing or is null. A FileDownload's temp file is deleted
   * when it is play-only or done. Replaying the current id keeps everything as it is.
   */
  private void hidePlayerIfOtherId(String id) {
    String currentId = DownloadManager.instance().getCurrentDownloadPlaying();
    if (id == null || !id.equals(currentId)) {
      VideoPlayer videoPlayer = browser.getVideoPlayer();
      if (videoPlayer != null)
        videoPlayer.closePlayer(false);

      getPlayersContainer().stopAndRemoveAllPlayers();

      IDownload playingDownload = DownloadManager.instance().getDownload(currentId);
      if (playingDownload instanceof FileDownload) {
        if (playingDownload.isPlayOnly() || "done".equals(playingDownload.getStatus())) {
          ((FileDownload) playingDownload).deleteTempFile();
        }
      }
      BrowserFunctionInvoker.setPlayerToDefault();
    }
  }

	/**
	 * Audio controls keyed by the result id's player in playersContainer. A play request that is a
	 * download only counts a stat. A play without a player sets the track and starts a new player
	 * after stopping the others, while a paused existing player is resumed. Seek, volume, pause
	 * and resume act only when a player exists, except a seek start.
	 */
	private void handleAudio(final String opid, Map params,
			SearchResult searchResult, String artworkUrl) throws Exception {
		AdvancedPlayer player = getPlayersContainer().getById(searchResult.getId());
		if ("play".equals(opid)) {
		  Boolean download = (Boolean) params.get("download");
		  if (download != null && download) {
		    StatsManager.statIncrement("MUSIC_DOWNLOADING_STARTED");
		    return;
      }
			Utils.execSWTThread(new AERunnable() {
				@Override
				public void runSupport() {
				  VideoPlayer videoPlayer = browser.getVideoPlayer();
					if (!videoPlayer.isNull()) {
						videoPlayer.closePlayer(true);
					}
				}
			}, false);

			if (player == null) {
			  
			  StatsManager.statIncrement("MUSIC_PLAYBACK_STARTED");

				IDownload dm = DownloadManager.instance().getDownload(searchResult.getId());
				
				Map<String,String> nameMap = ru.normevel.search.zona.Utils.getInternationalizedTitle(
				    searchResult.getNameMap(), searchResult.getName());

				String name = JSON.toString(nameMap);
				
				Map<String,Object> trackParams = new HashMap<String,Object>();
				
				IQueueStrategy strategy = MusicQueueProvider.INSTANCE.getCurrentStrategy();
				trackParams.put("repeat", strategy.isRepeating());
				trackParams.put("shuffle", strategy.isShuffling());
				String newId = null;
				// Album membership is checked under the audio result's new id when it has one. If
				// the album results lack it, the music data for the current page is initialized
				// and waited for first. An audio result still missing has its new id cleared, and
				// is re-saved if already stored.
				if (searchResult instanceof VkontakteAudioResult) {
					newId = ((VkontakteAudioResult) searchResult).getNewId();
				}
				if (StringHelper.isEmpty(newId)) {
					newId = searchResult.getId();
				}
        if (SearchListener.getAlbumResult(newId) == null) {
          SearchListener.initMusic(PageListener.getPageKey(), null).join();
          SearchResult albumResult = SearchListener.getAlbumResult(newId);
          trackParams.put("add", albumResult != null);
          if (albumResult == null && searchResult instanceof VkontakteAudioResult) {
            searchResult.setNewId(null);
            if (OpenMyPageListener.hasResult(searchResult.getId())) {
              OpenMyPageListener.saveFile(searchResult);
            }
          }
        } else {
          trackParams.put("add", true);
        }
        
				// dm must exist here, as isPlayOnly and getType are called on it.
				String downloading = String.valueOf(!dm.isPlayOnly());
				BrowserFunctionInvoker.setTrack(searchResult.getId(), name, searchResult.getDesc(),
						artworkUrl, (String) params.get("id"), downloading, dm.getType(), getVolume(), getMute(), JSON.toString(trackParams));
				setTrackPreview(searchResult);
				
				getPlayersContainer().stopAndRemoveAllPlayers();
				startNewPlayer(searchResult);
			} else {
				if (player.isPaused()) {
				 	player.unpause();
				}
			}
		} else if ("pause".equals(opid)) {
		  if (player != null) {
        player.pause();
      }
		} else if ("resume".equals(opid)) {
      if (player != null) {
        player.unpause();
      }
		} else if ("volume".equals(opid)) {
		  if (player != null) {
		    int volumeVal = Integer.parseInt((String) params.get("volume"));
        setVolume(volumeVal);
        Boolean newMute = ru.normevel.core.utils.Utils.getBool(params, "mute");
        setMute(newMute);
        // Muting sets the line gain to 0; otherwise the volume number itself is used as the gain.
        player.setLineGain(newMute ? 0.0f : volumeVal);
      }
		} else if ("startChangePosition".equals(opid)) {
     setPositionChanging(true);
      // With no player yet, one is created on the downloaded file and paused at once.
      if (player == null) {
        ValueHolder<AdvancedPlayer> playerRef = new ValueHolder<AdvancedPlayer>();
        FileDownload downloader = (FileDownload) DownloadManager.instance().getDownload(searchResult.getId());
        DownloadFileManager fileManager = downloader.getDownloadFileManager();
        PlaybackListenerImpl listener = new PlaybackListenerImpl(downloader, playerRef, searchResult);
        try {
          Player.createPlayer(playerRef, listener, searchResult.getId(), fileManager.getFile(), fileManager.getFileFullLength(), null);
          AdvancedPlayer newPlayer = playerRef.getValue();
          newPlayer.pause();
        } catch (JavaLayerException e) {
          e.printStackTrace();
        }
      }
    } else if ("stopChangePosition".equals(opid)) {
      // Without a player the flag stays true, since it is only cleared after a seek.
      if (player != null) {
        player.setPosition(Float.parseFloat((String) params.get("value")));
        setPositionChanging(false);
      }
    } else if ("shuffle".equals(opid)) {
			MusicQueueProvider.INSTANCE.getCurrentStrategy().setShuffling(ru.normevel.core.utils.Utils.getBool(params, "value"));
		} else if ("repeat".equals(opid)) {
		  MusicQueueProvider.INSTANCE.getCurrentStrategy().setRepeating(ru.normevel.core.utils.Utils.getBool(params, "value"));
		}	
	}

  public static void handleUrl(URL url) throws IOException {
    handleUrl(url, null, null);
  }

  /**
   * Wraps a URL as a non-play-only result, so it is kept as a download. The display name is
   * nameFromMap or, when that is empty, the file name from the URL, and that file name also
   * decides playability and audio. Then the downloads page opens.
   */
  public static SearchResult handleUrl(URL url, String contentType, String nameFromMap)
      throws IOException {
    String externalForm = url.toExternalForm();
    String filename = DownloadFileManager.getFileName(externalForm);
    String saveName = nameFromMap;
    if (StringHelper.isEmpty(nameFromMap)) {
      saveName = filename;
    }
    UrlSearchResult fileSearchResult = new UrlSearchResult(externalForm, contentType, saveName,
        PlayUtils.isPlayable(filename), PlayUtils.isAudioFile(filename));
    fileSearchResult.setPlayOnly(false);
    handleUrl(fileSearchResult);
    return fileSearchResult;
  }

  private static void handleUrl(UrlSearchResult searchResult) {
    try {
      OpenMyPageListener.addResult(searchResult);
      IDownload dm = DownloadManager.instance().getDownload(searchResult.getId());
      String page = "active";
      // Music downloads open the "music" page, and everything else the "active" page.
      if (dm != null && dm.isMusic()) {
        page = "music";
      }
      MyDownloadsListener.openDownloadPage(page, PageListener.getPageKey());
    } catch (Exception e) {
      e.printStackTrace();
      BrowserFunctionInvoker.showError(e.getMessage());
    }
  }

  /**
   * Fetches the cover on a thread named "<id>.cover" so the audio start does not wait for it. The
   * result is re-saved if fetching changed it, and errors are only printed.
   */
  private void setTrackPreview(final SearchResult searchResult) {
	  Thread thread = new Thread(new Runnable() {
	  	@Override
	  	public void run() {
  			try {
  				String coverUrl = searchResult.getCoverUrl();
  				BrowserFunctionInvoker.setTrackPreview(searchResult.getId(), coverUrl);
  				if (searchResult.isDirty()) {
  					OpenMyPageListener.saveFile(searchResult);
  				}
  			} catch (Exception lfe) {
  				System.err.println("LASTFM ERROR " + lfe);
  			}
  		}
  	}, searchResult.getId() + ".cover");
	  thread.start();
  }

	public static boolean isVideoFileExists(String id) {
    return getVideoFile(id) != null;
  }

  /**
   * Same lookup as handleVideo: the first non-empty file in "video/done/<id>". The "video"
   * directory is created if missing.
   */
  public static File getVideoFile(String id) {
    File downloadDir = getDownloadDir("video", true);
    
    File doneFolder = new File(downloadDir, "done");
    File videoFolder = new File(doneFolder, id);
    File videoFile = null;
    if (videoFolder.exists()) {
      File[] listFiles = videoFolder.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isFile() && pathname.length() > 0;
        }
      });
      if (listFiles != null && listFiles.length > 0 && listFiles[0].length() > 0) {
        videoFile = listFiles[0];
      }
    }
    return videoFile;
  }

	/**
	 * The id is marked as playing before the queue starts the player.
	 */
	private void startNewPlayer(SearchResult searchResult) throws IOException {
	  DownloadManager.instance().setCurrentDownloadPlaying(searchResult.getId());
	  playRunnableQueue.startNew(new PlayRunnable(searchResult));
  }
	
	/**
	 * Subdirectory of the default save path, created with parents when mkdirs is set and it is
	 * missing.
	 */
	public static File getDownloadDir(String name, boolean mkdirs) {
		File dir = new File(getDownloadDir(mkdirs), name);
		if (mkdirs && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getDownloadDir(boolean mkdirs) {
		// The default save path comes from the configuration, so every video, done and free-space
		// path follows that setting.
		String savePath = COConfigurationManager.getStringParameter("Default save path");
		File dir = new File(savePath);
		if (mkdirs && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * Default save path as read when this instance is created.
	 */
	Object defSavePathObject = COConfigurationManager.getStringParameter("Default save path");
	/**
	 * Files a finished stream under "video/done/<id>". The text before the first dot is dropped
	 * and the folder is named from the rest up to the last dot. Example: "123.abc.mp4" becomes
	 * folder "abc" holding "abc.mp4". An id with dots such as "a.b" still gives folder "a.b",
	 * because the last dot is used. getVideoFile then finds the copy.
	 */
	public static void copyVideoToDone(File file) throws IOException {
	  File videoFolder = new File(getDownloadDir("video", true), "done");
    if (!videoFolder.exists()) {
      videoFolder.mkdir();
    }
    
    String name = file.getName();
    name = name.substring(name.indexOf(".") + 1);
    int lastDot = name.lastIndexOf('.');
    File videoDirFolder = new File(videoFolder, name.substring(0, lastDot));
    videoDirFolder.mkdir();

    FileHelper.copyFile(file, new File(videoDirFolder, name));
	}
}
