/*
 * Runs an embedded SWT web browser that serves as the application's page UI, alongside an embedded
 * or detached video player, user playlists and a registry of media players, all reached through
 * one static instance. registerBrowser builds that instance. The constructor calls init at once if
 * the parent is visible. Otherwise MainWindowListener hides the shell, shows the splash and
 * retries init on the display thread every second until it succeeds. init creates the Browser with
 * a navigation filter, wraps it in a BrowserContext and attaches the message listeners, including
 * any queued earlier by addListener or addMessageListener, and then loads the pending URL.
 * Playback requests become a "player"/"play" BrowserMessage handed to the PlayListener that
 * initPlayer creates, so initPlayer must have run first. Static copyResource helpers copy web
 * resources, and the images their CSS refers to, into a local directory.
 */
package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreRunningListener;
import com.galderia.azureus.core.cnetwork.ContentNetwork;
import com.galderia.azureus.core.cnetwork.ContentNetworkManagerFactory;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;
import com.galderia.azureus.ui.swt.browser.BrowserContext;
import com.galderia.azureus.ui.swt.browser.listener.ConfigListener;
import com.galderia.azureus.ui.swt.browser.listener.GameListener;
import com.galderia.azureus.ui.swt.browser.listener.LinkListener;
import com.galderia.azureus.ui.swt.browser.listener.LogListener;
import com.galderia.azureus.ui.swt.browser.listener.MyDownloadsListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.PlaylistListener;
import com.galderia.azureus.ui.swt.browser.listener.ReportListener;
import com.galderia.azureus.ui.swt.browser.listener.ResourceListener;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;
import com.galderia.azureus.ui.swt.browser.listener.SystemListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;
import com.galderia.azureus.ui.swt.browser.listener.TorrentListener;
import com.galderia.azureus.ui.swt.browser.listener.VkontakteListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.DefaultTopState;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListenerStateDownloadZSolr;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;
import com.galderia.azureus.ui.swt.browser.listener.user.UserListener;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstaller;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstallerListener;
import com.galderia.azureus.util.PlayUtils;
import com.galderia.azureus.util.UrlFilter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.XULRunnerInitializer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.core3.util.TorrentUtils;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginManager;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.ui.swt.TorrentUtil;
import org.lanlelin.azureus2.ui.swt.associations.AssociationChecker;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindowListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.broadcast.BroadcastInfo;
import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.broadcast.BroadcastState;
import ru.normevel.broadcast.IBroadcastParser;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.EmptyImage;
import ru.normevel.search.image.MusicEmptyImage;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.EpisodeUtils;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.searchsource.ISearchSourceCallback;
import ru.normevel.search.zona.searchsource.ISolrPluginLoader;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.torrentino.TorrentinoSearchResult;
import ru.normevel.torrents.TorrentsSearchResult;
import ru.quasatec.advert.Admulti;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.IDownload;
import ru.quasatec.download.TorrentDownloadManager;
import ru.quasatec.feature.notifications.NotificationListener;
import ru.quasatec.feature.notifications.NotificationManager;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.swt.IPlayerCreator;
import ru.quasatec.plugins.SolrPluginLoader;
import ru.quasatec.update.UpdateReporter;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.utils.FileInfoUploader;
import ru.quasatec.variables.Variable;

public class ZonaBrowser {

	private static final Logger logger = LoggerFactory.getLogger(ZonaBrowser.class);

	/**
	 * The single live instance. registerBrowser replaces it after closing the previous browser,
	 * and getInstance throws until one has been registered.
	 */
	private static ZonaBrowser _instance;

	private static final String FILE_ONE_SLASH = "file:/";

	private static final String FILE_THREE_SLASHES = "file:///";

	public static final String ZONA_HTML = "index.html";

	public static final String NOTIFICATION_HTML = "notification.html";

	/**
	 * Holder handed by reference to EmptyImage in init (NO_COVER_MUSIC goes to MusicEmptyImage),
	 * so both sides read whatever value is later put into the same holder object.
	 */
	public static final ValueHolder<String> NO_COVER = new ValueHolder<String>();

	public static final ValueHolder<String> NO_COVER_MUSIC = new ValueHolder<String>();

	/**
	 * Group 1 captures the href of a link tag or the src of a script tag. The reluctant
	 * quantifiers make each match stop at the first closing quote and first tag end.
	 */
	public static final Pattern[] PATTERNS = { Pattern.compile("<link .*?href=\"(.*?)\".*?/>"), Pattern.compile("<script .*?src=\"(.*?)\".*?></script>") };

	/**
	 * Matches url(...) after a colon or whitespace; the class also accepts a literal '+'. Group 1
	 * may not contain '+' or '%', so url(a+b) does not match. For example "background:
	 * url('img/a.png')" yields "'img/a.png'", which parseCss then unquotes.
	 */
	private static final Pattern IMAGE = Pattern.compile("[:\\s+]url\\(([^\\+%]*?)\\)");

	/**
	 * Incremented once for every url() match parseCss finds, including duplicates and matches it
	 * later drops because they contain a quote.
	 */
	public static final AtomicInteger IMAGES_COUNT = new AtomicInteger(0);

	/**
	 * "UTF8" is a charset alias Java accepts for UTF-8. It is used both for the Charset below and
	 * for URL decoding in the location filter.
	 */
	public static final String ENCODING = "UTF8";

	private static final Charset UTF8 = Charset.forName(ENCODING);

	public static final int TRACK_BAR_WIDTH = 200;

	/**
	 * One shared FormData object that holds the mini-player geometry. initPlayer fills its
	 * attachments, and attachPlayer reapplies it every time the player returns to mini mode.
	 */
	public static final FormData MINI_PLAYER_FORM_DATA = new FormData();

	/**
	 * The mini-player geometry is overwritten by initPlayer. X is an offset from the left edge,
	 * and Y is a negative offset from the bottom. With the defaults, the player's top sits 266 px
	 * above the bottom, its bottom 116 px above the bottom (-266 + 150), and it spans 24 to 224 px
	 * from the left.
	 */
	public static int MINI_PLAYER_WIDTH = TRACK_BAR_WIDTH;

	public static int MINI_PLAYER_HEIGHT = 150;

	public static int MINI_PLAYER_X = 24;

	public static int MINI_PLAYER_Y = -266;

	/**
	 * Зарегистрированные медиаплееры по идентификатору.
	 */
	private Map<String, IMediaPlayer> mediaPlayers = new HashMap<String, IMediaPlayer>();

	/**
	 * Fallback for initCurrentMediaPlayer when neither a lookup nor a plugin install yields a
	 * player. It is set by registerMediaPlayer with defaultPlayer true, and the last such call
	 * wins.
	 */
	private IMediaPlayer defaultMediaPlayer = null;

	private IMediaPlayer currentMediaPlayer = null;

	private IPlayerCreator playerCreator;

	/**
	 * Stays null until init has created it. init returns at once while this widget exists and is
	 * not disposed.
	 */
	private Browser browser;

	private Composite cParent;

	/**
	 * The same composite as cParent. It receives the FormLayout, and both the browser and the
	 * player composite are laid out inside it.
	 */
	private Composite cArea;

	private Display display;

	private Composite playerComposite;

	/**
	 * Created on the display thread by initPlayer, or directly on the composite by
	 * registerFakeBrowser. getNext, playNext and the show/hide methods dereference it.
	 */
	private VideoPlayer videoPlayer;
	
	/**
	 * Records the last show or hide request, not the composite's real visibility. showVideoPlayer
	 * sets it true even when the composite stays hidden because the player is not in mini mode.
	 */
	private boolean isVideoPlayerVisible = false;

	private FormLayout formLayout;

	/**
	 * The first URL given to setURL or setStartURL. restart reloads it with a fresh rand
	 * parameter.
	 */
	private String sStartURL;

	private BrowserContext context;

	/**
	 * The last URL requested through setURL. It is kept even while the browser is still null so
	 * that init can load it, and it takes precedence over sStartURL there.
	 */
	private String urlToUse;

	private boolean forceVisibleAfterLoad = true;

	/**
	 * Holds loading listeners registered before the context exists. init attaches them after its
	 * own listener. delayedMessageListeners does the same for message listeners.
	 */
	private List<BrowserContext.loadingListener> delayed;

	private List<AbstractBrowserMessageListener> delayedMessageListeners;

	private SearchListener searchListener;

	/**
	 * When true, the player lives in the separate playerShell, and switchToBrowser closes that
	 * shell. When false, switchToPlayer stretches the composite over the whole area, and
	 * attachPlayer shrinks it back to mini size.
	 */
	private boolean detachPlayer = true;

	private Shell playerShell;

	private PlayListener playListener;

