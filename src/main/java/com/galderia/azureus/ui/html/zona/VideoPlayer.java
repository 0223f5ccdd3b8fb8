/*
 * Wraps an SWT media player (IPlayer) hosted in a child Composite of the given parent, and keeps
 * per-title playback state (position, episode, audio track, subtitles) in the maps that
 * CurrentTimeSync returns from getLocal. setCurrentPlaying picks the search result first, and
 * createPlayer then builds or reuses the player on the display thread while holding playLock. A
 * separate thread then optionally plays an advert and calls the IPlayerListener, whose
 * playerCreated callback starts the actual playback (broadcast, online TV, radio). The position
 * listener made along with the player saves progress, moves series to the next episode near the
 * end, reports progress to the browser page and triggers preloading. closePlayer records the
 * window state, notifies the listener, stops the streaming plugins and can dispose the UI.
 */
package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.broadcast.BroadcastChannelSearchResult;
import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.radio.RadioSearchResult;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.EpisodeUtils;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.quasatec.advert.AdmultiProvider;
import ru.quasatec.advert.IAdvert;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.IDownload;
import ru.quasatec.download.TorrentDownloadManager;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.utils.ExternalResourceManager;

public class VideoPlayer {
	private static final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);

	private static final Charset UTF8 = Charset.forName("UTF8");

	/**
	 * Seed values the constructor writes into playerSettings; of these, getVolume reads back the
	 * volume.
	 */
	private static final Integer VOLUME_DEFAULT = 100;
	private static final Boolean MUTE_DEFAULT = false;
	private static final Boolean MINI_DEFAULT = true;

	/**
	 * Stays null until createPlayer builds it through the player creator; only closePlayer(true)
	 * sets it back to null, and almost every forwarding method below does nothing while it is
	 * null.
	 */
	private IPlayer player;
	private IPlayerListener listener = null;
	/**
	 * playerComposite is made lazily inside createPlayer as a black child of parent and made again
	 * if it was disposed; isNull treats a disposed one as no player.
	 */
	private Composite parent, playerComposite;
	private String url;
	private String title = null;
	private String rawTitle = null;
	private Listener controlsListener = null;
	private boolean enabled = true;
	private SearchResult searchResult;
	private ZonaEntitySearchResult entity;
	/**
	 * Also written as the "episode" value when a new state map is created, and when it is all
	 * digits createPlayer uses it to index the torrent's file list.
	 */
	private String index; // index of torrent file
	/**
	 * Serializes createPlayer calls; it is held while the synchronous UI work runs, so two start
	 * requests cannot build players at the same time.
	 */
	private ReentrantLock playLock = new ReentrantLock();
	/**
	 * Cleared at the start of createPlayer and by closePlayer, set after the listener is notified;
	 * while false, setCurrentTime ignores position updates and closePlayer does not record the
	 * window state.
	 */
	private boolean playerCreated;
	private boolean downloadComplete = false;
	/**
	 * Cache of the player's stream flag: null means not asked yet, and createPlayer resets it to
	 * null for each new start.
	 */
	private Boolean isStreamMode = null;
	/**
	 * Makes sure preloadNext fires at most once per playback; each playback start resets it.
	 */
	private boolean preloadStarted = false;
	private ru.quasatec.player.PositionListener positionListener;

	/**
	 * Keyed by strings such as "volume", "mute", "mini", "beginFrom" and "sameTorrent";
	 * createPlayer merges saved track and subtitle values into it.
	 */
	private final Map<String, Object> playerSettings = new HashMap<String, Object>();

	public synchronized void setCurrentPlaying(SearchResult videoForPlaying) {
		setCurrentPlaying(videoForPlaying, null);
	}

	/**
	 * A null result clears the entity and the file index. For a torrent result whose entity is not
	 * cached yet, the entity is fetched on a separate thread and assigned later, unless another
	 * result was set meanwhile, so it can stay null for a while after this returns.
	 */
	public synchronized void setCurrentPlaying(final SearchResult videoForPlaying, String index) {
		this.searchResult = videoForPlaying;
		if (videoForPlaying == null) {
			entity = null;
			this.index = null;
		} else {
			// Takes the entity from ZonaBrowser's lookup first; only a torrent result with no
			// entity there falls back to fetching it in the background.
			entity = ZonaBrowser.getInstance().getEntity(videoForPlaying);
			if (entity == null && videoForPlaying instanceof ZonaTorrentSearchResult) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ZonaEntitySearchResult fetched = ((ZonaTorrentSearchResult) videoForPlaying).getEntity();
							// Locks the same monitor as this synchronized method, so the check and
							// the assignment cannot interleave with a concurrent setCurrentPlaying
							// that switches the result.
							synchronized (VideoPlayer.this) {
								if (searchResult == videoForPlaying) { // not switched meanwhile
									entity = fetched;
								}
							}
						} catch (ZonaSearchException e) {
							// A failed fetch only prints the trace and leaves entity null, so
							// serial episode switching in the position listener is skipped.
							e.printStackTrace();
						}
					}
				}).start();
			}
			this.index = index;
		}
	}

	public SearchResult getCurrentPlaying() {
		return searchResult;
	}

	public String getCurrentEpisode() {
		return index;
	}

	public String getVideoIdForPlaying() {
		return searchResult != null ? searchResult.getId() : null;
	}

	/**
	 * When a player already exists, the new listener is called at once, so registering late still
	 * delivers playerCreated.
	 */
	public void setListener(IPlayerListener listener) {
		this.listener = listener;
		if (player != null) {
			listener.playerCreated(this);
		}
	}

	public void setControlsListener(Listener controlsListener) {
		this.controlsListener = controlsListener;
	}

	/**
	 * Makes parent a FillLayout so the player composite created later fills it.
	 */
	public VideoPlayer(Composite parent) {
		this.parent = parent;
		parent.setLayout(new FillLayout());
		playerSettings.put("volume", VOLUME_DEFAULT);
		playerSettings.put("mute", MUTE_DEFAULT);
		playerSettings.put("mini", MINI_DEFAULT);
	}

	public void setTitle(String rawTitle) {
		this.rawTitle = rawTitle;
		updateTitle();
	}

	/**
	 * rawTitle may be a JSON object keyed by language code; the current locale's language picks
	 * the entry, e.g. {"en":"Film","de":"Film DE"} with an English locale gives "Film". A parse or
	 * cast failure falls back to the raw string, while a missing key leaves title null. The title
	 * is pushed to the player's shell only outside mini mode.
	 */
	public void updateTitle() {
		try {
			title = (String) ((Map) JSON.parse(rawTitle)).get(MessageText.getCurrentLocale().getLanguage());
		} catch (Exception e) {
			title = rawTitle;
		}
		if (!isMiniMode()) {
			updateParentShell(null, false);
		}
	}

	/**
	 * Unboxes the stored volume, which starts at 100 and changes through setVolume even while no
	 * player exists.
	 */
	public int getVolume() {
		return (Integer) playerSettings.get("volume");
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Same as the full overload with advertCheck set to true.
	 */
	public void createPlayer(String url, String id, boolean torrent, IPlayerListener listener) {
		createPlayer(url, id, torrent, true, listener);
	}

	public void createPlayer(final String url, final String id, final boolean torrent, final boolean advertCheck, final IPlayerListener listener) {
		logger.debug("Video starting procedure log: VideoPlayer::createPlayer(url=" + url + ", id=" + id + ", torrent=" + torrent + ", listener=" + listener);
		// Requests whose id is not the current result's id are dropped. The check is repeated
		// after taking playLock because setCurrentPlaying may switch the result while this thread
		// waits.
		if (id != null && id.equals(getVideoIdForPlaying())) {
			playerCreated = false;
			isStreamMode = null;
			playLock.lock();
			try {
				if (id != null && id.equals(getVideoIdForPlaying())) {
					preloadStarted = false;
					this.url = url;
					// syncExec blocks the caller until the UI work is done, so the listener thread
					// started below always sees the player built or updated.
					parent.getDisplay().syncExec(new Runnable() {
						public void run() {
							boolean miniMode = true;
							try {
								// An existing player is closed without disposing the UI so the
								// same player object and composite are reused; its mini mode is
								// read first so the new options keep it.
								if (player != null) {
									try {
										miniMode = isMiniMode();
										closePlayer(false);
									} catch (Throwable t) {
										// ThreadDeath is rethrown so a stopped thread is not
										// swallowed along with ordinary failures.
										if (t instanceof ThreadDeath) {
											throw (ThreadDeath) t;
										}
										t.printStackTrace();
									}
								}
								try {
									if (playerComposite == null || playerComposite.isDisposed()) {
										playerComposite = new Composite(parent, SWT.NONE);
										playerComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
										parent.layout();
										playerComposite.setLayout(new FillLayout());
									}
									// State is keyed by the parent entity id for torrent results,
									// so every torrent of one title shares the saved position and
									// tracks; other results use their own id.
									String entityId = null;
									boolean trailer = false;
									if (searchResult != null) {
										if (searchResult instanceof ZonaTorrentSearchResult) {
											entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
											trailer = ((ZonaTorrentSearchResult) searchResult).isTrailer();
										} else {
											entityId = searchResult.getId();
										}
									}
									Map audioTrack = getCurrentAudioTrack(entityId);
									Map subtitle = getCurrentSubtitle(entityId);
									// Id lists are stored as Object arrays and turned back into
									// lists here; a missing list leaves the option unset.
									Object[] audioIds = getCurrentIdList(entityId, "audioListId");
									List listAudioIds = new ArrayList();
									if (audioIds != null) {
										for (Object audioId : audioIds) {
											listAudioIds.add((String) audioId);
										}
									}
									Object[] subIds = getCurrentIdList(entityId, "subListId");
									List listSubIds = new ArrayList();
									if (subIds != null) {
										for (Object subId : subIds) {
											listSubIds.add((String) subId);
										}
									}
									boolean sameTorrent = false;
									playerSettings.put("beginFrom", getCurrentTime(entityId));
									// A saved audio track applies in full, with sameTorrent, only
									// when it was saved for this torrent. For another torrent it
									// is merged only if both name and language are known. Example:
									// saved torrentId "A", now playing "B" gives sameTorrent
									// false.
									if (audioTrack != null) {
										String torrentId = (String) audioTrack.get("torrentId");
										if (searchResult != null && searchResult.getId().equals(torrentId)) {
											playerSettings.putAll(audioTrack);
											playerSettings.put("sameTorrent", true);
											sameTorrent = true;
										} else {
											playerSettings.remove("sameTorrent");
											if (audioTrack.get("audioTrackName") != null && audioTrack.get("audioTrackLanguage") != null) {
												playerSettings.putAll(audioTrack);
											}
										}
									}
									if (subtitle != null) {
										playerSettings.putAll(subtitle);
									}
									PlayerOptions options = new PlayerOptions();
									if (audioTrack != null) {
										options.setInitialAudioTrackParams(audioTrack);
									}
									if (!listAudioIds.isEmpty()) {
										options.setOption("audioListId", listAudioIds);
									}
									if (subtitle != null) {
										options.setInitialSubtitlesParams(subtitle);
									}
									if (!listSubIds.isEmpty()) {
										options.setOption("subListId", listSubIds);
									}
									options.setSameTorrent(sameTorrent);
									// Trailers always start from the beginning; other results
									// resume at the saved position, which is 0 when nothing was
									// saved.
									if (!trailer) {
										options.setStartPosition(getCurrentTime(entityId));
									}
									options.setAutosync(COConfigurationManager.getBooleanParameter("autosync"));
									options.setMiniMode(miniMode);
									// Radio results switch the player to audio mode with a volume
									// boost of 1.0.
									options.setAudio(searchResult != null && searchResult instanceof RadioSearchResult);
									if (options.isAudio()) {
										options.setVolumeBoost(1.0);
									}
									options.setOption("torrentId", id);
									// The player is built only the first time; later starts pass
									// new options to the same instance. Audio on a windowed player
									// switches to mini mode and hides the video area.
									if (player == null) {
										player = ZonaBrowser.getInstance().getPlayerCreator().createPlayer(playerComposite, options);
										player.setAutoResize(true);
										playerComposite.layout();
										createPositionListener();
									} else {
										player.setOptions(options);
										if (options.isAudio()) {
											if (!player.isMiniMode()) {
												ZonaBrowser.getInstance().switchPlayerMode(true);
												ZonaBrowser.getInstance().hideVideoPlayer(true);
											}
										}
									}

									if (torrent) {
										player.setTorrent();
									}
								} catch (Exception e) {
									e.printStackTrace();
									BrowserFunctionInvoker.showError(MessageText.getString("Fail.player.start"));
								}
							} catch (Throwable t) {
								ExceptionHelper.handleThrowable(t);
								BrowserFunctionInvoker.showError(MessageText.getString("Fail.player.start"));
							}
						}

					});
					// Without a listener no thread runs and playerCreated stays false. The thread
					// starts while playLock is held but runs after it is released, and it decides
					// whether the content is audio.
					if (listener != null) {
						this.listener = listener;
						new Thread(new AERunnable() {
							@Override
							public void runSupport() {
								boolean radio = searchResult instanceof RadioSearchResult;
								if (!radio) {
									try {
										IDownload download = DownloadManager.instance().getDownload(searchResult.getId());
										radio = download != null && download.isMusic();
										// For a numeric index the selected torrent file is
										// checked, e.g. index "3" looks at the file at position 3
										// in the torrent's file set.
										if (!radio && index != null && index.matches("\\d+")) {
											if (download instanceof TorrentDownloadManager) {
												radio = PlayUtils.isAudioFile(((TorrentDownloadManager) download).
														getDownloadManager().getDiskManagerFileInfoSet().getFiles()[Integer.parseInt(index)].getFile(false));
											}
										}
									} catch (Throwable t) {
										ExceptionHelper.handleThrowable(t);
									}
								}
								// Adverts are requested only for non-audio content when
								// advertCheck is true, and play on the player built above before
								// the listener is called.
								if (!radio && advertCheck) {
									IAdvert advert = new AdmultiProvider().getAdvert();
									if (advert != null) {
										ZonaBrowser.getInstance().showVideoPlayer();
										playAdvert(advert);
										playerCreated = true;
									}
								}
								logger.debug("Video starting procedure log: VideoPlayer::createPlayer(...), into PlayerThread_" + url);
								// The listener's playerCreated is where the actual playback starts
								// (broadcast, online TV, radio), so it must come after the player
								// exists.
								listener.playerCreated(VideoPlayer.this);
								playerCreated = true;
								// The video area is shown or hidden only if the result was not
								// switched while this thread ran.
								if (id != null && id.equals(getVideoIdForPlaying())) {
									if (!(searchResult instanceof RadioSearchResult)) {
										ZonaBrowser.getInstance().showVideoPlayer();
									} else {
										ZonaBrowser.getInstance().hideVideoPlayer(true);
										BrowserFunctionInvoker.hidePlayerLoadingText();
									}
								}
							}
						}, "PlayerThread_" + url).start();
					}
				} else {
					logger.debug("Video starting procedure log: VideoPlayer::createPlayer(...), id == null || !id.equals(getVideoIdForPlaying()) => return");
				}
			} catch (Throwable t) {
				// Errors are printed rather than thrown, and the finally block always releases
				// playLock.
				t.printStackTrace();
			} finally {
				playLock.unlock();
			}
		} else {
			logger.debug("Video starting procedure log: VideoPlayer::createPlayer(...), id == null || !id.equals(getVideoIdForPlaying()) => return");
		}
	}

	/**
	 * Saves the current position first, then records "Mini", "Fullscreen" or "Window" under
	 * "Player state", but only when a start had completed. After notifying the listener it stops
	 * playback and both streaming plugins. With disposeUi the controls are hidden and the
	 * composite is disposed on the SWT thread; in window mode its shell is closed first.
	 */
	public void closePlayer(boolean disposeUi) {
		CurrentTimeSync.getInstance().fixCurrentTime(true);
		if (playerCreated) {
			if (isMiniMode()) {
				COConfigurationManager.setParameter("Player state", "Mini");
			} else if (isFullscreen()) {
				COConfigurationManager.setParameter("Player state", "Fullscreen");
			} else {
				COConfigurationManager.setParameter("Player state", "Window");
			}
		}
		playerCreated = false;
		if (listener != null) {
			logger.debug("Video starting procedure log: VideoPlayer::closePlayer(...), into PlayerThread_" + url);
			listener.playerDestroyed();
		}
		stop();
		stopDependentPlugins("zstream");
		stopDependentPlugins("zbroadcast");
		if (disposeUi) {
			hideControls();
			Utils.execSWTThread(new Runnable() {
				@Override
				public void run() {
					if (playerComposite != null && !playerComposite.isDisposed()) {
						logger.debug("Video starting procedure log: VideoPlayer::closePlayer(...), into PlayerThread_" + url + ", disposing playerComposite");
						dispose();
						if (isMiniMode()) {
							playerComposite.dispose();
						} else {
							playerComposite.getShell().close();
							playerComposite.dispose();
						}
					}
				}
			}, false);
			ZonaBrowser.getInstance().hideVideoPlayer(false);
			player = null;
		}
	}

	/**
	 * Looks the plugin up by id and, when present, calls its "stopStreaming" IPC method with no
	 * arguments; IPC failures are only printed.
	 */
	private void stopDependentPlugins(String pluginId) {
		PluginInterface plugin = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID(pluginId, true);
		if (plugin != null) {
			try {
				plugin.getIPC().invoke("stopStreaming", new Object[0]);
			} catch (IPCException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the url stored by createPlayer: a "ts" extension goes to the "zvlcj" backend, anything
	 * else goes to "zmplayer" with the file. Afterwards, subtitle files found for the url and file
	 * are added to the current media player, and failures there are handled without stopping
	 * playback.
	 */
	public void openVideoFile(File videoFile) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		logger.debug("Video starting procedure log: VideoPlayer::openVideoFile()");
		preloadStarted = false;
		if (player != null) {
			String extension = FileHelper.getExtension(url);
			if (!StringHelper.isEmpty(url) && extension.equals("ts")) {
				player.play(url, false, "zvlcj");
			} else {
				player.play(url, false, "zmplayer", videoFile);
			}
		}

		IMediaPlayer currentMediaPlayer = ZonaBrowser.getInstance().getCurrentMediaPlayer();
		if (currentMediaPlayer != null) {
			try {
				List<File> filesList = ExternalResourceManager.getInstance().detectSubtitles(new File(url), videoFile, false);
				System.out.println("Try adding external subtitles to player (" + filesList + ")");
				for (File f : filesList) {
					currentMediaPlayer.addExternalSubtitle(f.getPath());
				}
			} catch (Throwable t) {
				ExceptionHelper.handleThrowable(t);
			}
		}
	}

	/**
	 * Counts the statistic, sets the broadcast option only for "BROADCAST_PLAYBACK_STARTED",
	 * enables stream mode with the zbroadcast plugin's extra arguments and plays through "zvlcj".
	 */
	private void startBroadcast(String stat) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		StatsManager.statIncrement(stat);
		preloadStarted = false;

		if (player != null) {
			if (stat.equals("BROADCAST_PLAYBACK_STARTED")) {
				player.changeOption("broadcast", true);
			}
			player.changeOption("stream", true);
			player.changeOption("extra_args", getExtraArgs());
			player.play(url, true, "zvlcj");
		}
	}

	/**
	 * True only when the zbroadcast plugin is loaded, the current result is a broadcast channel
	 * and the plugin's IPC reports active; an IPC failure gives false.
	 */
	public boolean isBroadcastActive() {
		try {
			PluginInterface zbroadcastPlugin = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zbroadcast", true);
			return zbroadcastPlugin != null && searchResult instanceof BroadcastChannelSearchResult &&
					(Boolean) zbroadcastPlugin.getIPC().invoke("isBroadcastActive", new Object[0]);
		} catch (IPCException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same rule as isBroadcastActive, but asks the zstream plugin.
	 */
	public boolean isZstreamActive() {
		try {
			PluginInterface zstreamPlugin = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zstream", true);
			return zstreamPlugin != null && searchResult instanceof BroadcastChannelSearchResult &&
					(Boolean) zstreamPlugin.getIPC().invoke("isZStreamActive", new Object[0]);
		} catch (IPCException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when the zbroadcast plugin is missing or the current result is not a broadcast
	 * channel.
	 */
	public Map<String, Object[]> getExtraArgs() {
		try {
			PluginInterface zbroadcastPlugin = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zbroadcast", true);
			return zbroadcastPlugin != null && searchResult instanceof BroadcastChannelSearchResult ?
					(Map<String, Object[]>) zbroadcastPlugin.getIPC().invoke("getExtraArgs", new Object[0]) : null;
		} catch (IPCException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setMiniMode(boolean flag) {
		if (player != null) {
		}
	}

	/**
	 * With no player or a disposed parent this reports mini mode, which is also createPlayer's
	 * default.
	 */
	public boolean isMiniMode() {
		if (player != null && !parent.isDisposed()) {
			return player.isMiniMode();
		}
		return true;
	}

	/**
	 * The player is queried on the display thread through syncExec; the one-element array carries
	 * the answer out of the runnable.
	 */
	public boolean isFullscreen() {
		if (!parent.isDisposed() && player != null) {
			final boolean[] fullscreen = {false};
			Utils.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					fullscreen[0] = player.isFullscreen();
				}
			});
			return fullscreen[0];
		}
		return false;
	}

	public void addListenerToPlayerFrame(int eventId, Listener listener) {
		if (player != null) {
		}
	}

	public void addPositionListener(ru.quasatec.player.PositionListener listener) {
		if (player != null) {
		}
	}

	public void addPlayPauseListener(PlayPauseListener listener) {
		if (player != null) {
		}
	}

	public void hideControls() {
		if (player != null) {
			player.hideControls();
		}
	}

	public void showControls() {
		if (player != null) {
			player.showControls();
		}
	}

	public void prepare() throws Throwable {
		if (player != null) {
			player.prepare();
		}
	}

	public void bufferingPlayback(Map<String, Object> map) {
		if (player != null) {
			player.buffering(map);
		}
	}

	public void startPlayback(URL url) throws Throwable {
		startPlayback(url, (File) null);
	}

	public void startPlayback(URL url, File videoFile) throws Throwable {
		if (player != null) {
			player.play(url.toExternalForm(), false, "zmplayer", videoFile);
		}
	}

	public void startPlayback(URL url, String playerName) {
		if (player != null) {
			player.play(url.toExternalForm(), false, playerName);
		}
	}

	public void playURL(String url) {
		if (player != null) {
			player.play(url, true, "zmplayer");
		}
	}

	public void playAdvert(IAdvert advert) {
		if (player != null) {
			try {
				player.playAdvert(advert, false, "zmplayer");
			} catch (Throwable t) {
				ExceptionHelper.handleThrowable(t);
			}
		}
	}

	public void skipAdvert() {
		if (player != null) {
			try {
				player.skipAdvert();
			} catch (Throwable t) {
				ExceptionHelper.handleThrowable(t);
			}
		}
	}

	public void pausePlayback() {
		if (player != null) {
			player.pausePlayback();
		}
	}

	public void resumePlayback() {
		if (player != null) {
			player.resumePlayback();
		}
	}

	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public void resume() {
		if (player != null) {
			player.resume();
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
		}
	}

	public void dispose() {
		if (player != null) {
			try {
				player.dispose();
			} catch (Throwable t) {
				ExceptionHelper.handleThrowable(t);
			}
		}
	}

	public void seek(float msec) {
		if (player != null) {
			player.seek(msec);
		}
	}

	public void startSeeking() {
		if (player != null) {
			player.startSeeking();
		}
	}

	public void playStats(Map<String, Object> map) {
		if (player != null) {
			player.playStats(map);
		}
	}

	/**
	 * The map's "duration" must be a Long in milliseconds, e.g. 5400000 gives 5400.0 seconds; any
	 * other type fails the cast.
	 */
	public void setMetaData(Map<String, Object> map) {
		if (player != null) {
			player.setDurationInSeconds(((Long) map.get("duration")).doubleValue() / 1000.0);
		}
	}

	public void setOriginalLanguage(String language) {
		if (player != null) {
			player.setOriginalLanguage(language);
		}
	}

	private void execMethodInSWTThreadLater(final String methodName) {
		execMethodInSWTThreadLater(methodName, new Class[]{}, new Object[]{});
	}

	public interface IPlayerListener {
		void playerCreated(VideoPlayer player);

		void playerDestroyed();
	}

	private void execMethodInSWTThreadLater(final String methodName, Map<String, Object> options) {
		execMethodInSWTThreadLater(methodName, new Class[]{Map.class}, new Object[]{options});
	}

	private void execMethodInSWTThreadLater(final String methodName, final Class<?>[] parameterTypes, final Object[] parameters) {
		final IPlayer oldPlayer = player;
		Utils.execSWTThreadLater(0, new AERunnable() {
			@Override
			public void runSupport() {
				if (player != null && !parent.isDisposed() && oldPlayer == player) {
					return;
				}
			}
		});
	}

	private void execMethodInSWTThread(String methodName, Class<?>[] parameterTypes, Object[] parameters) {
		Utils.execSWTThread(new AERunnable() {
			@Override
			public void runSupport() {
			}
		}, false);
	}

	public boolean isActive() {
		if (!parent.isDisposed() && player != null) {
			return player.isActive();
		}
		return false;
	}

	/**
	 * -1 is returned when no player exists.
	 */
	public double getCurrentTimeSecs() {
		if (player == null) {
			return -1;
		}
		return player.getCurrentTimeSecs();
	}

	/**
	 * -1 without a player; the position listener then treats the current position as the duration.
	 */
	public double getDurationInSeconds() {
		if (player == null) {
			return -1;
		}
		return player.getDurationInSeconds();
	}

	/**
	 * The volume is stored even without a player, so getVolume reflects it; it is applied only
	 * when isNull is false.
	 */
	public void setVolume(int volume) {
		playerSettings.put("volume", volume);
		if (!isNull()) {
			player.setVolume(volume);
		}
	}

	public void setMute(boolean mute) {
		if (!isNull()) {
			player.setMute(mute);
		}
	}

	public boolean isPlaybackStarted() {
		if (player == null) {
			return false;
		}
		return player.isPlaybackStarted();
	}

	/**
	 * The first answer from a live player is cached until the next createPlayer resets it.
	 */
	public boolean isStreamMode() {
		if (player != null) {
			if (isStreamMode == null) {
				isStreamMode = player.isStreamMode();
			}
			return isStreamMode != null && isStreamMode;
		}
		return false;
	}

	/**
	 * Forwards to the listener made by createPositionListener; positions arriving before the first
	 * player is built are dropped.
	 */
	public void positionChanged(double position) {
		if (positionListener != null) {
			positionListener.positionChanged(position);
		}
	}

	/**
	 * Progress is sent to the browser page under the current result's id, and dropped when nothing
	 * is playing.
	 */
	public void buffering(double progress) {
		if (searchResult != null) {
			BrowserFunctionInvoker.setPlayerDownloadProgress(searchResult.getId(), progress);
		}
	}

	/**
	 * Made once, when the player is first built; its counters are kept across later starts on the
	 * reused player.
	 */
	private void createPositionListener() {
		positionListener = new ru.quasatec.player.PositionListener() {
			private int prevPosition = -1;
			private double viewingTime = 0;
			private double prevTimeInSecs = 0;
			private double lastSaved = 0;

			@Override
			public void positionChanged(double timeInSecs) {
				// Stream and broadcast playback have no resumable position, so nothing is saved or
				// reported for them.
				if (isStreamMode() || searchResult instanceof BroadcastChannelSearchResult) {
					return;
				}

				// A position under one second is a restart, so the 10-second save throttle starts
				// over.
				if (timeInSecs < 1) {
					lastSaved = 0;
				}
				// viewingTime counts continuous playback only: 100.0 to 100.5 adds 0.5, while a
				// jump of more than a second or any step back, e.g. 100.5 to 130, resets it to 0.
				double timeDiff = timeInSecs - prevTimeInSecs;
				if (timeDiff < 0 || timeDiff > 1) {
					viewingTime = 0; // forward or backward
				} else {
					viewingTime += timeDiff;
				}
				prevTimeInSecs = timeInSecs;

				// An unknown duration (-1) or one shorter than the position is replaced by the
				// position, so the percentage never goes above 100.
				double duration = getDurationInSeconds();
				if (timeInSecs >= duration) {
					duration = timeInSecs;
				}

				// The first 0.9 seconds are ignored so an unstarted player does not overwrite the
				// saved position.
				if (timeInSecs < 0.9 || timeInSecs > duration) {
					return;
				}
				// The last 60 seconds count as the end, e.g. duration 3000 and position 2950 saves
				// 0 so the next start begins from the start.
				boolean end = timeInSecs > duration - 60;
				// near the end the saved position is reset to the beginning
				double savedTime = end ? 0 : timeInSecs;

				double percents = timeInSecs / duration * 100.0;
				// Half-percent steps from 0 to 200 limit browser updates, e.g. 37.26% gives 74,
				// and the page is called only when this value changes.
				int intPercents = (int) ((percents / 100) * 200);

				String entityId = null;
				if (searchResult != null) {
					boolean trailer = false;
					if (searchResult instanceof ZonaTorrentSearchResult) {
						entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
						trailer = ((ZonaTorrentSearchResult) searchResult).isTrailer();
					} else {
						entityId = searchResult.getId();
					}
					if (!trailer) {
						// For a serial at its end, the next episode after the current file index
						// becomes the saved one; that change also clears the saved time.
						if (end && entity != null && entity.isSerial()) {
							String savedEpisode = EpisodeUtils.fileIndexToEpisode(index);
							String nextEpisode = EpisodeUtils.getNextEpisode(entity, savedEpisode);
							if (!StringHelper.isEmpty(nextEpisode)) {
								setCurrentEpisode(entityId, nextEpisode);
							}
						}
						setCurrentTime(entityId, savedTime);
						// The position is written to the local map on every call, but
						// fixCurrentTime(false) runs only after more than 10 seconds of progress
						// since the last fix.
						if (savedTime - lastSaved > 10) {
							CurrentTimeSync.getInstance().fixCurrentTime(false);
							lastSaved = savedTime;
						}
					}
				}
				if (intPercents != prevPosition) {
					BrowserFunctionInvoker.setTrackPosition(getVideoIdForPlaying(), percents);
					prevPosition = intPercents;
				}
				// The next item is preloaded once, after half the duration, when the download is
				// complete and over 30 seconds were watched without seeking.
				if (!preloadStarted && timeInSecs > duration / 2 && downloadComplete) {
					if (viewingTime > 30) {
						preloadStarted = true;
						ZonaBrowser.getInstance().preloadNext();
					}
				}
			}
		};
	}

	public void updateParentShell(Composite parentShell, boolean withSubwindows) {
		if (player != null) {
			player.updateParentShell(parentShell, withSubwindows, title);
		}

	}

	public void showInFullScreen(boolean flag) {
		if (player != null) {
			player.setFullscreen(flag);
		}
	}

	/**
	 * True when there is no player or its composite is missing or disposed; setVolume and setMute
	 * skip the player then.
	 */
	public boolean isNull() {
		return player == null || playerComposite == null || playerComposite.isDisposed();
	}

	public boolean isPlayerCreated() {
		return playerCreated;
	}

	/**
	 * Returns the saved episode for the entity, or null when no state map or episode is stored.
	 */
	public String getCurrentEpisode(String entityId) {
		Map currentEpisodeMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentEpisodeMap != null) {
			String episode = (String) currentEpisodeMap.get("episode");
			if (episode != null) {
				return episode;
			}
		}
		return null;
	}

	/**
	 * Creates the entity's state map if needed. A changed episode drops the old time and calls
	 * fixCurrentTime(true); newEpisode must be non-null.
	 */
	public synchronized void setCurrentEpisode(String entityId, String newEpisode) {
		Map currentEpisodeMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentEpisodeMap == null) {
			currentEpisodeMap = new HashMap();
			CurrentTimeSync.getInstance().putLocal(entityId, currentEpisodeMap);
		}

		String prevEpisode = (String) currentEpisodeMap.get("episode");
		if (!newEpisode.equals(prevEpisode)) {
			currentEpisodeMap.put("episode", newEpisode);
			// сохранять время только для текущего эпизода
			currentEpisodeMap.remove("time");
			CurrentTimeSync.getInstance().fixCurrentTime(true);
		}
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public void startBroadcast(final String id, final String url) {
		startBroadcast(id, url, "BROADCAST_PLAYBACK_STARTED");
	}

	/**
	 * Checks the "zplayerswt" media player plugin, then starts the player with adverts allowed;
	 * the listener starts the broadcast once the player exists.
	 */
	public void startBroadcast(final String id, final String url, final String stat) {
		try {
			ZonaBrowser.getInstance().checkPlugin("zplayerswt", "media player");
			createPlayer(url, id, false, new IPlayerListener() {
				@Override
				public void playerCreated(VideoPlayer player) {
					try {
						player.startBroadcast(stat);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void playerDestroyed() {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			ExceptionHelper.handleThrowable(t);
		}
	}

	/**
	 * Same start sequence as startBroadcast; the listener then plays the channel through
	 * startOnlineTVInternal with the given extra arguments.
	 */
	public void startOnlineTV(final String id, final String url, final Map<String, Object[]> extraArgs) {
		try {
			ZonaBrowser.getInstance().checkPlugin("zplayerswt", "media player");
			createPlayer(url, id, false, new IPlayerListener() {
				@Override
				public void playerCreated(VideoPlayer player) {
					try {
						startOnlineTVInternal(url, extraArgs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void playerDestroyed() {
				}
			});
		} catch (Throwable t) {
			ExceptionHelper.handleThrowable(t);
		}
	}

	/**
	 * extraArgs must be non-null. Its first "playerName" entry chooses the backend; otherwise an
	 * "rtsp:" url uses "zvlcj" and others use "zmplayer". If playing with the onlineTV mode map
	 * throws, the url is played again without the options.
	 */
	private void startOnlineTVInternal(String url, Map<String, Object[]> extraArgs) {
		preloadStarted = false;
		if (player != null) {
			Object[] playerNames = extraArgs.get("playerName");
			String playerName = playerNames != null && playerNames.length > 0 ?
					playerNames[0].toString() : url.startsWith("rtsp:") ? "zvlcj" : "zmplayer";

			player.changeOption("stream", true);
			player.changeOption("extra_args", extraArgs);
			Map options = new HashMap();
			options.put("mode", "onlineTV");
			try {
				player.play(url, true, playerName, options);
			} catch (Throwable e) {
				player.play(url, true, playerName);
				ExceptionHelper.handleThrowable(e);
			}
		}
	}

	/**
	 * The listener plays playerUrl as a stream once the player exists; createPlayer has already
	 * marked radio results as audio.
	 */
	public void playRadio(RadioSearchResult radioChannel, final String playerUrl) {
		try {
			ZonaBrowser.getInstance().checkPlugin("zplayerswt", "media player");
			createPlayer(playerUrl, radioChannel.getId(), false, new IPlayerListener() {

				@Override
				public void playerDestroyed() {

				}

				@Override
				public void playerCreated(VideoPlayer player) {
					playURL(playerUrl);
				}
			});
		} catch (Throwable t) {
			ExceptionHelper.handleThrowable(t);
		}
	}

	/**
	 * Ignored until a start has completed. A new state map is seeded with the current file index
	 * as its episode.
	 */
	private synchronized void setCurrentTime(String entityId, double value) {
		if (!playerCreated) {
			return;
		}
		Map currentEpisodeMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentEpisodeMap == null) {
			currentEpisodeMap = new HashMap();
			currentEpisodeMap.put("episode", index);
			CurrentTimeSync.getInstance().putLocal(entityId, currentEpisodeMap);
		}

		currentEpisodeMap.put("time", value);
	}

	/**
	 * Gives 0 when no state or time is saved, which createPlayer uses as the start position.
	 */
	private synchronized double getCurrentTime(String entityId) {
		Map currentTimeMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentTimeMap != null) {
			Number time = (Number) currentTimeMap.get("time");
			if (time != null) {
				return time.doubleValue();
			}
		}
		return 0;
	}

	/**
	 * The current torrent id is stored with the track so a later createPlayer can tell whether it
	 * was chosen for the same torrent; the id list is kept as an array.
	 */
	private synchronized void setCurrentAudioTrack(String entityId, String trackId, String trackName, String trackLanguage, List<String> audioListId) {
		Map currentMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentMap == null) {
			currentMap = new HashMap();
			currentMap.put("episode", index);
			CurrentTimeSync.getInstance().putLocal(entityId, currentMap);
		}

		currentMap.put("audioTrackId", trackId);
		currentMap.put("audioTrackName", trackName);
		currentMap.put("audioTrackLanguage", trackLanguage);
		currentMap.put("torrentId", searchResult.getId());
		if (audioListId != null) {
			currentMap.put("audioListId", audioListId.toArray());
		}
	}

	/**
	 * Once a state map exists the result is never null, though its values may be; createPlayer's
	 * name and language check handles that case.
	 */
	private synchronized Map<String, String> getCurrentAudioTrack(String entityId) {
		Map currentMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentMap != null) {
			Map<String, String> forPlayer = new HashMap<String, String>();
			forPlayer.put("audioTrackId", (String) currentMap.get("audioTrackId"));
			forPlayer.put("audioTrackName", (String) currentMap.get("audioTrackName"));
			forPlayer.put("audioTrackLanguage", (String) currentMap.get("audioTrackLanguage"));
			forPlayer.put("torrentId", (String) currentMap.get("torrentId"));
			return forPlayer;
		}
		return null;
	}

	/**
	 * subtitleType and the id list are written only when given, so the shorter subtitlesChanged
	 * overload keeps earlier values for them.
	 */
	private synchronized void setCurrentSubtitle(String entityId, String subtitleId, String subtitleName, String subtitleLanguage, String subtitleType,
																							 List<String> subListId) {
		Map currentMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentMap == null) {
			currentMap = new HashMap();
			currentMap.put("episode", index);
			CurrentTimeSync.getInstance().putLocal(entityId, currentMap);
		}

		currentMap.put("subtitleId", subtitleId);
		currentMap.put("subtitleName", subtitleName);
		currentMap.put("subtitleLanguage", subtitleLanguage);
		if (subtitleType != null) {
			currentMap.put("subtitleType", subtitleType);
		}
		if (subListId != null) {
			currentMap.put("subListId", subListId.toArray());
		}
	}

	private synchronized Map<String, String> getCurrentSubtitle(String entityId) {
		Map currentMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentMap != null) {
			Map<String, String> forPlayer = new HashMap<String, String>();
			forPlayer.put("subtitleId", (String) currentMap.get("subtitleId"));
			forPlayer.put("subtitleName", (String) currentMap.get("subtitleName"));
			forPlayer.put("subtitleLanguage", (String) currentMap.get("subtitleLanguage"));
			forPlayer.put("subtitleType", (String) currentMap.get("subtitleType"));
			return forPlayer;
		}
		return null;
	}

	/**
	 * Returns the stored array under listKey, or null when there is no state or no list.
	 */
	private synchronized Object[] getCurrentIdList(String entityId, String listKey) {
		Object[] listId = null;
		Map currentMap = CurrentTimeSync.getInstance().getLocal(entityId);
		if (currentMap != null) {
			listId = (Object[]) currentMap.get(listKey);
		}
		return listId;
	}

	/**
	 * The entity id is resolved the same way as in createPlayer, so saved subtitles are found
	 * again on the next start; nothing is saved without a current result.
	 */
	public void subtitlesChanged(String subtitleId, String subtitleName, String subtitleLanguage, String subtitleType, List<String> subIds) {
		String entityId = null;
		if (searchResult instanceof ZonaTorrentSearchResult) {
			entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
		} else if (searchResult != null) {
			entityId = searchResult.getId();
		}
		if (entityId != null) {
			setCurrentSubtitle(entityId, subtitleId, subtitleName, subtitleLanguage, subtitleType, subIds);
		}
	}

	public void subtitlesChanged(String subtitleId, String subtitleName, String subtitleLanguage) {
		subtitlesChanged(subtitleId, subtitleName, subtitleLanguage, null, null);
	}

	/**
	 * Resolves the entity id like subtitlesChanged and saves nothing when no result is playing.
	 */
	public void audioTrackChanged(String trackId, String trackName, String trackLanguage, List<String> audioListId) {
		String entityId = null;
		if (searchResult != null) {
			if (searchResult instanceof ZonaTorrentSearchResult) {
				entityId = ((ZonaTorrentSearchResult) searchResult).getEntityId();
			} else if (searchResult != null) {
				entityId = searchResult.getId();
			}
			if (entityId != null) {
				setCurrentAudioTrack(entityId, trackId, trackName, trackLanguage, audioListId);
			}
		}
	}

	public void audioTrackChanged(String trackId, String trackName, String trackLanguage) {
		audioTrackChanged(trackId, trackName, trackLanguage, null);
	}
}
