/*
 * Puts the application's icon in the system tray and manages its pop-up menu and tooltip. The
 * constructor learns the core and global manager once the core runs, and follows the tooltip
 * setting. It picks a tray item implementation and sets its icon. It then creates a pop-up menu
 * whose maintenance listener from MenuBuildUtils calls fillMenu to fill it. updateToolTipText
 * builds the tooltip from the download list and from text fragments that localeChanged loads, so
 * those fragments must be loaded before a tooltip is built. addUpdateMenuItem swaps in a menu that
 * also has an update entry, and dispose frees the tray item and the icon images.
 */
package org.lanlelin.azureus2.ui.systray;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreRunningListener;
import com.galderia.azureus.core.IProviderPlugin;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;
import com.galderia.azureus.ui.swt.UIFunctionsSWT;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;
import com.galderia.azureus.ui.swt.imageloader.ImageLoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.ParameterListener;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerStats;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.ui.swt.MenuBuildUtils;
import org.lanlelin.azureus2.ui.swt.Messages;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.StringHelper;
import ru.quasatec.base.IShellNotifyIcon;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.i18n.MessageTextListener;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.plugins.platform.PlatformManagerException;
import ru.quasatec.ui.DownloadDirectoryChanger;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class SystemTraySWT implements MessageTextListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.SystemTraySWT");
	/**
	 * Static, so it is shared by every instance; it stays null until the core-running callback
	 * fires, and updateToolTipText does nothing while it is null or not started.
	 */
	protected static AzureusCore core = null;

	Display display;

	UIFunctionsSWT uiFunctions;

	Tray tray;

	TrayItem trayItem;

	Menu menu;

	Image imgAzureus;

	Image imgAzureusGray;

	Image imgAzureusWhite;

	/**
	 * Set in the same callback as core, and read only after updateToolTipText has checked that
	 * core is running.
	 */
	protected GlobalManager gm = null;

	/**
	 * Localized tooltip fragments loaded by localeChanged; the seeding and downloading fragments
	 * carry a "%1" placeholder for a count.
	 */
	private String seedingKeyVal;

	private String downloadingKeyVal;

	private String dlAbbrKeyVal;

	protected String ulAbbrKeyVal;

	/**
	 * Throttle counter for updateToolTipText: only calls where the value before the increment is a
	 * multiple of 10 do any work, so calls 0, 10, 20 rebuild the tooltip and calls 1 to 9 return
	 * at once.
	 */
	long interval = 0;

	/**
	 * Mirrors the "ui.systray.tooltip.enable" setting, kept current by the parameter listener in
	 * the constructor.
	 */
	protected boolean enableTooltip;
	
	public SystemTraySWT() {
		AzureusCoreFactory.addCoreRunningListener(new AzureusCoreRunningListener() {
			
			@Override
			public void azureusCoreRunning(AzureusCore core) {
				SystemTraySWT.core = core;
				gm = core.getGlobalManager();
			}
		});

		// addAndFireParameterListener also runs the listener once straight away, so enableTooltip
		// has its current value before updateToolTipText is first called at the end of the
		// constructor.
		COConfigurationManager.addAndFireParameterListener("ui.systray.tooltip.enable", new ParameterListener() {
			public void parameterChanged(String parameterName) {
				enableTooltip = COConfigurationManager.getBooleanParameter(parameterName);
				if (enableTooltip) {
					// While tooltips are on, this object is registered for locale changes, so
					// localeChanged reloads the text fragments; turning them off unregisters it
					// and clears any tooltip already shown.
					MessageText.addAndFireListener(SystemTraySWT.this);
				} else {
					MessageText.removeListener(SystemTraySWT.this);
					if (trayItem != null && !trayItem.isDisposed()) {
						trayItem.setToolTipText(null);
					}
				}
			}
		});
		uiFunctions = UIFunctionsManagerSWT.getUIFunctionsSWT();
		display = SWTThread.getInstance().getDisplay();
		tray = display.getSystemTray();

		PlatformManager platformManager = PlatformManagerFactory.getPlatformManager();
		try {
			// Windows 7+ tray icon implementation, loaded reflectively
			if (platformManager.hasCapability(PlatformManagerCapabilities.SysTrayIcon) && platformManager.hasCapability(PlatformManagerCapabilities.IsWin7OrLater) && platformManager.isWin7OrLater()) {
				// The tray item class and its constructor are found by reflection; any failure
				// (missing class, missing constructor, an error inside it) is caught as a
				// Throwable below and logged, leaving trayItem null.
				Constructor<?> constructor = Class.forName("org.eclipse.swt.widgets.TrayItem2").getConstructor(new Class[] { Tray.class, int.class, IShellNotifyIcon.class });
				trayItem = (TrayItem) constructor.newInstance(tray, SWT.NONE, platformManager);
				LOGGER.debug("Создали новую иконку " + trayItem.getClass().getName());
			}
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
		// Fallback whenever the reflective item was not created, so trayItem is never null after
		// this point.
		if (trayItem == null) {
			LOGGER.debug("Создаем старую иконку " + TrayItem.class.getName());
			trayItem = new TrayItem(tray, SWT.NONE);
		}

		ImageLoader imageLoader = ImageLoader.getInstance();

		// On OS X the grey icon is the one shown; the menu listener below restores it whenever the
		// menu is hidden.
		if (Constants.isOSX) {
			imgAzureusGray = imageLoader.getImage("azureus_grey");
			imgAzureusWhite = imageLoader.getImage("azureus_white");
			trayItem.setImage(imgAzureusGray);
		} else {
			imgAzureus = imageLoader.getImage("azureus");
			trayItem.setImage(imgAzureus);
		}
		trayItem.setVisible(true);

		// The pop-up menu is parented to the main shell, so uiFunctions must already be set.
		menu = new Menu(uiFunctions.getMainShell(), SWT.POP_UP);

		// OSX: reset grey icon after menu hidden
		menu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {
				if (Constants.isOSX) {
					trayItem.setImage(imgAzureusGray);
				}
			}

			public void menuShown(MenuEvent e) {
			}
		});

		// The builder passes includeUpdate false, so the null action listener is never used.
		MenuBuildUtils.addMaintenanceListenerForMenu(menu, new MenuBuildUtils.MenuBuilder() {
			public void buildMenu(Menu menu, MenuEvent menuEvent) {
				fillMenu(menu, false, null);
			}
		});

		// A plain selection on the icon restores the main window.
		trayItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showMainWindow();
			}
		});

		// A context-menu request on the icon opens the pop-up, unless the menu has been disposed.
		trayItem.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				if (!menu.isDisposed()) {
					menu.setVisible(true);
				}
			}
		});

		updateToolTipText();
	}

	/**
	 * Adds, in order: an optional skin submenu, Show, run-at-login, change download folder, a
	 * language submenu, a shutdown submenu, an optional update entry, and Exit. listener must be
	 * non-null when includeUpdate is true.
	 */
	public void fillMenu(final Menu menu, boolean includeUpdate, final UIFunctions.actionListener listener) {

		// The skin section has its own try block: any exception there is printed and the rest of
		// the menu is still built.
		try {
			IProviderPlugin providerplugin = AzureusCoreFactory.getSingleton().getProviderPlugin();
			// With no provider plugin there is no skin submenu and no separator after it.
			if (null != providerplugin) {
				Map<String, String> skins = providerplugin.getSkins(MessageText.getCurrentLocale());

				Menu skinmenu = new Menu(menu);
				final MenuItem skinMenuItem = new MenuItem(menu, SWT.CASCADE);
				skinMenuItem.setMenu(skinmenu);
				Messages.setLanguageText(skinMenuItem, "SystemTray.menu.skin");

				new MenuItem(menu, SWT.SEPARATOR);

				String currentskin = COConfigurationManager.getStringParameter("skin");

				// One check item per skin: the map key is the skin id and the value is its label;
				// an item is checked when its key equals the "skin" setting.
				for (final Map.Entry<String, String> skin : skins.entrySet()) {
					final MenuItem item = new MenuItem(skinmenu, SWT.CHECK);
					item.setText(skin.getValue());
					item.setSelection(skin.getKey().equals(currentskin));
					item.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							// Choosing a skin applies it and then passes the new id to the browser
							// settings under "currentSkin".
							SkinController.setSkin(skin.getKey());

							Map<String, Object> map = new HashMap();
							map.put("currentSkin", skin.getKey());
							BrowserFunctionInvoker.setSettings(map);
						}
					});
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		MenuItem itemRestore = new MenuItem(menu, SWT.NONE);
		Messages.setLanguageText(itemRestore, "SystemTray.menu.show");

		final MenuItem loadWithWindows = new MenuItem(menu, SWT.CHECK);
		Messages.setLanguageText(loadWithWindows, "SystemTray.menu.loadWithWindows");

		final MenuItem changeSaveTo = new MenuItem(menu, SWT.NONE);
		Messages.setLanguageText(changeSaveTo, "SystemTray.menu.changeDownloadDir");

		// The check mark follows the platform's run-at-login state; if that state cannot be read,
		// the item shows unchecked.
		try {
			boolean autoloadEnabled = PlatformManagerFactory.getPlatformManager().getRunAtLogin();
			loadWithWindows.setSelection(autoloadEnabled);
		} catch (PlatformManagerException e1) {
			loadWithWindows.setSelection(false);
		}

		loadWithWindows.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// SWT flips a CHECK item before sending Selection, so this is the state the
					// user just chose.
					boolean selected = loadWithWindows.getSelection();
					PlatformManagerFactory.getPlatformManager().setRunAtLogin(selected);

					Map<String, Object> map = new HashMap();
					map.put("startup", selected);
					BrowserFunctionInvoker.setSettings(map);
				} catch (PlatformManagerException e) {
					// The change was not applied: the check mark goes back.
					loadWithWindows.setSelection(!loadWithWindows.getSelection());
					e.printStackTrace();
				}
			}
		});

		changeSaveTo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DownloadDirectoryChanger.showDirChangeDialog();
			}
		});

		Menu langMenu = new Menu(menu);
		final MenuItem langMenuItem = new MenuItem(menu, SWT.CASCADE);
		langMenuItem.setMenu(langMenu);
		Messages.setLanguageText(langMenuItem, "SystemTray.menu.language");
		// The label key is built from the locale's language name in English; a German locale, for
		// example, gives "SystemTray.menu.language.German". The item for the current locale is
		// checked.
		for (final Locale locale : LocaleProvider.getLocales()) {
			final MenuItem item = new MenuItem(langMenu, SWT.CHECK);
			Messages.setLanguageText(item, "SystemTray.menu.language."+locale.getDisplayLanguage(LocaleProvider.LOCALE_ENGLISH));
			item.setSelection(locale.equals(MessageText.getCurrentLocale()));
			item.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					SettingsListener.getInstance().changeLanguage(locale);
				}
			});
		}

		Menu shutdownMenu = new Menu(menu);
		MenuItem shutdown = new MenuItem(menu, SWT.CASCADE);
		shutdown.setMenu(shutdownMenu);
		Messages.setLanguageText(shutdown, "SystemTray.menu.shutdown");

		// The shutdown choice is kept as one of three strings in "Shutdown on". Each item below
		// only writes its value, and the check marks are worked out again from the setting the
		// next time the menu is built.
		String shutdownOn = COConfigurationManager.getStringParameter("Shutdown on");

		MenuItem itemShutdownOnStart = new MenuItem(shutdownMenu, SWT.CHECK);
		Messages.setLanguageText(itemShutdownOnStart, "SystemTray.menu.shutdown.not");
		// An empty setting counts as "Nothing", so the first item is checked when nothing has been
		// stored yet.
		itemShutdownOnStart.setSelection("Nothing".equals(shutdownOn) || StringHelper.isEmpty(shutdownOn));

		MenuItem itemShutdownOnDownloadingComplete = new MenuItem(shutdownMenu, SWT.CHECK);
		Messages.setLanguageText(itemShutdownOnDownloadingComplete, "SystemTray.menu.shutdown.onDownloadingComplete");
		itemShutdownOnDownloadingComplete.setSelection("Downloading complete".equals(shutdownOn));

		MenuItem itemShutdownOnVideoEnds = new MenuItem(shutdownMenu, SWT.CHECK);
		Messages.setLanguageText(itemShutdownOnVideoEnds, "SystemTray.menu.shutdown.onVideoEnds");
		itemShutdownOnVideoEnds.setSelection("Video ends".equals(shutdownOn));

		itemShutdownOnStart.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				COConfigurationManager.setParameter("Shutdown on", "Nothing");
			}
		});
		itemShutdownOnDownloadingComplete.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				COConfigurationManager.setParameter("Shutdown on", "Downloading complete");
			}
		});
		itemShutdownOnVideoEnds.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				COConfigurationManager.setParameter("Shutdown on", "Video ends");
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		if (includeUpdate) {
			MenuItem itemUpdate = new MenuItem(menu, SWT.NONE);
			Messages.setLanguageText(itemUpdate, "SystemTray.menu.update");
			itemUpdate.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					listener.actionComplete(true);
				}
			});
			// With the update entry present, it becomes the menu's default item.
			menu.setDefaultItem(itemUpdate);
			new MenuItem(menu, SWT.SEPARATOR);
		}

		MenuItem itemExit = new MenuItem(menu, SWT.NONE);
		Messages.setLanguageText(itemExit, "SystemTray.menu.exit");

		itemRestore.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				showMainWindow();
			}
		});

		itemExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Shutdown is queued on the SWT thread rather than run inside the menu item's
				// selection handler.
				Utils.execSWTThreadLater(0, new AERunnable() {
					public void runSupport() {
						uiFunctions.dispose(false, false);
					}
				});
			}
		});
	}

	public void dispose() {
		// Runs on the SWT thread; it releases the same image keys the constructor loaded for the
		// current platform.
		Utils.execSWTThread(new AERunnable() {
			public void runSupport() {
				if (trayItem != null && !trayItem.isDisposed()) {
					trayItem.dispose();
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (Constants.isOSX) {
					imageLoader.releaseImage("azureus_grey");
					imageLoader.releaseImage("azureus_white");
				} else {
					imageLoader.releaseImage("azureus");
				}
			}
		});
	}

	public void updateToolTipText() {
		if (enableTooltip) {
			// The counter only grows while tooltips are enabled.
			if (interval++ % 10 > 0) {
				return;
			}

			if (trayItem.isDisposed()) {
				return;
			}

			// Before the core runs, the method returns without setting any text or calling
			// setVisible.
			if (core == null || !core.isStarted()) {
				return;
			}

			GlobalManagerStats stats = gm.getStats();
			List downloadManagers = gm.getDownloadManagers();
			StringBuffer sb = new StringBuffer();

			// count downloading and seeding downloads
			int cntSeeding = 0;
			int cntDownloading = 0;
			// Each download is counted at most once, by its current state; downloads in any other
			// state are counted in neither total.
			for (int i = 0; i < downloadManagers.size(); i++) {
				DownloadManager dm = (DownloadManager) downloadManagers.get(i);
				int state = dm.getState();
				if (state == DownloadManager.STATE_DOWNLOADING) {
					cntDownloading++;
				}
				if (state == DownloadManager.STATE_SEEDING) {
					cntSeeding++;
				} 
			}
			
			// The counts hold only digits, so these regex replacements have no special characters
			// to escape. localeChanged gives the downloading fragment a leading space, so the two
			// fragments can be appended directly.
			String seedingText = seedingKeyVal.replaceAll("%1", "" + cntSeeding);
			String downloadingText = downloadingKeyVal.replaceAll("%1", "" + cntDownloading);
			sb.append(seedingText).append(downloadingText).append("\n");

			sb.append(dlAbbrKeyVal).append(" ");
			// Each rate is formatted from both the data rate and the protocol rate.
			sb.append(DisplayFormatters.formatDataProtByteCountToKiBEtcPerSec(stats.getDataReceiveRate(), stats.getProtocolReceiveRate()));
			sb.append(", ").append(ulAbbrKeyVal).append(" ");
			sb.append(DisplayFormatters.formatDataProtByteCountToKiBEtcPerSec(stats.getDataSendRate(), stats.getProtocolSendRate()));

			trayItem.setToolTipText(sb.toString());

		} else {
			// With tooltips off, a fixed text is shown on every call, with no throttle and no core
			// check.
			trayItem.setToolTipText("Zona 1.0.5.3");
		}
		// Reached on every path that sets tooltip text, so the icon is made visible again each
		// time.
		trayItem.setVisible(true);
	}

	private void showMainWindow() {
		// The window is first marked as not minimized and then raised.
		ZonaBrowser.getInstance().setMinimized(false);
		uiFunctions.bringToFront(false);
	}

	/**
	 * Menu labels are refreshed before the tooltip. The tooltip refresh still passes through the
	 * every-tenth-call throttle, so it may not change on this call.
	 */
	public void updateLanguage() {
		if (menu != null) {
			Messages.updateLanguageForControl(menu);
		}

		// Update Tooltip
		updateToolTipText();
	}

	public String getUpdateUIName() {
		return "SystemTraySWT";
	}

	/**
	 * Both locale arguments are ignored; every fragment is read again from MessageText for the
	 * locale now in use.
	 */
	public void localeChanged(Locale old_locale, Locale new_locale) {
		seedingKeyVal = MessageText.getString("SystemTray.tooltip.seeding");
		downloadingKeyVal = MessageText.getString("SystemTray.tooltip.downloading");
		if (!downloadingKeyVal.startsWith(" ")) {
			downloadingKeyVal = " " + downloadingKeyVal;
		}
		dlAbbrKeyVal = MessageText.getString("ConfigView.download.abbreviated");
		ulAbbrKeyVal = MessageText.getString("ConfigView.upload.abbreviated");
	}

	public void showToolTip(Shell mainShell, String message) {
		showToolTip(mainShell, message, null);
	}

	public void showToolTip(Shell mainShell, String message, SelectionListener selectionListener) {
		// A new balloon is created on every call. It is attached and shown only if the tray item
		// is still alive; otherwise it is never made visible.
		final ToolTip tip = new ToolTip(mainShell, SWT.BALLOON | SWT.ICON_INFORMATION);
		if (selectionListener != null) {
			tip.addSelectionListener(selectionListener);
		}
		tip.setMessage(message);
		tip.setText(MessageText.getString("MainWindow.tray.tooltip.message.header"));

		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setToolTip(tip);
			tip.setVisible(true);
		}
	}

	/**
	 * Swaps in the update icon on the SWT thread. On OS X, hiding the menu later puts the grey
	 * icon back.
	 */
	public void showUpdateNotificationIcon() {
		Utils.execSWTThread(new AERunnable() {

			@Override
			public void runSupport() {
				ImageLoader imageLoader = ImageLoader.getInstance();
				Image image = imageLoader.getImage("zona_update");
				trayItem.setImage(image);
			}
		});
	}

	public void addUpdateMenuItem(final UIFunctions.actionListener listener) {
		Utils.execSWTThread(new AERunnable() {

			@Override
			public void runSupport() {
				// Only replaces an existing menu. The old menu is disposed and a new one is built
				// with includeUpdate true, so fillMenu adds the update entry calling listener.
				if (menu != null) {
					menu.dispose();
					menu = new Menu(uiFunctions.getMainShell(), SWT.POP_UP);

					// OSX: reset grey icon after menu hidden
					menu.addMenuListener(new MenuListener() {
						public void menuHidden(MenuEvent e) {
							if (Constants.isOSX) {
								trayItem.setImage(imgAzureusGray);
							}
						}

						public void menuShown(MenuEvent e) {
						}
					});

					// Both this listener and the one added in the constructor read the menu field,
					// so each of them now opens the new menu.
					trayItem.addListener(SWT.MenuDetect, new Listener() {
						public void handleEvent(Event event) {
							menu.setVisible(true);
						}
					});

					MenuBuildUtils.addMaintenanceListenerForMenu(menu, new MenuBuildUtils.MenuBuilder() {
						public void buildMenu(Menu menu, MenuEvent menuEvent) {
							fillMenu(menu, true, listener);
						}
					});
				}
			}
		});

	}
}