	/**
	 * A LinkedHashMap keeps insertion order, so the two favorites lists come first, followed by
	 * loaded or added lists. That same order is written by savePlaylists.
	 */
	private Map<String, Playlist> playlists;

	private Playlist currentPlaylist = null;

	private boolean incorrectStop;

	/**
	 * Becomes true only at the end of a successful init, once all listeners are attached.
	 * isInitialized checks it through the static instance.
	 */
	private boolean initialized;

	/**
	 * Set when browser creation fails with an SWTError. Other failures return false without
	 * setting it.
	 */
	private boolean initFailed;

	private boolean minimized;

	private ConfigListener configListener;

	/**
	 * Both server URLs are fetched lazily over IPC from the plugin with id "zhtml" and cached.
	 * While the plugin is missing or the call fails, they stay null and are requested again on the
	 * next call.
	 */
	private String webServerUrl;

	private String webServerIndexUrl;
	
	public static boolean isInitialized() {
			// Reports false when no instance is registered, and also while init has not yet
			// finished on the registered one.
			return _instance != null && _instance.initialized;
	}

	public ConfigListener getConfigListener() {
		return configListener;
	}

	public static ZonaBrowser registerFakeBrowser() {
		// With a null parent the constructor returns at once, so the instance gets no browser, no
		// context, no layout and no playlists map.
		return registerFakeBrowser(null);
	}

	public static ZonaBrowser registerFakeBrowser(Composite composite) {
		// With a real composite, registerBrowser builds the normal instance, and then a
		// VideoPlayer is placed directly on that composite rather than on a player composite.
		ZonaBrowser zonaBrowser = registerBrowser(composite);
		if (composite != null) {
			zonaBrowser.videoPlayer = new VideoPlayer(composite);
		}
		return zonaBrowser;
	}

	public static ZonaBrowser registerBrowser(Composite composite) {
		// Closes the previous instance's browser before replacing it. The old instance's players,
		// listeners and playlists are not released here.
		System.out.println("Registering ZonaBrowser...");
		if (_instance != null) {
			_instance.dispose();
		}

		_instance = new ZonaBrowser(composite);
		return _instance;
	}

	public static ZonaBrowser getInstance() {
		// Throws IllegalStateException rather than returning null when registerBrowser has not
		// been called yet.
		if (_instance != null) {
			return _instance;
		}
		throw new IllegalStateException("ZonaBrowser must be registered first");
	}

	public PlayListener getPlayListener() {
		return playListener;
	}

	private void dispose() {
		// Only closes the browser widget, and skips that when the widget is missing or already
		// disposed.
		if (browser != null && !browser.isDisposed()) {
			browser.close();
		}
	}

	private ZonaBrowser(Composite cParent) {
		// With a null parent nothing is set up. Otherwise init runs immediately only when the
		// parent is already visible, and the main window listener covers the case where it is not.
		if (cParent == null) {
			System.err.println("ZonaBrowser parent is null");
			return;
		}
		this.cParent = cParent;
		cArea = this.cParent;
		formLayout = new FormLayout();
		cArea.setLayout(formLayout);

		if (this.cParent.isVisible()) {
			init();
		}
		// MainWindowListener performs the deferred init and splash handling when the main window
		// is about to open.
		UIFunctionsManagerSWT.getUIFunctionsSWT().getMainWindow()
				.addMainWindowListener(new MainWindowListener(this));

		// The two favorites playlists always exist under fixed ids. loadPlaylists later overwrites
		// them by id with the saved versions.
		playlists = new LinkedHashMap<String, Playlist>();
		Playlist fvPlaylist = new Playlist("favorites_video", "избранное", "video");
		Playlist faPlaylist = new Playlist("favorites_audio", "избранное", "audio");
		playlists.put(fvPlaylist.getId(), fvPlaylist);
		playlists.put(faPlaylist.getId(), faPlaylist);
	}

	/**
	 * Guarded by its own monitor, both when adding listeners and while notifying them.
	 */
	private ArrayList<IJavaScriptInitializeListener> jsListeners = new ArrayList<IJavaScriptInitializeListener>();

	/**
	 * Notifies listeners on a new thread named "onJavaScriptInitialized", so the caller is not
	 * blocked. An exception from one listener is printed and does not stop the rest. Because the
	 * lock is held for the whole loop, registrations from other threads wait until every listener
	 * has returned.
	 */
	public void onJavaScriptInitialized() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (jsListeners) {
					for (IJavaScriptInitializeListener listener : jsListeners) {
						if (listener != null) {
							try {
								listener.onJavaScriptInitialized();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}, "onJavaScriptInitialized")).start();
	}

	public void addJavaScriptInitialized(IJavaScriptInitializeListener listener) {
		// Uses contains, which compares with equals, so registering the same listener twice keeps
		// a single entry. init relies on this when it adds settingsListener and userListener.
		synchronized (jsListeners) {
			if (!jsListeners.contains(listener)) {
				jsListeners.add(listener);
			}
		}
	}

	/**
	 * Serves both as the main window listener and as the splash hide listener. It saves the
	 * shell's position and maximized state before moving the shell off screen, and restores both
	 * in onHide.
	 */
	private static final class MainWindowListener implements IMainWindowListener, Splash.IHideListener {

		private ZonaBrowser zonaBrowser;

		private Point location;

		private boolean isMaximized;

		public MainWindowListener(final ZonaBrowser zonaBrowser) {
			this.zonaBrowser = zonaBrowser;
		}

