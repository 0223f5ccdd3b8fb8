/*
 * Links the embedded HTML settings page to the application's configuration. Browser messages
 * become config writes, platform calls and plugin IPC, and the current settings are gathered back
 * into one map that is sent to the page as JSON. Preferred languages and the interface locale are
 * read and written through value holders registered with the sync register under a UI change
 * scope. A static initializer hooks the preferred-language and adult-filter settings into the
 * search filters when the class first loads. VK sign-in and sign-out run in separate SWT shells
 * with embedded browsers, whose location listeners allow or cancel each navigation and report the
 * outcome to the page.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.IProviderPlugin;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.UIFunctionsManager;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.BrowserContext;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.imageloader.ImageLoader;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationParameterNotFoundException;
import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.plugins.ipc.IPCInterface;
import org.lanlelin.azureus2.ui.swt.components.shell.ShellFactory;
import org.lanlelin.azureus2.ui.systray.SkinController;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.URLWithParams;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.ILangSettingsProvider;
import ru.normevel.search.zona.filter.LanguageFilter;
import ru.normevel.vkontakte.VkontakteRunnable;
import ru.quasatec.authenticator.AuthenticatorManager;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.plugins.platform.PlatformManagerException;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.support.LocaleSyncVariableHandler;
import ru.quasatec.sync.manager.support.MapSyncVariableHandler;
import ru.quasatec.ui.DownloadDirectoryChanger;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.utils.SWTUtil;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * Setting listener.
 *
 */