		public void onEvent(MainWindowEvent eventType, IMainWindow mainWindow) {
			// Only ON_BEFORE_OPEN is handled. A null browser means init has not succeeded yet, so
			// the shell is hidden and init is retried in the background.
			if (MainWindowEvent.ON_BEFORE_OPEN == eventType) {
				if (zonaBrowser.browser == null) {
					final Shell shell = zonaBrowser.cParent.getShell();
					location = shell.getLocation();
					isMaximized = shell.getMaximized();
					// прячем окно за пределами экрана до скрытия заставки
					shell.setLocation(-99999, 0);
					// The startup language is determined before the splash is shown.
					SettingsListener.getInstance().determineStartupLanguage();
					Splash.show(Display.getDefault(), this);

					new Thread(new Runnable() {
						@Override
						public void run() {
							// A one-element array lets the display-thread runnable hand init's
							// result back to this thread. The loop reads the flag right after the
							// execSWTThread call returns, so it relies on init having already run
							// by then.
							final boolean[] initSuccess = new boolean[] { false };
							do {
								org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new Runnable() {
									@Override
									public void run() {
										initSuccess[0] = zonaBrowser.init();
									}
								}, false);

								try {
									// Retries with no upper limit, one second apart. init returns
									// false while the provider plugin or the runtime path is
									// unavailable, and also when browser creation fails.
									if (!initSuccess[0]) {
										Thread.sleep(1000);
										System.err.println("zxulrunner isn't loaded, waiting...");
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (!initSuccess[0]);
						}
					}, "browser-init").start();
				} else {
					Shell shell = zonaBrowser.cParent.getShell();
					// When the browser already exists, the shell is moved to (0, 0) only if its
					// bounds do not overlap its monitor's bounds at all.
					if (!shell.getMonitor().getBounds().intersects(shell.getBounds())) {
						shell.setLocation(new Point(0, 0));
					}
				}
			}
		}// onEvent

		public void onHide() {
			// The shell is restored on the display thread. The association check then runs on the
			// thread that called onHide.
			zonaBrowser.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = zonaBrowser.cParent.getShell();
					shell.setLocation(location);
					shell.setMaximized(isMaximized);
					shell.setVisible(true);// показываем
				}
			});
			AssociationChecker.checkAssociations();
		}
	}// MainWindowListener

	public static interface IJavaScriptInitializeListener {
		public void onJavaScriptInitialized();
	}

	public boolean isStoppedIncorrectly() {
		// Set by setStoppedIncorrectly. The class does not reset it.
		return incorrectStop;
	}

	public void setStoppedIncorrectly() {
		incorrectStop = true;
	}

	public void savePlaylists() {
		// Overwrites playlists.json in the user directory with every playlist, favorites included,
		// as one JSON array. Any exception is printed and swallowed.
		File file = getPlaylistsFile();
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8))) {
			bw.write(JSON.toString(new ArrayList<Playlist>(playlists.values())));
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadPlaylists() {
		// Saved favorites replace the built-in ones by id. Only playlists that are not favorites
		// and belong to group "video" or "audio" are listed for the page, while every entry is
		// stored. The result is pushed to the page through the context, so init must have created
		// it.
		List<Map<String, Object>> videoItems = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> audioItems = new ArrayList<Map<String, Object>>();
		File file = getPlaylistsFile();
		if (file.exists()) {
			try {
				// The file is read through its file URL with FileDownload. Only IOException is
				// caught here.
				String json = FileDownload.downloadUrl(file.toURI().toURL().toExternalForm(), UTF8);
				for (Object entry : (Object[]) JSON.parse(json)) {
					Playlist playlist = new Playlist((Map<String, String>) entry);
					Map<String, Object> item = new LinkedHashMap<String, Object>(2);
					String id = playlist.getId();
					item.put("id", id);
					item.put("title", playlist.getTitle());
					// An id starting with "favorites" keeps the list out of the page's user lists,
					// but it is still stored in the map.
					if ("video".equals(playlist.getGroup()) && !id.startsWith("favorites")) {
						videoItems.add(item);
					} else if ("audio".equals(playlist.getGroup()) && !id.startsWith("favorites")) {
						audioItems.add(item);
					}
					playlists.put(playlist.getId(), playlist);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Map<String, Object> videoGroup = new LinkedHashMap<String, Object>();
		// "count" is sent as "0" for both groups, whatever the number of items.
		videoGroup.put("count", "0");
		videoGroup.put("items", videoItems);
		Map<String, Object> audioGroup = new LinkedHashMap<String, Object>();
		audioGroup.put("count", "0");
		audioGroup.put("items", audioItems);
		Map<String, Object> json = new LinkedHashMap<String, Object>(2);
		json.put("video", videoGroup);
		json.put("audio", audioGroup);
		// Produces a call such as
		// setUserPlaylists({"video":{"count":"0","items":[...]},"audio":{...}}) built from the map
		// above. It is printed to stdout and executed in the page.
		String script = "setUserPlaylists(" + JSON.toString(json) + ")";
		System.out.println(script);
		context.executeInBrowser(script);
	}

	public void setCurrentPlaylist(String id) {
		// An unknown id makes the current playlist null.
		currentPlaylist = playlists.get(id);
	}

	public Map<String, String> getNext(boolean prev) {
		// A null result makes the overload below use whatever the video player is currently
		// playing.
		return getNext(null, prev);
	}

	public Map<String, String> getNext(SearchResult sr, String episode) {
		// Results of any other type produce an empty map. A missing next episode also leaves the
		// map empty, and a next name without an SxxEyy tag yields only "torrent".
		if (!(sr instanceof ZonaTorrentSearchResult)) return Collections.emptyMap();
		Map<String, String> map = new HashMap<String, String>();
		String next = ((ZonaTorrentSearchResult) sr).nextEpisode(episode);
		if (next != null) {
			map.put("torrent", sr.getId());
			// Case-insensitive, and the digits are kept as written. For example "show.s02e05.mkv"
			// gives season "02" and episode "05".
			Matcher m = Pattern.compile("(?i)S(\\d+)E(\\d+)").matcher(next);
			if (m.find()) {
				map.put("season", m.group(1));
				map.put("episode", m.group(2));
			}
		}
		return map;
	}

	public Map<String, String> getNext(SearchResult sr, boolean prev) {
		// There are three cases. A begin index "season:episode" means an episode inside a series
		// torrent. A serial result without one starts from its first episode. Anything else steps
		// through the video files of a plain torrent download.
		if (sr == null) {
			sr = videoPlayer.getCurrentPlaying();
		}
		if (sr != null) {
			String beginIndex = sr.getBeginIndex();
			if (beginIndex != null) {
				String currentEpisode = null;
				int i = beginIndex.indexOf(":");
				String season = null;
				String episode = null;
				// Both numbers are padded to at least two digits. "1:3" becomes S01E03, and
				// "12:10" becomes S12E10. If the colon is missing or is the last character, season
				// and episode stay null and the method returns null.
				if (i != -1 && i < beginIndex.length() - 1) {
					season = beginIndex.substring(0, i);
					episode = beginIndex.substring(i + 1);
					currentEpisode = "S" + (season.length() < 2 ? ("0" + season) : season) + "E" + (episode.length() < 2 ? ("0" + episode) : episode);
				}
				if (sr instanceof ZonaTorrentSearchResult && season != null && episode != null) {
					String torrentId = null;
					// The moderation file name of the current episode is compared with each
					// candidate in the loop below.
					String currentFile = ((ZonaTorrentSearchResult) sr).getModerationFileName(Integer.parseInt(season), Integer.parseInt(episode));
					boolean skip = false;
					Map<String, String> map;
					// пропускаем эпизоды, указывающие на тот же файл
					do {
						// Asks PlayListener for the neighbouring episode. When that candidate lies
						// in the same torrent and maps to the same file, currentEpisode advances
						// to it and the loop asks again. It stops at a different file or at null,
						// and the last map, possibly null, is returned.
						map = getPlayListener().getNextEpisode(currentEpisode, prev);
						if (map != null) {
							torrentId = map.get("torrent");
							String nextSeason = map.get("season");
							String nextEpisode = map.get("episode");
							SearchResult nextResult = getSearchResult(torrentId);
							String nextFile = ((ZonaTorrentSearchResult) nextResult).getModerationFileName(Integer.parseInt(nextSeason), Integer.parseInt(nextEpisode));
							logger.debug("getNext: nextFile=" + nextFile);
							skip = sr.getId().equals(torrentId) && currentFile != null && currentFile.equals(nextFile);
							currentEpisode = "S" + ((nextSeason.length() < 2 ? ("0" + nextSeason) : nextSeason)) + "E" + ((nextEpisode.length() < 2 ? ("0" + nextEpisode) : nextEpisode));
						} else {
							skip = false;
						}
					} while (skip);
					return map;
				}
			} else if (sr instanceof ZonaTorrentSearchResult && ((ZonaTorrentSearchResult) sr).isSerial()) {
				// A series that has no position yet has no previous episode. For "next" it starts
				// from the first episode parsed from the episodes string.
				if (prev) return null;
				String episodes = ((ZonaTorrentSearchResult) sr).getEpisodes();
				if (!StringHelper.isEmpty(episodes)) {
					String firstEpisode = EpisodeUtils.getFirstEpisode(episodes);
					if (!StringHelper.isEmpty(firstEpisode)) {
						PairValue p = EpisodeInfo.parseEpisodeNum(firstEpisode);
						if (p != null) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("torrent", sr.getId());
							map.put("season", String.valueOf(p.getFirstValue()));
							map.put("episode", String.valueOf(p.getSecondValue()));
							return map;
						}
					}
				}
			} else {
				IDownload download = DownloadManager.instance().getDownload(sr.getId());
				if (download instanceof TorrentDownloadManager) {
					String playing = DownloadManager.instance().getCurrentDownloadPlaying();
					if (!StringHelper.isEmpty(playing)) {
						// The key of the download currently playing ends in "_" plus a file index.
						// For example "abc_3" yields index 3.
						String[] split = playing.split("_");
						if (split != null) {
							Integer index = Utils.toInt(split[split.length - 1], null);
							// Walks the torrent's video files in order. For "previous" it returns
							// the file just before the match. For "next" it returns the file just
							// after it. With no neighbour, the method returns null.
							Iterator<DiskManagerFileInfo> it = PlayUtils.getVideoFiles(((TorrentDownloadManager) download).getDownloadManager(), false).iterator();
							DiskManagerFileInfo previousFile = null;
							Map<String, String> map = null;
							while (it.hasNext()) {
								DiskManagerFileInfo dmfi = it.next();
								if (dmfi.getIndex() == index) {
									if (prev && previousFile != null) {
										map = new HashMap<String, String>();
										map.put("index", String.valueOf(previousFile.getIndex()));
										break;
									} else if (!prev && it.hasNext()) {
										dmfi = it.next();
										map = new HashMap<String, String>();
										map.put("index", String.valueOf(dmfi.getIndex()));
										break;
									}
								}
								previousFile = dmfi;
							}
							if (map != null) {
								map.put("torrent", sr.getId());
								return map;
							}
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	public boolean playNext() {
		return playNext(false);
	}

	public synchronized boolean playNext(boolean prev) {
		// Returns true only when something is currently playing as a TorrentsSearchResult and a
		// neighbour was found. Since play starts its own thread, true means the request was
		// queued, not that playback has begun.
		Map<String, String> m = getNext(prev);
		SearchResult sr = videoPlayer.getCurrentPlaying();
		if (sr instanceof TorrentsSearchResult && m != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("download", Boolean.FALSE);
			params.put("id", m.get("torrent"));
			// Serials are addressed by season and episode, and other torrents by file index.
			if (sr instanceof ZonaTorrentSearchResult && ((ZonaTorrentSearchResult) sr).isSerial()) {
				params.put("season", m.get("season"));
				params.put("episode", m.get("episode"));
			} else {
				params.put("index", m.get("index"));
			}
			play(params);
			return true;
		}
		return false;
	}

	public synchronized void preloadNext() {
		preloadNext(null);
	}

	public synchronized void preloadNext(Map<String, String> map) {
		// A null argument computes the next item. A null or empty map means there is nothing to
		// preload.
		Map<String, String> m = map;
		if (m == null) {
			m = getNext(false);
		}
		if (m == null || m.isEmpty()) {
			return;
		}
		if (m != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Always sends season and episode, with download and preload set, so the item is
			// fetched without switching playback to it.
			params.put("download", Boolean.TRUE);
			params.put("id", m.get("torrent"));
			params.put("season", m.get("season"));
			params.put("episode", m.get("episode"));
			params.put("preload", Boolean.TRUE);
			play(params);
		}
	}

	public void play(final Map<String, ? extends Object> playParams) {
		// Handing off to PlayListener happens on a new thread, so callers, including synchronized
		// playNext, return at once. playListener must have been created by initPlayer by the time
		// the message is handled.
		logger.debug("Video starting procedure log: ZonaBrowser::play(playParams=" + playParams + ")");
		(new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("Video starting procedure log: ZonaBrowser::play(playParams=" + playParams + "), inside thread code");
				final BrowserMessage message = new BrowserMessage("player", "play", playParams);
				// Before the first page has loaded, the message is handed over by a page-loaded
				// listener whose true result tells PageListener that it has handled the event.
				if (!PageListener.isFirstPageLoaded()) {
					// откладываем запуск до загрузки первой страницы
					PageListener.IPageListener l = new PageListener.IPageListener() {
						@Override
						public boolean pageLoaded() {
							// A non-empty "notification" parameter becomes the src of the
							// "notification" statistics frame before the play message is handled.
							String notification = (String) playParams.get("notification");
							if (!StringHelper.isEmpty(notification)) {
								BrowserFunctionInvoker.setStatisticFrameSrc("notification", notification);
							}
							playListener.handleMessage(message);
							return true;
						}
					};
					PageListener.addListener(l);
				} else {
					String notification = (String) playParams.get("notification");
					if (!StringHelper.isEmpty(notification)) {
						BrowserFunctionInvoker.setStatisticFrameSrc("notification", notification);
					}
					playListener.handleMessage(message);
				}
			}
		})).start();
	}

	/**
	 * Resolves the entity by id on a background thread. A serial is passed on as a whole. For a
	 * film, the best torrent is chosen, and the movie page opens when none exists. The page shown
	 * afterwards depends on autoplay, and failures are reported to the page as errors.
	 */
	public void handleEntity(final String id, final boolean autoplay) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ZonaEntitySearchResult esr = ZonaSearchProvider.getEntity(id, true);
					if (esr != null) {
						Map<String, Object> downloadTorrentParameterMap = new HashMap<String, Object>(PlayListener.getDownloadTorrentParameterMap(esr));
						Map<String, Object> operations = new HashMap<String, Object>();
						// Without autoplay the item is downloaded instead of played.
						operations.put("download", !autoplay);
						if (esr.isSerial()) {
							playListener.handleSearchResult(esr, "play", operations, null);
						} else {
							ZonaTorrentSearchResult tsr = esr.getBestTorrent(autoplay, downloadTorrentParameterMap);
							if (tsr != null) {
								playListener.handleSearchResult(tsr, "play", operations, null);
							} else {
								BrowserMessage message = new BrowserMessage("search", "openMoviePage", Collections.<String, Object> singletonMap("itemid", esr.getId()));
								searchListener.handleMessage(message);
							}
						}
						// Without autoplay, the downloads page opens on its "episode" or "movie"
						// section. With autoplay, an openEpisodePage or openMoviePage message is
						// dispatched, carrying the item id and the current page key.
						if (!autoplay) {
							MyDownloadsListener.openDownloadPage(esr.isSerial() ? "episode" : "movie", PageListener.getPageKey());
						} else {
							String operation = esr.isSerial() ? "openEpisodePage" : "openMoviePage";
							Map<String, Object> dataMap = new HashMap<String, Object>();
							dataMap.put("itemid", esr.getId());
							dataMap.put("pageKey", PageListener.getPageKey());
							BrowserMessage message = new BrowserMessage("search", operation, dataMap);
							getInstance().getContext().getDispatcher().dispatch(message);
						}
					} else {
						BrowserFunctionInvoker.showError(MessageText.getString("film.not_found2", new String[] { id }));
					}
				} catch (ZonaSearchException e) {
					BrowserFunctionInvoker.showError(MessageText.getString("Common.error.ZonaSearch"));
					e.printStackTrace();
				} // try
			}
		})).start();
	}

	public void playExternalTorrentino(final String hash, final boolean playNow) throws IOException {
		logger.debug("Video starting procedure log: ZonaBrowser::playExternalTorrentino (hash=" + hash + ")");
		// Fetches torrent info on the calling thread, and an IOException propagates to the caller.
		// A null result is logged and nothing else happens.
		final TorrentinoSearchResult searchResult = TorrentinoSearchResult.getTorrentInfo(hash);
		SearchListener.addSearchResult(searchResult);
		if (searchResult == null) {
			logger.error("SearchResult is null, hash={}", hash);
			return;
		}
		if (playNow) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("download", Boolean.FALSE);
			params.put("id", searchResult.getId());
			play(params);
		} else {
			// When playback is not wanted now, the torrent is opened in the download core once the
			// core is running, and the downloads page is shown.
			AzureusCoreFactory.addCoreRunningListener(new AzureusCoreRunningListener() {
				@Override
				public void azureusCoreRunning(AzureusCore core) {
					TorrentOpener.openTorrent(searchResult.getTorrent(), null);
					BrowserFunctionInvoker.openDownloadPage();
				}
			});
		}
	}

	private File getPlaylistsFile() {
		return FileUtil.getUserFile("playlists.json");
	}

	private boolean init() {
		// Returns true at once while a live browser exists, so repeated calls from getBrowser or
		// the retry loop create it only once.
		if (browser != null && !browser.isDisposed()) {
			return true;
		}
		try {
			// Returns false rather than failing when the provider plugin or the browser runtime
			// path is not available yet, which makes the MainWindowListener thread retry a second
			// later.
			Object o = AzureusCoreImpl.getSingleton().getProviderPlugin();
			if (o == null) {
				return false;
			}
			o = XULRunnerInitializer.getXulRunnerPath("zxulrunner10", "xul.dll");
			if (o == null) {
				return false;
			}
			SearchSourceRouter.getInstance().setSolrPluginLoader(new SolrPluginLoader());
			initialized = false;
			initFailed = false;

			// Search filter state and data providers are prepared before any page can use them.
			initUserDataDirectoryDependentClasses();

			// Closes an open video player just before the main window is destroyed.
			UIFunctionsManagerSWT.getUIFunctionsSWT().getMainWindow().addMainWindowListener(new IMainWindowListener() {
				public void onEvent(MainWindowEvent eventType, IMainWindow browserWindow) {
					if (MainWindowEvent.ON_BEFORE_DESTROY == eventType) {
						if (videoPlayer != null && videoPlayer.isPlayerCreated()) {
							videoPlayer.closePlayer(true);
						}
					} // if
				} // onEvent
			});

			// Attaches the browser to all four edges so that it fills the area.
			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(100, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			InitXMLLoader.INSTANCE.init();
			InitXMLLoader.INSTANCE.applyConfigParameters();
			// The style comes from the client's settings. It decides below whether a creation
			// failure aborts init or only makes it return false.
			int browserStyle = org.lanlelin.azureus2.ui.swt.Utils.getInitialBrowserStyle(SWT.NONE);
			System.err.println("Browser: browserStyle=" + browserStyle);
			try {
				display = cArea.getDisplay();
				browser = new Browser(cArea, browserStyle);
				// Every navigation starts cancelled and is allowed only in the cases below.
				// about:blank returns early with the navigation still cancelled, and any
				// exception, such as a malformed or unknown-protocol URL, is printed and leaves it
				// cancelled.
				browser.addLocationListener(new LocationListener() {
					public void changing(LocationEvent event) {
						event.doit = false;
						try {
							if (event.location != null && "about:blank".equals(event.location)) return;
							URL url = new URL(event.location);
							String protocol = url.getProtocol();
							// Loading the local web server's index page is allowed, compared on
							// the full external form of the URL.
							if (url.toExternalForm().equals(getWebServerIndexUrl())) {
								event.doit = true;
							} else if (protocol.equals("file")) {
								// The path is URL-decoded, so %20 becomes a space, and
								// canonicalized so that symlinks and ".." segments compare equal
								// to the local index file.
								File file1 = new File(URLDecoder.decode(url.getPath(), UTF8.name())).getCanonicalFile();
								if (file1.isFile()) {
									System.err.println("file1=" + file1);
									// A .torrent file is opened in the client once it checks out
									// as a torrent, while the browser itself does not navigate to
									// it.
									if (file1.getName().endsWith(".torrent")) {
										if (TorrentUtil.isFileTorrent(org.lanlelin.azureus2.ui.swt.Utils.findAnyShell(), file1, file1.getName(), false)) {
											TorrentUtils.readFromFile(file1, false);
											TorrentOpener.openTorrent(file1.getAbsolutePath(), null);
										}
									} else {
										File file2 = new File(getHtmlDir(), ZONA_HTML).getCanonicalFile();
										System.err.println("file2=" + file2);
										// Only the canonical html/index.html in the user directory
										// may load. Directories and missing files are not regular
										// files and stay cancelled.
										event.doit = file1.equals(file2);
									}
								}
							} else if (protocol.equals("sop")) {
								final String sopUrl = url.toString();
								// A "sop" URL is wrapped in an ad-hoc broadcast with a single link
								// to that URL. Its result is registered so that play can find it
								// by id, and playback starts while the navigation stays cancelled.
								BroadcastInfo info = new BroadcastInfo(new ArrayList<String>(Arrays.asList(MessageText
										.getString("broadcast.name.default"))), "zona_broadcast_handler_" + url.toString(), new Date(), BroadcastState.ONLINE,
										new HashMap<String, String>(), null) {
									@Override
									public List<BroadcastLink> parseBroadcastLinks(IBroadcastParser parser, Proxy proxy) throws IOException {
										List<BroadcastLink> l = new ArrayList<BroadcastLink>();
										l.add(new BroadcastLink(sopUrl, 0L, null, null));
										return l;
									}
								};
								BroadcastSearchResult bsr = new BroadcastSearchResult(info) {
									@Override
									public Map<String, Object> getBestBroadcastLink(Map<String, Object> options) throws IOException {
										List<BroadcastLink> l = broadcastInfo.parseBroadcastLinks(null, null);
										if (l != null && !l.isEmpty()) return l.get(0).getMap(this);
										return null;
									}
								};
								SearchListener.addSearchResult(bsr);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", bsr.getId());
								play(map);
							} else if (protocol.equals("magnet") || protocol.equals("zona")) {
							} else {
								// Other URLs are allowed only for the hosts and paths in this
								// condition, for example paths under /app/ on a subdomain of the
								// host in Variable.ZONA_RU. Magnet and "zona" URLs are left
								// cancelled by the empty branch above.
								event.location = "";
								if (url.getHost().endsWith(".admulti.com") || (url.getHost().endsWith("." + Variable.ZONA_RU.getValue()) && url.getPath().startsWith("/app/")) || url.toString().equals("http://login.vk.com/?act=logout") || url.toString().startsWith("http://vk.com/notifier.php")) {
									event.doit = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void changed(LocationEvent event) {
					}
				});
				System.err.println("Browser: Mozilla success");
			} catch (Throwable e) {
				// ThreadDeath is always rethrown. With style SWT.NONE the failure becomes an
				// SWTError, which the outer catch turns into initFailed and false. With any other
				// style init simply returns false.
				System.err.println("Browser: " + e.toString());
				if (e instanceof ThreadDeath) throw (ThreadDeath) e;
				if (browserStyle == SWT.NONE) {
					if (e instanceof SWTError) throw (SWTError) e;
					else throw new SWTError(e.toString());
				} else {
					return false;
				}
			}
			browser.setLayoutData(data);
		} catch (SWTError e) {
			System.err.println("Browser: " + e.toString());
			initFailed = true;
			return false;
		}

		// The context is created only once the browser exists. Every message listener below is
		// attached to it.
		context = new BrowserContext("browser", browser, null, forceVisibleAfterLoad);

		/* Solr plugin installer implementation */
		SearchSourceRouter.getInstance().setSearchSourceCallback(new ISearchSourceCallback() {
			// Moves the top bar into the recovery-download state when confirmation is needed, and
			// back to the default state once a local search source registers. Progress from the
			// plugin loader is shown in the same dialog.
			@Override
			public void showConfirmRecoveryDialog() {
				PageListenerStateDownloadZSolr.showConfirmRecoveryDialog();
				TopListener.getInstance().setState(PageListenerStateDownloadZSolr.getInstance());
			}

			@Override
			public void onLocalSourceRegistered() {
				TopListener.getInstance().setState(DefaultTopState.getInstance());
			}
		}, new IDataReceiver<ISolrPluginLoader.LoadInfo>() {
			@Override
			public void onReceive(ISolrPluginLoader.LoadInfo loadInfo) {
				PageListenerStateDownloadZSolr.showConfirmRecoveryProgress(loadInfo);
			}
		});

		// The no-cover holders are handed to the image helpers before any listener can request
		// covers.
		EmptyImage.getInstance().setNoCoverImgUrl(ZonaBrowser.NO_COVER);
		MusicEmptyImage.getInstance().setNoCoverImgUrl(ZonaBrowser.NO_COVER_MUSIC);
		context.addMessageListener(new TorrentListener());
		searchListener = new SearchListener();
		context.addMessageListener(searchListener);
		context.addMessageListener(new PlaylistListener(this));
		configListener = new ConfigListener(browser);
		context.addMessageListener(configListener);
		context.addMessageListener(new LogListener());
		context.addMessageListener(new ReportListener(this));
		context.addMessageListener(new PageListener(this));
		context.addMessageListener(new MyDownloadsListener(this));
		context.addMessageListener(new ResourceListener());
		context.addMessageListener(new LinkListener());
		context.addMessageListener(new TopListener());
		context.addMessageListener(new SystemListener());
		// SettingsListener and UserListener are also registered for the JavaScript-initialized
		// notification sent by onJavaScriptInitialized.
		SettingsListener settingsListener = SettingsListener.getInstance();
		OpenMyPageListener.initStatic();
		context.addMessageListener(settingsListener);
		this.addJavaScriptInitialized(settingsListener);

		context.addMessageListener(new GameListener());
		context.addMessageListener(new NotificationListener());
		context.addMessageListener(new VkontakteListener());

		CurrentTimeSync.init();

		UserListener userListener = new UserListener();
		context.addMessageListener(userListener);
		this.addJavaScriptInitialized(userListener);

		// Message listeners queued by addMessageListener before the context existed are attached
		// after the built-in ones.
		if (delayedMessageListeners != null) {
			for (AbstractBrowserMessageListener l : delayedMessageListeners) {
				context.addMessageListener(l);
			}
		}
		// The downloads view is set up and user sync started after every listener is registered,
		// so their messages have a receiver.
		OpenMyPageListener.initMyDownloads();

		userListener.startSyncManager(false);

		context.setAllowPopups(true);

		context.addListener(new BrowserContext.loadingListener() {
			public void browserLoadingChanged(boolean loading, String url) {
				if (loading) {
					if (browser.isVisible() && UrlFilter.getInstance().urlCanRPC(url)) {
					}
				}
			}
		});

		// Loading listeners queued by addListener before the context existed are attached now.
		if (delayed != null) {
			Iterator<BrowserContext.loadingListener> it = delayed.iterator();
			while (it.hasNext()) {
				BrowserContext.loadingListener l = it.next();
				context.addListener(l);
			}
		}

		// Set before the first URL loads, so code reacting to that load already sees the instance
		// as initialized.
		initialized = true;

		// A URL requested through setURL before init takes precedence over the start URL. If there
		// is neither, no page loads.
		String toUse = (urlToUse != null) ? urlToUse : sStartURL;
		if (toUse != null) {
			setURL(toUse);
			context.getDispatcher().checkMessageReceived();
		}
		return true;
	}

	public void initUserDataDirectoryDependentClasses() {
		String userDir = null;
		try {
			// Falls back to the system temp directory when the user directory cannot be resolved.
			// Each initializer below runs only if not already initialized, so repeated calls do
			// nothing.
			userDir = FileUtil.getUserFile("").getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			userDir = System.getProperty("java.io.tmpdir");
		}

		if (!FilterStatePersister.isInitialized()) {
			FilterStatePersister.init(userDir, new FilterStatePersister.ChangeListener() {
				@Override
				public void onChanged() {
				}
			});
		}

		if (!DataProviderFactory.isInitialized()) {
			DataProviderFactory.init(userDir);
		}
	}

	private void deletePluginFiles(PluginInterface solrPI) {
		// Deletes the plugin directory through FileHelper, then deletes each entry it lists and
		// marks it for deletion when the JVM exits.
		File file = new File(solrPI.getPluginDirectoryName());
		FileHelper.delete(file);
		for (File f : file.listFiles()) {
			FileHelper.delete(f);
			f.deleteOnExit();
		}
	}

	public void initPlayer(int x, int y, int w, int h) {
		if (cArea.isDisposed()) {
			return;
		}
		// The global player volume defaults to 50 only when no value has been stored yet.
		if (!COConfigurationManager.hasParameter("Global player volume", true)) {
			COConfigurationManager.setParameter("Global player volume", 50);
		}
		// The geometry statics are updated on every call, even when the player already exists.
		MINI_PLAYER_X = x;
		MINI_PLAYER_Y = y;
		MINI_PLAYER_WIDTH = w;
		MINI_PLAYER_HEIGHT = h;
		if (playListener == null) {
			org.lanlelin.azureus2.ui.swt.Utils.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again on the display thread because two calls can each queue a
					// runnable before either has run, and only one player composite may be
					// created.
					if (playListener == null) {
						playerComposite = new Composite(cArea, SWT.NONE);
						playerComposite.setBackground(cArea.getDisplay().getSystemColor(SWT.COLOR_BLACK));
						playerComposite.setVisible(false);

						// Top and bottom are measured from the bottom edge (100%), and left and
						// right from the left edge, so the mini player stays anchored to the
						// lower-left corner when the window resizes.
						MINI_PLAYER_FORM_DATA.top = new FormAttachment(100, MINI_PLAYER_Y);
						MINI_PLAYER_FORM_DATA.bottom = new FormAttachment(100, MINI_PLAYER_Y + MINI_PLAYER_HEIGHT);
						MINI_PLAYER_FORM_DATA.left = new FormAttachment(0, MINI_PLAYER_X);
						MINI_PLAYER_FORM_DATA.right = new FormAttachment(0, MINI_PLAYER_X + MINI_PLAYER_WIDTH);

						playerComposite.setLayoutData(MINI_PLAYER_FORM_DATA);
						// Placed above its siblings, so it draws over the browser.
						playerComposite.moveAbove(null);

						videoPlayer = new VideoPlayer(playerComposite);
						browser.getParent().layout(true);

						// The PlayListener is created and attached only after the VideoPlayer
						// exists. play needs it, and initPlayer must therefore run after init has
						// created the context.
						playListener = new PlayListener(ZonaBrowser.this);
						context.addMessageListener(playListener);
					}
				}
			});
		}
	}

	public Browser getBrowser() {
		// May run init on the calling thread. Since init creates SWT widgets, that thread must be
		// the display thread.
		if (browser == null) {
			init();
		}
		return browser;
	}

	public void addPlayList(Playlist playlist) {
		// A playlist whose id already exists is ignored and nothing is saved.
		if (playlist != null && !(playlists.containsKey(playlist.getId()))) {
			playlists.put(playlist.getId(), playlist);
			savePlaylists();
		}
	}

	public boolean removePlayList(String id) {
		if (playlists.remove(id) != null) {
			savePlaylists();
			return true;
		}
		return false;
	}

	public void removeItemFromAllPlaylist(String id) {
		// Saves even when no playlist held the item.
		Iterator<Playlist> it = playlists.values().iterator();
		while (it.hasNext()) {
			Playlist p = it.next();
			p.remove(id);
		}
		savePlaylists();
	}

	public Playlist getPlayList(String id) {
		return playlists.get(id);
	}

	public SearchResult getSearchResult(String id, boolean home) {
		SearchResult sr = null;
		// With home set, the home page's results are searched first, and the general lookup runs
		// only if nothing is found there.
		if (home) {
			sr = OpenMyPageListener.getSearchResult(id);
		}
		if (sr == null) {
			return getSearchResult(id);
		} else {
			return sr;
		}
	}

	public SearchResult getSearchResult(String id) {
		// Sources are tried in order and the first hit wins. An IOException is printed and skips
		// the remaining sources, but the playlists are still scanned when nothing was found.
		SearchResult sr = null;
		try {
			sr = TopListener.getSearchResult(id);
			if (sr == null) sr = SearchListener.getSearchResult(id);
			if (sr == null) sr = SearchListener.getAlbumResult(id);
			if (sr == null && playListener != null) sr = playListener.getSeriesSearchResult(id);
			if (sr == null) sr = OpenMyPageListener.getSearchResult(id);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sr == null) {
			Iterator<Playlist> it = playlists.values().iterator();
			while (it.hasNext()) {
				Playlist p = it.next();
				sr = p.getSearchResult(id);
				if (sr != null) break;
			}
		}
		return sr;
	}

	/**
	 * Возвращает сущность, сигнатуру по переданному id сигнатуры или торрента.
	 */
	public ZonaEntitySearchResult getEntity(String id) {
		// A torrent result is resolved one level through its entity id. Any other result type, or
		// an entity id that does not lead to an entity, gives null.
		SearchResult sr = getSearchResult(id);
		if (sr == null) {
			return null;
		} else if (sr instanceof ZonaEntitySearchResult) {
			return (ZonaEntitySearchResult) sr;
		} else if (sr instanceof ZonaTorrentSearchResult) {
			String eid = ((ZonaTorrentSearchResult) sr).getEntityId();
			if (!StringHelper.isEmpty(eid)) {
				sr = getSearchResult(eid);
				if (sr == null) {
					return null;
				} else if (sr instanceof ZonaEntitySearchResult) {
					return (ZonaEntitySearchResult) sr;
				} // if
			} // if
		} // if
		return null;
	}

	/**
	 * Возвращает сущность, сигнатуру по переданному id сигнатуры или торрента.
	 */
	public ZonaEntitySearchResult getEntity(SearchResult sr) {
		// Same resolution as getEntity(String), but it starts from a result the caller already
		// holds instead of looking the id up.
		if (sr == null) {
			return null;
		} else if (sr instanceof ZonaEntitySearchResult) {
			return (ZonaEntitySearchResult) sr;
		} else if (sr instanceof ZonaTorrentSearchResult) {
			String eid = ((ZonaTorrentSearchResult) sr).getEntityId();
			if (!StringHelper.isEmpty(eid)) {
				sr = getSearchResult(eid);
				if (sr == null) {
					return null;
				} else if (sr instanceof ZonaEntitySearchResult) {
					return (ZonaEntitySearchResult) sr;
				} // if
			} // if
		} // if
		return null;
	}

	/**
	 * Переносит плеер между решимами встроенный/отделённый от браузера.
	 */
	public void switchPlayerMode(boolean mode) {
		// Showing the composite means embedded mode, and the player moves back into it. Otherwise
		// the player moves into a new black Shell, which replaces playerShell on every such call
		// but is not opened here.
		playerComposite.setVisible(mode);
		if (mode) {
			videoPlayer.updateParentShell(playerComposite, mode);
		} else {
			playerShell = new Shell(cArea.getDisplay());
			playerShell.setBackground(cArea.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			videoPlayer.updateParentShell(playerShell, mode);
		}
	}

	public void showPlayerOnTop() {
		// Raises the detached player shell on the display thread. It does nothing when no shell
		// exists or it is disposed.
		cArea.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				showPlayerOnTopInternal();
			}
		});
	}

	public void openPlayer() {
		cArea.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Does nothing until a player exists. A mini player is detached into its own
				// shell, and an already detached one is brought to the front.
				if (videoPlayer.isPlayerCreated()) {
					if (videoPlayer.isMiniMode()) {
						switchPlayerMode(false);
					} else {
						showPlayerOnTopInternal();
					} // if
				} // if
			} // run
		});
	}

	private void showPlayerOnTopInternal() {
		// Un-minimizes before activating, so the shell is actually shown to the user.
		if (playerShell == null || playerShell.isDisposed()) return;
		playerShell.setMinimized(false);
		playerShell.setActive();
	}

	/**
	 * Переключается на плеер.
	 */
	public void switchToPlayer() {
		// When the player is not detached, the composite is stretched over the whole area before
		// mini mode is left.
		System.out.println("CALL switchToPlayer()");

		if (!detachPlayer) {
			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(100, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			playerComposite.setLayoutData(data);
			playerComposite.getParent().layout();
		}

		videoPlayer.setMiniMode(false);
	}

	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	/**
	 * Переключается на браузер из плеера.
	 */
	public void switchToBrowser() {
		// A detached player's shell is closed. Otherwise the player is shrunk back to the mini
		// corner.
		System.out.println("CALL switchToBrowser()");
		if (detachPlayer) {
			playerShell.close();
		} else {
			attachPlayer();
		}
	}

	private void attachPlayer() {
		// Restores the mini geometry, puts the composite above the browser and enforces a minimum
		// window size of 1280x800.
		videoPlayer.setMiniMode(true);
		playerComposite.setLayoutData(MINI_PLAYER_FORM_DATA);
		playerComposite.moveAbove(null);
		playerComposite.setVisible(true);
		cParent.getShell().setMinimumSize(1280, 800);
		playerComposite.getParent().layout();
	}

	public void setMinimized(boolean minimized) {
		// Leaving the minimized state shows the top banner again.
		this.minimized = minimized;
		if (!minimized) {
			Admulti.getInstance().showTopBanner();
		}
	}

	public static boolean isMinimized() {
		// With no registered instance, the application counts as minimized.
		return _instance == null || _instance.minimized;
	}

	/**
	 * Прячет окно плеера. Возвращает, было ли оно видимо.
	 */
	public boolean hideVideoPlayer(boolean async) {
		// Acts only when the player composite is embedded in the area. It returns whether the
		// composite was visible, and initCurrentMediaPlayer passes false and uses that result to
		// reshow the player afterwards.
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();
		result.setValue(false);
		org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new Runnable() {
			@Override
			public void run() {
				if (playerComposite == null || playerComposite.isDisposed() || !playerComposite.getParent().equals(cArea)) {
					return;
				}
				logger.debug("Video starting procedure log: ZonaBrowser::hideVideoPlayer(async=" + async + ")");
				if (playerComposite != null && !playerComposite.isDisposed()) {
					result.setValue(playerComposite.isVisible());
					if (!playerComposite.isDisposed()) {
						playerComposite.setVisible(false);
						isVideoPlayerVisible = false;
						videoPlayer.hideControls();
					}
				}
			}
		}, async);
		return result.getValue();
	}

	/**
	 * Показывает окно плейра.
	 */
	public void showVideoPlayer() {
		// When the player is not embedded in the area, the detached shell is raised instead. The
		// composite becomes visible only in mini mode.
		cArea.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (playerComposite == null || playerComposite.isDisposed() || !playerComposite.getParent().equals(cArea)) {
					showPlayerOnTopInternal();
					return;
				}
				if (playerComposite != null && !playerComposite.isDisposed()) {
					playerComposite.setVisible(videoPlayer.isMiniMode());
					isVideoPlayerVisible = true;
					videoPlayer.showControls();
				}
			}
		});
	}
	
	/**
	 * Возвращает признак, видим ли ПИП плеер.
	 */
	public boolean isVideoPlayerVisible() {
		// Reflects the last show or hide call, not the widget's actual state.
		return isVideoPlayerVisible;
	}

	public void setURL(final String url) {
		System.err.println("setURL " + url);
		// The URL is stored before the null check so that init can load it later. If the browser
		// already exists, it loads on the display thread.
		urlToUse = url;
		if (browser == null) {
			return;
		}

		org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new AERunnable() {
			@Override
			public void runSupport() {
				if (browser.isDisposed()) {
					return;
				}
				// A null URL clears the page by setting empty text.
				if (url == null) {
					browser.setText("");
				} else {
					String useURL = url;
					// URLs that may make RPC calls get the content network's suffix appended
					// before loading.
					if (UrlFilter.getInstance().urlCanRPC(url)) {
						final ContentNetwork contentNetwork = ContentNetworkManagerFactory.getSingleton().getContentNetwork(context.getContentNetworkID());
						if (contentNetwork != null) {
							useURL = contentNetwork.appendURLSuffix(useURL, false, true);
						}
					}

					if (browser != null) {
						browser.setUrl(useURL);
						if (browser.isVisible()) {
							browser.setFocus();
						}
					}
				}

				// The first URL ever loaded also becomes the start URL and is stored on the widget
				// as "StartURL".
				if (sStartURL == null) {
					sStartURL = url;
					if (browser != null) {
						browser.setData("StartURL", url);
					}
				}
			}
		});
	}

	public void restart() {
		// A cache-busting parameter is added or replaced. "index.html?a=1" becomes
		// "index.html?a=1&rand=<time>", "index.html" becomes "index.html?rand=<time>", and an
		// existing rand=<digits> is replaced.
		if (null != sStartURL) {
			String randParam = "rand=" + SystemTime.getCurrentTime();

			String restartURL;
			if (0 < sStartURL.indexOf("rand=")) {
				restartURL = sStartURL.replaceAll("rand=[0-9.]+", randParam);
			} else if (0 < sStartURL.indexOf('?')) {
				restartURL = sStartURL + "&" + randParam;
			} else {
				restartURL = sStartURL + "?" + randParam;
			}
			System.out.println(restartURL);
			setURL(restartURL);
		}
	}

	public void layout() {
		cParent.layout();
	}

	public BrowserContext getContext() {
		return context;
	}

	public String getStartURL() {
		return (sStartURL);
	}

	public void setStartURL(String url) {
		// Loads the URL only when no setURL call has been recorded. Before the browser exists, the
		// value is only stored.
		sStartURL = url;
		if (null != browser) {
			if (urlToUse == null) {
				browser.setUrl(url);
			}
			browser.setData("StartURL", url);
		}
	}

	public boolean isPageLoading() {
		// Reports false before init has created the context.
		return context == null ? false : context.isPageLoading();
	}

	public boolean setIsVisible(boolean visible, boolean force) {
		// Returns the previous visibility. Only an actual change sends the page a "browser"
		// message, either "shown" or "hidden", queued on the display thread.
		boolean was_visible = browser.isVisible();
		browser.setVisible(visible);
		if (was_visible != visible) {
			org.lanlelin.azureus2.ui.swt.Utils.execSWTThreadLater(0, new AERunnable() {
				@Override
				public void runSupport() {
					if (!browser.isDisposed() && context != null) {
						context.sendBrowserMessage("browser", visible ? "shown" : "hidden");
					}
				}
			});
		}
		return (was_visible);
	}

	public void addListener(BrowserContext.loadingListener listener) {
		// Goes straight to the context once it exists. Otherwise the listener is queued for init,
		// and the list is created under the instance lock.
		if (context != null) {
			context.addListener(listener);
		} else {
			if (delayed == null) {
				synchronized (this) {
					if (delayed == null) {
						delayed = new ArrayList<BrowserContext.loadingListener>();
					}
				}
			}
			delayed.add(listener);
		}
	}

	public void refresh() {
		org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new AERunnable() {
			@Override
			public void runSupport() {
				if (browser != null && !browser.isDisposed()) {
					browser.refresh();
				}
			}
		});
	}

	public void addMessageListener(AbstractBrowserMessageListener listener) {
		// Goes straight to the context once it exists. Otherwise the listener is queued for init,
		// and the list is created under the instance lock.
		if (context != null) {
			context.addMessageListener(listener);
		} else {
			if (delayedMessageListeners == null) {
				synchronized (this) {
					if (delayedMessageListeners == null) {
						delayedMessageListeners = new ArrayList<AbstractBrowserMessageListener>();
					}
				}
			}
			delayedMessageListeners.add(listener);
		}
	}

	public static BufferedReader getReader(URL url, String enc) throws IOException {
		// The stream is decoded with the given charset name.
		return new BufferedReader(new InputStreamReader(url.openConnection().getInputStream(), enc));
	}

	public static String toString(URL url) {
		String s = url.toExternalForm();
		if (s.startsWith(FILE_ONE_SLASH) && !s.startsWith(FILE_THREE_SLASHES)) {
			s = FILE_THREE_SLASHES + s.substring(FILE_ONE_SLASH.length());
		}
		return s;
	}

	private static Collection<String> parseCss(String s) {
		// The set drops duplicate URLs. A URL that still contains a double quote after unquoting
		// is skipped.
		Set<String> urls = new HashSet<String>();
		Matcher m = IMAGE.matcher(s);
		while (m.find()) {
			IMAGES_COUNT.incrementAndGet();
			String url = StringHelper.unquote(m.group(1));
			if (url.indexOf('"') < 0) {
				urls.add(url);
			}
		}
		return urls;
	}

	public static String copyResource(String link, URL context, File parent, Set<File> copied, String enc) throws IOException {
		// Copies with no replacements. The canonical parent directory becomes the base that every
		// copy must stay under.
		return copyResource(link, context, parent, copied, enc, null);
	}

	public static String copyResource(String link, URL context, File parent, Set<File> copied, String enc, Map<String, String> replacers) throws IOException {
		return copyResource(link, context, parent, copied, enc, replacers, parent.getCanonicalFile());
	}

	private static String copyResource(String link, URL context, File parent, Set<File> copied, String enc, Map<String, String> replacers, File base) throws IOException {
		// replacers may redirect where a link is fetched from, but the file is still saved under
		// the original link's name. A link that already equals its resolved absolute form returns
		// null and is not copied.
		String linkToFetch = link;
		if (replacers != null && replacers.containsKey(linkToFetch)) {
			linkToFetch = replacers.get(linkToFetch);
		}
		String absolute = toString(new URL(context, linkToFetch));
		if (!link.equals(absolute)) {
			// For example, link "css/a.css" against a page URL ending in /index.html is fetched
			// from the sibling css/a.css and written to parent/css/a.css. A path that leaves the
			// base through ".." returns null.
			File dest = new File(parent, link).getCanonicalFile();
			if (!dest.toPath().startsWith(base.toPath())) {
				return null;
			}
			// The destination is recorded before fetching. This stops refetches and also ends CSS
			// files that refer to each other in a cycle.
			if (!copied.contains(dest)) {
				copied.add(dest);
				File d = dest.getParentFile();
				d.mkdirs();
				URL url = new URL(absolute);
				URLConnection con = url.openConnection();
				try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(dest))) {
					int length = con.getContentLength();
					// A zero content length ends the copy (an unknown one, -1, is read to its end).
					// For logo.png the method returns null. Anything else is thrown here, printed
					// by the catch below, and the destination URL is still returned.
					if (length == 0) {
						if ("logo.png".equals(dest.getName())) {
							return null;
						}
						throw new FileNotFoundException(absolute);
					}
					// A length of -1 means the size is unknown, so it is clamped to 0 as the
					// initial buffer size.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(length, 0));
					FileHelper.copyInputStream(con.getInputStream(), bos, 1024);
					byte[] arr = bos.toByteArray();
					// копируем ресурсы, на которые ссылается CSS
					for (String s : parseCss(new String(arr, enc))) {
						// The whole body is buffered and decoded with enc, so that every url() it
						// contains can be copied first, relative to this resource's URL and
						// directory, before the file itself is written.
						copyResource(s, url, d, copied, enc, replacers, base);
					}
					FileHelper.copyInputStream(new ByteArrayInputStream(arr), fos, 1024);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Returns the copied file as a file URL in three-slash form, even when the destination
			// had already been copied.
			return toString(dest.toURI().toURL());
		}
		return null;
	}

	public static File getHtmlDir() {
		return FileUtil.getUserFile("html");
	}

	public void setPlayerLoadingText(String text) {
		BrowserFunctionInvoker.setPlayerLoadingText(text);
	}

	public PluginInterface checkPlugin(final String pluginId, final String pluginName) throws Throwable {
		// An installed plugin is returned only when it is operational. Otherwise it throws.
		final PluginManager pm = AzureusCoreFactory.getSingleton().getPluginManager();
		PluginInterface pi = pm.getPluginInterfaceByID(pluginId, false);
		if (pi == null) {

			// While a missing plugin installs, the player's close button is disabled and the
			// loading text shows progress. The calling thread blocks until the installer reports
			// completion.
			BrowserFunctionInvoker.playerCloseButtonSwitch(false);
			ZonaBrowser.getInstance().setPlayerLoadingText(MessageText.getString("Plugin.downloading", new String[] { pluginName }));

			final AESemaphore installWait = new AESemaphore("analyserWait");

			final Throwable[] error = { null };

			new SimplePluginInstaller(pluginId, "dlg.install." + pluginId, new UIFunctions.actionListener() {
				public void actionComplete(Object result) {
					try {
						if (!(result instanceof Boolean)) {
							// Any non-Boolean completion result is taken as the failure and
							// rethrown after the wait.
							error[0] = (Throwable) result;
						}
					} finally {
						installWait.release();
					}
				}
			}, new SimplePluginInstallerListener() {

				// Starts at 0, so a first progress(0) leaves the text unchanged, and later repeats
				// of the same percentage do too.
				private int percentage = 0;

				public void failed(Throwable e) {
				}

				public void progress(int pct) {
					if (pct != percentage) {
						String progress = pct + "%";
						ZonaBrowser.getInstance().setPlayerLoadingText(MessageText.getString("Plugin.downloading.percent", new String[] { pluginName, progress }));
						percentage = pct;
					}
				}

				public void amount(long this_so_far, long total, double percent) {
				}

				public void finished() {
				}
			});
			installWait.reserve();
			if (error[0] != null) {
				throw error[0];
			}

			// After installing, the plugin is polled every 250 ms for up to 30 seconds until it is
			// operational. A timeout throws, and the close button is re-enabled either way.
			long start = SystemTime.getMonotonousTime();
			setPlayerLoadingText(MessageText.getString("Plugin.configuring"));
			try {
				while ((SystemTime.getMonotonousTime() - start) < 30 * 1000) {
					pi = pm.getPluginInterfaceByID(pluginId, false);
					if (pi != null && pi.getPluginState().isOperational()) {
						return pi;
					}
					Thread.sleep(250);
				}
				throw new Exception("Timeout waiting for " + pluginName + " to initialise");
			} finally {
				BrowserFunctionInvoker.playerCloseButtonSwitch(true);
			} // try
		} else {
			if (!pi.getPluginState().isOperational()) {
				throw new Exception(pluginName + " not operational");
			}
			return pi;
		}
	}//checkPlugin

	public IPlayerCreator getPlayerCreator() {
		return playerCreator;
	}

	public void registerMediaPlayer(String playerID, IMediaPlayer player, boolean defaultPlayer) {
		// Registering under an existing id replaces the earlier player.
		mediaPlayers.put(playerID, player);
		if (defaultPlayer) {
			defaultMediaPlayer = player;
		} // if
	}

	public IMediaPlayer getCurrentMediaPlayer() {
		return currentMediaPlayer;
	}

	public void initCurrentMediaPlayer(String playerID) {
		// A missing player is installed as a plugin, using the id as both id and display name,
		// with the embedded player hidden meanwhile and reshown if it was visible. Failures go to
		// ExceptionHelper, and the default player, possibly null, is used last.
		currentMediaPlayer = mediaPlayers.get(playerID);
		if (currentMediaPlayer == null) {
			try {
				final ZonaBrowser zonaBrowser = ZonaBrowser.getInstance();
				boolean visible = zonaBrowser.hideVideoPlayer(false);
				checkPlugin(playerID, playerID);
				currentMediaPlayer = mediaPlayers.get(playerID);
				if (visible) {
					zonaBrowser.showVideoPlayer();
				}
			} catch (Throwable e) {
				ExceptionHelper.handleThrowable(e);
			} // try
		} // if
		if (currentMediaPlayer == null) {
			currentMediaPlayer = defaultMediaPlayer;
		}
	}

	public void setCurrentMediaPlayer(IMediaPlayer mediaPlayer) {
		currentMediaPlayer = mediaPlayer;
	}

	public void registerPlayerCreator(IPlayerCreator playerCreator) {
		this.playerCreator = playerCreator;
	}

	/**
	 * Запускает демоны:
	 * - демон уведомлений
	 * - UpdateReporter
	 * - FileInfoUploader, если он включён
	 */
	public void startDemons() {
		//запускаем демонов
		NotificationManager.instance().startNotificationService();
		// FileInfoUploader starts only when the variable parses as true, case-insensitively.
		new UpdateReporter().start();
		if (Boolean.parseBoolean(Variable.START_FILE_INFO_UPLOADER.getValue())) {
			//запускаем только по variable
			FileInfoUploader.instance().start();
		}
	}

	/**
	 * Останавливает демонов.
	 */
	public void stopDemons() {
		// configListener is stopped once and then cleared, so a later call skips it, while the
		// other two services receive their stop calls every time.
		if (configListener != null) {
			configListener.stop();
			configListener = null;
		}

		NotificationManager.instance().stopNotificationService();
		FileInfoUploader.instance().stop();
	}

	public String getWebServerUrl() {
		if (webServerUrl == null) {
			// The result is cached after the first successful IPC call to the "zhtml" plugin.
			PluginInterface plHtml = AzureusCoreImpl.getSingleton().getPluginManager().getPluginInterfaceByID("zhtml");
			if (plHtml != null) {
				try {
					webServerUrl = (String) plHtml.getIPC().invoke("getWebServerUrl", new Object[] {});
				} catch (IPCException e) {
					e.printStackTrace();
				}
			}
		}
		return webServerUrl;
	}

	public String getWebServerIndexUrl() {
		// The location filter compares every navigation against this value, and it stays null
		// until the "zhtml" plugin answers.
		if (webServerIndexUrl == null) {
			PluginInterface plHtml = AzureusCoreImpl.getSingleton().getPluginManager().getPluginInterfaceByID("zhtml");
			if (plHtml != null) {
				try {
					webServerIndexUrl = (String) plHtml.getIPC().invoke("getWebServerIndexUrl", new Object[] {});
				} catch (IPCException e) {
					e.printStackTrace();
				}
			}
		}
		return webServerIndexUrl;
	}
}// ZonaBrowser