public class SettingsListener
	extends AbstractBrowserMessageListener
	implements ZonaBrowser.IJavaScriptInitializeListener
{
	/**
	 * Config key holding the interface locale in Locale.toString form, such as "ru_RU". The same
	 * name registers the synced locale variable.
	 */
	private static final String APP_LOCALE = "locale";

	public static final String LISTENER_ID = "settings";

	private static final String OPERATION_SET_OPTION = "setOption";

	private static final String OPERATION_OPEN_PAGE = "openPage";

	private static final String OPERATION_SET_SKIN = "setSkin";

	private static final String OPERATION_OPEN_FOLDER_DIALOG = "openFolderDialog";

	public static final String OPERATION_VK_LOGIN = "vkLogin";

	private static final String OPERATION_VK_LOGOUT = "vkLogout";

	public static final String OPTION_DOWNLOAD_FOLDER = "downloadFolder";

	public static final String OPTION_STARTUP = "startup";

	public static final String OPTION_CURRENT_LANGUAGE = "currentLanguage";

	public static final String OPTION_LANGUAGE = "language";

	public static final String OPTION_LANGUAGES = "languages";

	public static final String OPTION_ASSOCIATE = "associate";

	/**
	 * Key of the skin name inside a setSkin message, not a config key.
	 */
	public static final String OPTION_SKIN_NAME = "name";
	
	public static final String OPTION_SKIN = "skin";
	
	public static final String OPTION_SKINS = "skins";

	public static final String OPTION_CURRENT_SKIN = "currentSkin";

	public static final String OPTION_DOWNLOAD_LIMIT = "downloadLimit";

	public static final String OPTION_UPLOAD_LIMIT = "uploadLimit";

	public static final String OPTION_VK_LOGIN = "vklogin";

	public static final String OPTION_VK_USER = "vkuser";

	public static final String OPTION_VK_FIRST_NAME = "first_name";

	public static final String OPTION_VK_LAST_NAME = "last_name";

	public static final String OPTION_VK_LOGIN_REMEMBER = "vkloginremember";

	public static final String OPTION_VK_AUTHORIZED = "vkauthorized";

	public static final String OPTION_GENRES = "genres";

	public static final String OPTION_CURRENT_GENRES = "currentGenres";

	public static final String OPTION_CONTENT_LANGUAGES = "contentLanguages";

	public static final String OPTION_PREFERRED_LANGUAGES = "preferredLanguages";

	/**
	 * Prefix of the per-slot enable flags; with a slot suffix it forms keys such as
	 * "prefer-language-1". It is also the start of OPTION_PREFERRED_LANGUAGE_FILTER, which matters
	 * in handleMessage.
	 */
	public static final String OPTION_PREFERRED_LANGUAGE = "prefer-language";

	public static final String OPTION_PREFERRED_LANGUAGE_FILTER = "prefer-language-filter";

	public static final String OPTION_VOICE = "voice";

	public static final String OPTION_SUBTITLES = "subtitles";

	/**
	 * Slot suffixes appended to the prefer-language, voice and subtitles prefixes. Slot N always
	 * reads as "-N", which the loops in getSettingsMap and getPreferredList rely on when they
	 * build keys from a counter.
	 */
	public static final String OPTION_FIRST = "-1";

	public static final String OPTION_SECOND = "-2";

	public static final String OPTION_THIRD = "-3";

	public static final String OPTION_AUTOSYNC = "autosync";

	public static final String OPTION_ADVANCED_TOP = "advanced-top";

	public static final String OPTION_FAMILY_FILTER = "family-filter";

	public static final String OPTION_CURRENT_VERSION = "currentVersion";

	public final static String OPTION_FOLLOW_NOTIFICATION = "follow-notification";

	public final static String OPTION_FOLLOW_NOTIFICATION_LOW = "follow-notification-low";

	public final static String OPTION_FOLLOW_NOTIFICATION_HIGH = "follow-notification-high";

	public final static String OPTION_MOTD_NOTIFICATION = "motd-notification";

	public static final String OPTION_MEDIA_SERVER = "media-server";

	public static final String OPTION_DOWNLOAD_MESSAGES = "load-notification";

	public static final String OPTION_MAX_DOWNLOADS = "max_downloads";

	/**
	 * Read-only map from the install language id reported by the platform manager to an interface
	 * locale, used in this class by determineStartupLanguage.
	 */
	public static final Map<String, Locale> langIdToLocale;

	/**
	 * Default slot table, stored in config when no preferred-languages map exists yet. It is
	 * public and mutable, and initPreferredLangsDefault rewrites its entries on each interface
	 * language change.
	 */
	public static final Map<String, Object> preferredLangsDefault = new HashMap<String, Object>();

	private static final ILangSettingsProvider LANG_SETTINGS_PROVIDER;

	/**
	 * Reads return a fresh copy built by getPreferredLanguages, so a caller that edits the map
	 * must call setValue to persist it. The constructor replaces this holder with the one returned
	 * by the sync register.
	 */
	private IValueHolder<Map<String, Object>> prefLangValueHolder = new IValueHolder<Map<String, Object>>()
	{
		public Map<String, Object> getValue() {
			return getPreferredLanguages();
		}

		public void setValue(Map<String, Object> value)
		{
			COConfigurationManager.setParameter(OPTION_PREFERRED_LANGUAGES, value);
		}
	};

	/**
	 * Assigned in the constructor. changeLanguage writes through it instead of calling
	 * changeLanguageInternal directly, so locale changes pass through the sync register.
	 */
	private IValueHolder<Locale> appLangValueHolder;

	/**
	 * Not registered with the sync register and used directly by the setOption handler; a null
	 * value is stored as true, which turns the family filter on.
	 */
	private IValueHolder<Boolean> familyFilterValueHolder;

	/**
	 * Runs once when the class loads, before any instance exists, so the language filter, the
	 * search provider and the adult filter parameter are wired up the first time anything touches
	 * SettingsListener.
	 */
	static
	{
		Map<String, Locale> map = new HashMap<String, Locale>();
		map.put("1033", new Locale("en"));
		map.put("1049", new Locale("ru", "RU"));
		map.put("1058", new Locale("uk", "UA"));
		langIdToLocale = Collections.unmodifiableMap(map);
		// The defaults take their voice and subtitle language from MessageText's locale at
		// class-load time; changeLanguageInternal refreshes them later.
		initPreferredLangsDefault();
		LANG_SETTINGS_PROVIDER = new ILangSettingsProvider()
		{
			@Override
			public boolean isNeedFilterPreferredLanguages()
			{
				return SettingsListener.isNeedFilterPreferredLanguages();
			}

			@Override
			public Map<String, Object> getPreferredLanguages()
			{
				return SettingsListener.getPreferredLanguages();
			}
		};
		LanguageFilter.getInstance().setLangSettingsProvider(LANG_SETTINGS_PROVIDER);
		// The adult parameter is the inverse of the family filter: with family-filter true the
		// provider returns false, and vice versa.
		FilterParams.IParamValueProvider paramValueProvider = new FilterParams.IParamValueProvider()
		{
			@Override
			public Object getParamValue()
			{
				return !COConfigurationManager.getBooleanParameter(OPTION_FAMILY_FILTER);
			}
		};
		FilterParams.getInstance().setParamValueProvider("adult", paramValueProvider);
		ZonaSearchProvider.setLangSettingsProvider(LANG_SETTINGS_PROVIDER);
	}

	/**
	 * Fills three slots, all as strings. Slot 1 is enabled with voice set to the current interface
	 * language and subtitles "null". Slot 2 is enabled with voice "null" and subtitles in that
	 * language. Slot 3 is disabled with both set to "null". Entries with the same keys are
	 * overwritten, so a second call after a locale change updates the table in place.
	 */
	public static void initPreferredLangsDefault()
	{
		preferredLangsDefault.put(OPTION_PREFERRED_LANGUAGE + OPTION_FIRST, "true");
		preferredLangsDefault.put(OPTION_VOICE + OPTION_FIRST, MessageText.getCurrentLocale().getLanguage());
		preferredLangsDefault.put(OPTION_SUBTITLES + OPTION_FIRST, "null");
		preferredLangsDefault.put(OPTION_PREFERRED_LANGUAGE + OPTION_SECOND, "true");
		preferredLangsDefault.put(OPTION_VOICE + OPTION_SECOND, "null");
		preferredLangsDefault.put(OPTION_SUBTITLES + OPTION_SECOND, MessageText.getCurrentLocale().
				getLanguage());
		preferredLangsDefault.put(OPTION_PREFERRED_LANGUAGE + OPTION_THIRD, "false");
		preferredLangsDefault.put(OPTION_VOICE + OPTION_THIRD, "null");
		preferredLangsDefault.put(OPTION_SUBTITLES + OPTION_THIRD, "null");
	}

	private static SettingsListener instance;

	/**
	 * Creates the instance lazily on first call. The second null check inside the synchronized
	 * block stops two threads that both saw null from building two instances.
	 */
	public static SettingsListener getInstance()
	{
		if (instance == null)
		{
			synchronized (SettingsListener.class)
			{
				if (instance == null)
				{
					instance = new SettingsListener();
				}
			}
		}
		return instance;
	}

	/**
	 * Each local holder is handed to SyncVariableRegister, and the returned holder replaces the
	 * field. All later getValue and setValue calls on these fields therefore go through what the
	 * register returned.
	 */
	public SettingsListener()
	{
		super(LISTENER_ID);
		prefLangValueHolder = SyncVariableRegister.getInstance().registerVariable(
			OPTION_PREFERRED_LANGUAGE, prefLangValueHolder,
			new MapSyncVariableHandler(MapSyncVariableHandler.MapSyncType.ATOM),
			SyncableVariable.ChangeScopeType.CHANGES_UI);
		appLangValueHolder = new IValueHolder<Locale>()
		{
			@Override
			public Locale getValue()
			{
				Locale locale;
				try
				{
					String localeString = COConfigurationManager.getStringParameter(APP_LOCALE);
					// A missing parameter makes this line throw, and the current MessageText
					// locale is used instead. "ru_RU" is read as language and country.
					locale = Locale.forLanguageTag(localeString.replace('_', '-'));
				} catch (Exception e)
				{
					locale = MessageText.getCurrentLocale();
				}
				return locale;
			}

			@Override
			public void setValue(Locale value)
			{
				// A null locale is ignored, so nothing is saved or reloaded.
				if (value != null)
				{
					changeLanguageInternal(value);
				}
			}
		};
		appLangValueHolder = SyncVariableRegister.getInstance().registerVariable(APP_LOCALE,
			appLangValueHolder, new LocaleSyncVariableHandler(),
			SyncableVariable.ChangeScopeType.CHANGES_UI);
		familyFilterValueHolder = new IValueHolder<Boolean>()
		{
			@Override
			public Boolean getValue()
			{
				return COConfigurationManager.getBooleanParameter(OPTION_FAMILY_FILTER);
			}

			@Override
			public void setValue(Boolean value)
			{
				COConfigurationManager.setParameter(OPTION_FAMILY_FILTER, value == null ? true : value);
			}
		};
	}

	/**
	 * Processing message
	 */
	@Override
	public void handleMessage(BrowserMessage message)
	{
		// A setOption message may carry several keys. Each key is handled on its own, in the
		// decoded map's iteration order, and unknown keys are skipped silently.
		String operationId = message.getOperationId();
		Map decodedMap = message.getDecodedMap();
		if (OPERATION_SET_OPTION.equals(operationId))
		{
			for (Object key1 : decodedMap.keySet())
			{
				String key = key1.toString();
				if (OPTION_STARTUP.equals(key))
				{
					// Boolean options are cast straight to Boolean, so the page must send JSON
					// booleans; a null value skips the platform call.
					Boolean value = (Boolean) decodedMap.get(OPTION_STARTUP);
					if (value != null)
					{
						try
						{
							PlatformManagerFactory.getPlatformManager().setRunAtLogin(value);
						} catch (PlatformManagerException e)
						{
							e.printStackTrace();
						}
					}
				} else if (OPTION_LANGUAGE.equals(key))
				{
					String langId = (String) decodedMap.get(OPTION_LANGUAGE);
					if (langId != null)
					{
						// An id that LocaleProvider does not know leaves the language unchanged.
						// The skins list below is still resent, built for whatever locale
						// MessageText now reports.
						Locale locale = LocaleProvider.getLocale(langId);
						if (locale != null)
						{
							changeLanguage(locale);
						}
						IProviderPlugin provider = AzureusCoreFactory.getSingleton().getProviderPlugin();
						Map skins = new HashMap();
						if (provider != null)
						{
							skins.put(OPTION_SKINS, provider.getSkins(MessageText.getCurrentLocale()));
							BrowserFunctionInvoker.setSettings(skins);
						}
					}
				} else if (OPTION_ASSOCIATE.equals(key))
				{
					Boolean associate = (Boolean) decodedMap.get(OPTION_ASSOCIATE);
					if (associate != null)
					{
						try
						{
							if (associate)
							{
								PlatformManagerFactory.getPlatformManager().registerApplication();
							} else
							{
								PlatformManagerFactory.getPlatformManager().unregisterApplication();
							}
						} catch (PlatformManagerException e)
						{
							e.printStackTrace();
						}
					}
				} else if (key != null && key.startsWith(OPTION_PREFERRED_LANGUAGE))
				{
					// getValue returns a copy, so the edited map only takes effect once setValue
					// stores it.
					Map<String, Object> preferredLangs = prefLangValueHolder.getValue();
					Boolean preferred = (Boolean) decodedMap.get(key);
					preferredLangs.put(key, String.valueOf(preferred));
					prefLangValueHolder.setValue(preferredLangs);
				} else if (key != null && (key.startsWith(OPTION_VOICE) ||
						key.startsWith(OPTION_SUBTITLES)))
				{
					// Keys such as "voice-2" or "subtitles-1" store the language string as sent; a
					// missing value is stored as null.
					Map<String, Object> preferredLangs = prefLangValueHolder.getValue();
					String lang = (String) decodedMap.get(key);
					preferredLangs.put(key, lang);
					prefLangValueHolder.setValue(preferredLangs);
				} else if (OPTION_AUTOSYNC.equals(key))
				{
					COConfigurationManager.setParameter(OPTION_AUTOSYNC,
							(Boolean) decodedMap.get(key));
				} else if (OPTION_ADVANCED_TOP.equals(key))
				{
					Boolean thumbs = (Boolean) decodedMap.get(key);
					COConfigurationManager.setParameter(OPTION_ADVANCED_TOP, thumbs);
					BrowserFunctionInvoker.setTopPageWithManyPictures(thumbs);
				} else if (OPTION_FAMILY_FILTER.equals(key))
				{
					// The new value is saved before ResourceListener.getFilters is called, so that
					// call runs after the config has changed.
					Boolean familyFilter = (Boolean) decodedMap.get(key);
					familyFilterValueHolder.setValue(familyFilter);
					ResourceListener.getFilters();
				} else if (OPTION_FOLLOW_NOTIFICATION.equals(key))
				{
					// The notification flags are saved to config as sent, with no further action
					// here.
					COConfigurationManager.setParameter(OPTION_FOLLOW_NOTIFICATION,
							(Boolean) decodedMap.get(key));
				} else if (OPTION_FOLLOW_NOTIFICATION_HIGH.equals(key))
				{
					COConfigurationManager.setParameter(OPTION_FOLLOW_NOTIFICATION_HIGH,
							(Boolean) decodedMap.get(key));
				} else if (OPTION_FOLLOW_NOTIFICATION_LOW.equals(key))
				{
					COConfigurationManager.setParameter(OPTION_FOLLOW_NOTIFICATION_LOW,
							(Boolean) decodedMap.get(key));
				} else if (OPTION_MOTD_NOTIFICATION.equals(key))
				{
					COConfigurationManager.setParameter(OPTION_MOTD_NOTIFICATION,
							(Boolean) decodedMap.get(key));
				} else if (OPTION_MEDIA_SERVER.equals(key))
				{
					Boolean mediaServer = (Boolean) decodedMap.get(key);
					// The config value is saved even when the IPC call fails, because the
					// IPCException is only printed.
					PluginInterface pluginInterface = PlayUtils.getUPnPPluginInterface();
					try
					{
						pluginInterface.getIPC().invoke("setActive", new Object[] {
							mediaServer
						});
					} catch (IPCException e)
					{
						e.printStackTrace();
					}
					COConfigurationManager.setParameter(OPTION_MEDIA_SERVER, mediaServer);
				} else if (OPTION_DOWNLOAD_MESSAGES.equals(key))
				{
					Boolean display = (Boolean) decodedMap.get(key);
					// The flag is updated in memory on SWTUtil as well as saved to config.
					SWTUtil.display = display;
					COConfigurationManager.setParameter(OPTION_DOWNLOAD_MESSAGES, display);
				} else if (OPTION_MAX_DOWNLOADS.equals(key))
				{
					// The built-in default for "max downloads" is passed as the fallback. With 3,
					// max active torrents becomes 6 and min downloads becomes 1 (3/2 in long
					// division); with 1 or 0, the fallbacks 4 and 1 are used. save() then writes
					// the config at once.
					long max_downloads = Utils.getLong(decodedMap, OPTION_MAX_DOWNLOADS,
							(Long) COConfigurationManager.getDefault("max downloads"));
					COConfigurationManager.setParameter("max downloads", max_downloads);
					COConfigurationManager.setParameter("max active torrents",
							max_downloads > 1 ? max_downloads * 2 : 4);
					COConfigurationManager.setParameter("min downloads", max_downloads > 1 ? max_downloads / 2 : 1);
					COConfigurationManager.save();
				}
			}
		} else if (OPERATION_OPEN_PAGE.equals(operationId))
		{
			// Sends the whole current settings map, serialized to JSON, for the page to render.
			BrowserFunctionInvoker.openSettingsPage(JSON.toString(getSettingsMap()));
		} else if (OPERATION_SET_SKIN.equals(operationId))
		{
			String skinName = (String) decodedMap.get(OPTION_SKIN_NAME);
			SkinController.setSkin(skinName);
		} else if (OPERATION_OPEN_FOLDER_DIALOG.equals(operationId))
		{
			// The directory dialog is SWT UI, so it is queued onto the SWT thread rather than
			// opened on the thread handling the message.
			org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new Runnable()
			{
				public void run()
				{
					DownloadDirectoryChanger.showDirChangeDialog();
				}
			});
		} else if (OPERATION_VK_LOGIN.equals(operationId))
		{
			String page = (String) decodedMap.get("page");
			// String.valueOf turns a missing pageKey into the string "null". A missing page stays
			// null and simply matches no page in setVkSettings.
			String pageKey = String.valueOf(decodedMap.get("pageKey"));
			try
			{
				// No callback is passed here; only direct callers of the static vkLogin can run
				// extra work after sign-in.
				vkLogin(page, pageKey, null);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} else if (OPERATION_VK_LOGOUT.equals(operationId))
		{
			// The browser-side sign-out is queued on the SWT thread and runs later. Provider state
			// is cleared and an empty settings map is pushed to the page right away.
			vkLogout();
			VkontakteLoginProvider.logout();
			BrowserFunctionInvoker.setSettings(new HashMap<String, Object>());
		} else if ("broadcastCaptcha".equals(operationId))
		{
			// Captcha answers from the page are forwarded with their id, accept flag and value to
			// AuthenticatorManager.
			String id = Utils.getString(decodedMap, "id");
			boolean accept = Utils.getBool(decodedMap, "accept");
			String value = Utils.getString(decodedMap, "value");
			AuthenticatorManager.getInstance().onEncryptedCaptcha(id, accept, value);
		}
	}

	/**
	 * Strips the fragment (which carries the access token) from a location before logging it.
	 */
	private static String withoutFragment(String location)
	{
		if (location == null)
		{
			return null;
		}
		// For "a#b" this returns "a"; a location without '#' comes back unchanged.
		int index = location.indexOf('#');
		return index < 0 ? location : location.substring(0, index);
	}

	/**
	 * When VK is already authorized, this only pushes the settings and opens the requested page;
	 * the runnable is not run on that path. Otherwise it queues a modal sign-in window on the SWT
	 * thread and returns at once. The runnable, if any, then runs from the location listener after
	 * sign-in succeeds.
	 */
	public static void vkLogin(final String page, final String pageKey, final VkontakteRunnable runnable)
			throws IOException
	{
		// Canonical path of vk.html in the HTML directory. That page is shown first while the
		// authorize page loads in a second browser.
		final File file = new File(ZonaBrowser.getHtmlDir(), "vk.html").getCanonicalFile();
		final IValueProvider<String> redirect_uri = ComplexVariable.
				create(Variable.ZONA_RU, "/vk.html");
		// The token is requested with response_type=token, so the result comes back in the
		// fragment of the redirect URL. That is why the changed listener parses url.getRef().
		final String authorizeUrl = VkontakteLoginProvider.authorizeUrl() + "?client_id=YOUR_VK_APP_ID&scope=audio,friends&display=popup&response_type=token&redirect_uri=" +
				redirect_uri.getValue();
		final String vkHtmlURL = file.toURI().toURL().toExternalForm();
		final Point SIZE = new Point(640, 400);
		if (VkontakteLoginProvider.isAuthorized())
		{
			setVkSettings(page, pageKey);
		} else
		{
			org.lanlelin.azureus2.ui.swt.Utils.getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// Read before the new shell exists so the dialog can be centered on the main
					// window.
					final Shell parentShell = ZonaBrowser.getInstance().getBrowser().getShell();
					final Shell shell = ShellFactory.createShell(SWT.APPLICATION_MODAL | SWT.CLOSE);
					shell.setBackground(org.lanlelin.azureus2.ui.swt.Utils.getDisplay().getSystemColor(
							SWT.COLOR_WHITE));
					final StackLayout layout = new StackLayout();
					shell.setLayout(layout);
					shell.setText("vk.com");
					Image image = ImageLoader.getInstance().getImage("vk");
					if (image != null)
					{
						shell.setImage(image);
					}
					if (SIZE != null)
					{
						shell.setSize(SIZE);
						// центровка вокруг главного окна
						Point location = parentShell.getLocation();
						Point size = parentShell.getSize();
						// With the main window at (100, 100) and 1040×800 in size, the 640×400
						// dialog is placed at (100 + 200, 100 + 200) = (300, 300).
						shell.setLocation(location.x + (size.x - SIZE.x) / 2,
								location.y + (size.y - SIZE.y) / 2);
					}
					// Both browsers share a StackLayout. The local vk.html page is on top at
					// first, and the changed listener raises the authorize browser once a .vk.com
					// page has loaded in it.
					Browser vkHtmlBrowser = new Browser(shell,
							org.lanlelin.azureus2.ui.swt.Utils.getInitialBrowserStyle(SWT.NONE));
					vkHtmlBrowser.setUrl(vkHtmlURL);
					final Browser browser = new Browser(shell, org.lanlelin.azureus2.ui.swt.Utils
							.getInitialBrowserStyle(SWT.NONE));
					browser.setUrl(authorizeUrl);
					layout.topControl = vkHtmlBrowser;
					browser.addLocationListener(new LocationListener()
					{
						// Decides for each navigation whether the authorize browser may load a
						// URL. Locations that fail URL parsing throw and are only printed, which
						// leaves doit unchanged.
						public void changing(LocationEvent event)
						{
							try
							{
								System.err.println("VK changing " + withoutFragment(event.location));
								URL url = new URL(event.location);
								String host = url.getHost();
								// Only hosts ending in ".vk.com" and the sign-in hosts (the
								// authorize page, the redirect) may load; any other is cancelled.
								if (host.endsWith(".vk.com"))
								{
									String path = url.getPath();
									// An /error path on a .vk.com host ends sign-in with the
									// localized error message and closes the window without
									// loading the page.
									if (path.startsWith("/error"))
									{
										System.err.println("VKLoginError " + url);
										BrowserFunctionInvoker.showError(MessageText.
												getString("Common.error.VKLoginError"));
										event.doit = false;
										shell.close();
									} else
									{
										LinkedHashMap<String, String> query = URLWithParams.parseParams(url.
												getQuery());
										// A cancel=1 query parameter closes the window without an
										// error message.
										if ("1".equals(query.get("cancel")))
										{
											event.doit = false;
											shell.close();
										}
									}
								} else
								{
									// Hosts outside .vk.com load only when the provider lists them
									// as sign-in hosts. The bare host vk.com has no leading dot,
									// so it also lands here.
									event.doit = VkontakteLoginProvider.isSignInHost(host);
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						// Reaching the redirect host ends the flow either way: after the result is
						// handled, the navigation is cancelled and the window closed.
						public void changed(LocationEvent event)
						{
							try
							{
								System.err.println("VK changed " + withoutFragment(event.location));
								URL url = new URL(event.location);
								String host = url.getHost();
								if (Variable.ZONA_RU.getValue().equals(host))
								{
									// A null result means no parameters were parsed from the
									// fragment, and the page is shown the sign-in error.
									final LinkedHashMap<String, String> params = URLWithParams.parseParams(url
											.getRef());
									if (params != null)
									{
										// login stores the returned parameters and isAuthorized is
										// checked afterwards. A redirect that leaves the provider
										// unauthorized closes the window without any error
										// message.
										VkontakteLoginProvider.login(params);
										if (VkontakteLoginProvider.isAuthorized())
										{
											setVkSettings(page, pageKey);
											// The user's names are fetched on a separate thread so
											// the SWT thread does not wait on the HTTP request.
											// The caller's runnable runs right away without
											// waiting for them.
											new Thread(new Runnable()
											{
												public void run()
												{
													String user_id = params.get("user_id");
													String url = VkontakteLoginProvider.apiUrl("users.get") + "?uids=" + user_id +
															"&fields=first_name;last_name&access_token=" +
															VkontakteLoginProvider.getAccessToken();
													try
													{
														String json_new = FileDownload.downloadUrl(url, Charset
																.forName("UTF8"), true);
														Map decoded = (Map) JSON.parse(json_new);
														// The first element of the response array is the
														// user map. Its uid entry is removed before the map
														// goes to the page and to the provider's parameters.
														Object[] response = (Object[]) decoded.get("response");
														if (response != null && response.length > 0)
														{
															Map user = (Map) response[0];
															user.remove("uid");
															Map settings = new HashMap();
															settings.put(OPTION_VK_AUTHORIZED, true);
															settings.put(OPTION_VK_USER, user);
															BrowserFunctionInvoker.setSettings(settings);
															VkontakteLoginProvider.addParams(user);
														} else
														{
															System.err.println("VK bad response: " + json_new);
														}
														// The campaign id update runs whether or not user
														// data came back, but is skipped when the download
														// throws.
														PlatformManagerFactory.getPlatformManager().updateCampaignId(
																new HashMap());
													} catch (IOException e)
													{
														e.printStackTrace();
													}
												}
											}).start();
											if (runnable != null)
											{
												runnable.run();
											}
										}
									} else
									{
										BrowserFunctionInvoker.showError(MessageText
												.getString("Common.error.VKLoginError"));
									}
									event.doit = false;
									shell.close();
								} else if (host.endsWith(".vk.com"))
								{
									layout.topControl = browser;
									shell.layout();
								}
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					});
					shell.open();
				}
			});
		}
	}

	/**
	 * Signs out in a shell that is laid out but never opened. The shell loads vk.com, and the
	 * first vk.com load starts a background thread that asks the page to log out once a second, up
	 * to 30 times. The next vk.com load stops that loop, tells the settings page and closes the
	 * shell.
	 */
	public static void vkLogout()
	{
		org.lanlelin.azureus2.ui.swt.Utils.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				final Shell shell = ShellFactory.createShell(SWT.NONE);
				final StackLayout layout = new StackLayout();
				shell.setLayout(layout);
				final Browser browser = new Browser(shell, org.lanlelin.azureus2.ui.swt.Utils
						.getInitialBrowserStyle(SWT.NONE));
				final BrowserContext context = new BrowserContext("vkLogout", browser, null,
						false);
				browser.setUrl("http://vk.com");
				browser.addLocationListener(new LocationListener()
				{
					// Set once the first vk.com load has started the retry thread. canceled is set
					// on the next vk.com load and makes that thread stop early.
					private boolean logoutCalled = false;

					private boolean canceled = false;

					public void changing(LocationEvent event)
					{
						try
						{
							// about:blank is let through before parsing, because java.net.URL
							// rejects the about scheme.
							if (event.location != null && "about:blank".equals(event.location))
							{
								return;
							}
							URL url = new URL(event.location);
							String host = url.getHost();
							// Any host ending in vk.com may load, subdomains included; every other
							// host is cancelled.
							if (!host.endsWith("vk.com"))
							{
								event.doit = false;
							}
						} catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
					}

					public void changed(LocationEvent event)
					{
						try
						{
							URL url = new URL(event.location);
							String host = url.getHost();
							// Only the bare vk.com host drives the sign-out steps; any other host
							// takes the else branch.
							if (host.equals("vk.com"))
							{
								if (logoutCalled)
								{
									canceled = true;
									BrowserFunctionInvoker.settingsVkLogout();
									shell.close();
								} else if (!logoutCalled)
								{
									new Thread(new Runnable()
									{
										public void run()
										{
											// At most 30 attempts one second apart, so without a
											// second vk.com load the shell lives about 30 seconds.
											// An interrupt only cuts one wait short.
											for (int i = 0; i < 30; i++)
											{
												if (canceled)
												{
													break;
												}
												System.err.println("vkLogout " + i);
												BrowserFunctionInvoker.vkLogout(context);
												try
												{
													Thread.sleep(1000);
												} catch (InterruptedException e)
												{
													e.printStackTrace();
												}
											}
											// Without a second vk.com load in that time the hidden
											// shell is closed here.
											org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(() -> {
												if (!shell.isDisposed())
													shell.close();
											});
										}
									}).start();
									logoutCalled = true;
								}
							} else
							{
								event.doit = false;
							}
						} catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
					}
				});
				layout.topControl = browser;
				shell.layout();
			}
		});
	}

	/**
	 * Always tells the page that VK is authorized. Only the pages "music" and "iphone" also send
	 * an open-page message, carrying the pageKey, to the "search" listener; other values, null
	 * included, dispatch nothing.
	 */
	private static void setVkSettings(String page, String pageKey)
	{
		Map settings = new HashMap();
		settings.put(OPTION_VK_AUTHORIZED, true);
		BrowserFunctionInvoker.setSettings(settings);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("pageKey", pageKey);
		if ("music".equals(page))
		{
			BrowserMessage openPageMessage = new BrowserMessage("search", "openMusicPage", params);
			ZonaBrowser.getInstance().getContext().getDispatcher().dispatch(openPageMessage);
		} else if ("iphone".equals(page))
		{
			BrowserMessage openPageMessage = new BrowserMessage("search", "openIphonePage", params);
			ZonaBrowser.getInstance().getContext().getDispatcher().dispatch(openPageMessage);
		}
	}

	/**
	 * Определение языка при запуске
	 */
	public void determineStartupLanguage()
	{
		// Acts only when no locale is saved yet. The platform's install language id is looked up
		// in langIdToLocale, and a missing id or one with no entry keeps the current language and
		// saves nothing.
		String zonaLocale = COConfigurationManager.getStringParameter(APP_LOCALE, null);
		if (zonaLocale == null)
		{
			String installLangId = PlatformManagerFactory.getPlatformManager().getInstallLangId();
			if (installLangId != null)
			{
				Locale locale = langIdToLocale.get(installLangId);
				if (locale != null)
				{
					changeLanguage(locale);
				}
			}
		}
	}

	/**
	 * Writes through the synced holder instead of calling changeLanguageInternal directly; the
	 * local holder's setter calls it for non-null locales.
	 */
	public void changeLanguage(Locale locale)
	{
		appLangValueHolder.setValue(locale);
	}

	private void changeLanguageInternal(Locale locale)
	{
		// The locale string is saved first and then read back to load the message bundle, so the
		// bundle follows the saved Locale.toString form, such as "uk_UA". Formatters and default
		// slots are refreshed after the load, and open views are updated next.
		COConfigurationManager.setParameter(APP_LOCALE, locale.toString());
		MessageText.loadBundle(COConfigurationManager.getStringParameter(APP_LOCALE));
		DisplayFormatters.setUnits();
		DisplayFormatters.loadMessages();
		initPreferredLangsDefault();
		VideoPlayer videoPlayer = ZonaBrowser.getInstance().getVideoPlayer();
		if (videoPlayer != null)
		{
			videoPlayer.updateTitle();
		}
		ReportListener.updateOnlineCounter();
		// While the promo page is showing, it is reopened with fresh leader data after the change.
		if (PageListener.isPromoPageShowing())
		{
			try
			{
				BrowserFunctionInvoker.openIphonePage(
					JSON.toString(ResourceListener.getLeadersMap()), PageListener.getPageKey());
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// The zhtml plugin first switches its own language, then supplies the message pack
			// that is pushed to the page with the lowercase language code. If the plugin is
			// missing, only an error line is printed. Any IPC failure is printed and does not stop
			// the UI refresh below.
			PluginInterface htmlPlugin = AzureusCoreImpl.getSingleton().getPluginManager().
					getPluginInterfaceByID("zhtml");
			if (htmlPlugin != null)
			{
				IPCInterface languageChanger = htmlPlugin.getIPC();
				languageChanger.invoke("changeLocale", new Object[] {
					locale.getLanguage()
				});
				Map langPack = (Map) languageChanger.invoke("getMessages", new Object[0]);
				BrowserFunctionInvoker.setLanguage(langPack);
				BrowserFunctionInvoker.setLanguageCode(locale.getLanguage().toLowerCase());
				BrowserFunctionInvoker.setSettings(Collections.singletonMap(OPTION_CURRENT_LANGUAGE,
						locale.getLanguage().
						toLowerCase()));
			} else
			{
				System.err.println("ERROR: zhtml not found");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// Exceptions from the UI refresh are swallowed so they do not propagate from this
			// step.
			UIFunctions functions = UIFunctionsManager.getUIFunctions();
			if (functions != null)
			{
				functions.refreshLanguage();
			}
		} catch (Exception ignored)
		{
		}
	}

	/**
	 * Return settings map
	 * @return settings map
	 */
	public Map<String, Object> getSettingsMap()
	{
		// Filled step by step inside one try block. An exception partway through, such as a
		// missing zhtml plugin, returns the map with only the entries added before it.
		Map<String, Object> settings = new HashMap<String, Object>();
		try
		{
			try
			{
				settings.put(OPTION_STARTUP, PlatformManagerFactory.getPlatformManager().getRunAtLogin());
				settings.put(OPTION_ASSOCIATE,
						PlatformManagerFactory.getPlatformManager().isApplicationRegistered());
			} catch (PlatformManagerException e)
			{
				// If the platform manager throws, startup is reported as false and associate is
				// left out of the map.
				settings.put(OPTION_STARTUP, Boolean.FALSE);
			}
			String langs = (String) AzureusCoreImpl.getSingleton().getPluginManager().
					getPluginInterfaceByID("zhtml").getIPC().invoke("getLanguages", new Object[0]);
			settings.put(OPTION_LANGUAGES, langs);
			settings.put(OPTION_CURRENT_LANGUAGE, MessageText.getCurrentLocale().getLanguage().toLowerCase());
			settings.put(OPTION_DOWNLOAD_FOLDER, COConfigurationManager.getStringParameter("Default save path"));
			Map params = new HashMap();
			params.put("type", "download");
			settings.put(OPTION_DOWNLOAD_LIMIT, ConfigListener.getSpeedRange(params));
			params.put("type", "upload");
			settings.put(OPTION_UPLOAD_LIMIT, ConfigListener.getSpeedRange(params));
			IProviderPlugin provider = AzureusCoreFactory.getSingleton().getProviderPlugin();
			if (provider != null)
			{
				settings.put(OPTION_SKINS, provider.getSkins(MessageText.getCurrentLocale()));
			}
			settings.put(OPTION_CURRENT_SKIN, COConfigurationManager.getStringParameter(OPTION_SKIN));
			settings.put(OPTION_VK_AUTHORIZED, VkontakteLoginProvider.isAuthorized());
			Map vkuser = new HashMap();
			vkuser.put(OPTION_VK_FIRST_NAME,
					VkontakteLoginProvider.PARAMS.getValue().get(OPTION_VK_FIRST_NAME));
			vkuser.put(OPTION_VK_LAST_NAME,
					VkontakteLoginProvider.PARAMS.getValue().get(OPTION_VK_LAST_NAME));
			settings.put(OPTION_VK_USER, vkuser);
			
			// PreferredLanguages
			Map<String, Object> preferredLanguages = getPreferredLanguages();
			// The page gets booleans, so the filter flag and each stored "true"/"false" slot flag
			// are converted here. A slot with no entry becomes false, since
			// Boolean.parseBoolean(null) is false. With a count of 3, keys prefer-language-1 to
			// prefer-language-3 are converted. All entries, voice and subtitle slots included, are
			// then copied into the top level of the settings map.
			Boolean filter = Utils.
					getBool(preferredLanguages, OPTION_PREFERRED_LANGUAGE_FILTER);
			preferredLanguages.put(OPTION_PREFERRED_LANGUAGE_FILTER, filter);
			int langOptionsCount = COConfigurationManager
				.getIntParameter("Preferred language options count");
			for (int i = 1; i <= langOptionsCount; i++)
			{
				String key = OPTION_PREFERRED_LANGUAGE + "-" + i;
				String option = (String) preferredLanguages.get(key);
				preferredLanguages.put(key, Boolean.parseBoolean(option));
			}
			settings.putAll(preferredLanguages);
			String currentGenres = COConfigurationManager.getStringParameter(OPTION_CURRENT_GENRES);
			// A stored genre string that contains "null" anywhere is reported as empty.
			if (!currentGenres.contains("null"))
			{
				settings.put(OPTION_CURRENT_GENRES, currentGenres);
			} else
			{
				settings.put(OPTION_CURRENT_GENRES, "");
			}
			settings.put(OPTION_AUTOSYNC, COConfigurationManager.getBooleanParameter(OPTION_AUTOSYNC));
			settings.put(OPTION_ADVANCED_TOP,
					COConfigurationManager.getBooleanParameter(OPTION_ADVANCED_TOP));
			settings.put(OPTION_FAMILY_FILTER,
					COConfigurationManager.getBooleanParameter(OPTION_FAMILY_FILTER));
			// Fixed version string sent to the page.
			settings.put(OPTION_CURRENT_VERSION, "1.0.5.3");
			settings.put(OPTION_FOLLOW_NOTIFICATION,
					COConfigurationManager.getBooleanParameter(OPTION_FOLLOW_NOTIFICATION));
			settings.put(OPTION_FOLLOW_NOTIFICATION_HIGH,
					COConfigurationManager.getBooleanParameter(OPTION_FOLLOW_NOTIFICATION_HIGH));
			settings.put(OPTION_FOLLOW_NOTIFICATION_LOW,
					COConfigurationManager.getBooleanParameter(OPTION_FOLLOW_NOTIFICATION_LOW));
			settings.put(OPTION_MOTD_NOTIFICATION,
					COConfigurationManager.getBooleanParameter(OPTION_MOTD_NOTIFICATION));
			settings.put(OPTION_MEDIA_SERVER,
					COConfigurationManager.getBooleanParameter(OPTION_MEDIA_SERVER));
			settings.put(OPTION_DOWNLOAD_MESSAGES,
					COConfigurationManager.getBooleanParameter(OPTION_DOWNLOAD_MESSAGES));
			settings.put(OPTION_MAX_DOWNLOADS,
					COConfigurationManager.getLongParameter("max downloads"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return settings;
	}

	/**
	 * Return preferred languages
	 * @return preferred languages
	 */
	@SuppressWarnings({
		"unchecked"
	})
	public static Map<String, Object> getPreferredLanguages()
	{
		// When no map is stored yet, the defaults are saved and used. Any byte[] value is turned
		// into a String with the platform default charset. Callers get a new HashMap each time, so
		// editing it changes nothing until it is saved.
		Map<String, Object> preferredLanguagesMap = COConfigurationManager.getMapParameter(
				OPTION_PREFERRED_LANGUAGES, null);
		if (preferredLanguagesMap == null)
		{
			COConfigurationManager.setParameter(OPTION_PREFERRED_LANGUAGES,
					preferredLangsDefault);
			preferredLanguagesMap = preferredLangsDefault;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : preferredLanguagesMap.entrySet())
		{
			Object value = entry.getValue();
			map.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : value);
		}

		return map;
	}

	public static List<String> getPreferredLanguagesList()
	{
		return getPreferredList(OPTION_VOICE);
	}

	public static List<String> getPreferredSubtitlesList()
	{
		return getPreferredList(OPTION_SUBTITLES);
	}

	/**
	 * Collects, in slot order, the voice or subtitles language of each enabled slot; voiceSub must
	 * be the bare prefix, such as "voice". With slots 1 and 2 enabled, voice-1 "ru" and voice-2
	 * "null", the result is ["ru", "null"], keeping the "null" string. The slot count comes from
	 * the config defaults, not the current value; if it is missing, the list is empty.
	 */
	public static List<String> getPreferredList(String voiceSub)
	{
		Map<String, Object> preferredLangs = SettingsListener.getPreferredLanguages();
		List<String> usedLangs = new ArrayList<String>();
		try
		{
			int optionsCount = (int) ConfigurationDefaults.getInstance().getLongParameter(
				"Preferred language options count");
			for (int i = 1; i <= optionsCount; i++)
			{
				String preferLanguage = (String) preferredLangs.get(OPTION_PREFERRED_LANGUAGE + "-" + i);
				if (preferLanguage != null && Boolean.valueOf(preferLanguage))
				{
					usedLangs.add((String) preferredLangs.get(voiceSub + "-" + i));
				}
			}
		} catch (ConfigurationParameterNotFoundException e)
		{
			e.printStackTrace();
		}
		return usedLangs;
	}

	public static boolean isNeedFilterPreferredLanguages()
	{
		// Reads the filter flag from a fresh copy of the preferred-languages map.
		return Utils.getBool(getPreferredLanguages(), OPTION_PREFERRED_LANGUAGE_FILTER);
	}

	public void onJavaScriptInitialized()
	{
		// Sends only the language part of the saved locale: "ru_RU" gives "ru", and with no saved
		// locale the default "ru" is used.
		BrowserFunctionInvoker.
				setLanguageCode(COConfigurationManager.getStringParameter(APP_LOCALE, "ru").
						split("_")[0]);
	}
}
