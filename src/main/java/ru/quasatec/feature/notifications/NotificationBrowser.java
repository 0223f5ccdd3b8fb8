/*
 * Shows notifications in small always-on-top SWT shells, each holding an embedded browser, with
 * one shell per group (movie-related kinds or sport). The first notification in a group creates
 * the shell on the SWT thread and loads notification.html. The page then sends messages that the
 * listener handles: init, setWindowSize, play, openEntity, read and close. A later notification
 * for a group whose browser context exists is pushed straight into that page. waitObjectList acts
 * both as a lock and as a marker that a popup is being built; it is handed to the slide animation.
 * Closing removes the group's entry, so the next notification in that group builds a fresh shell.
 */
package ru.quasatec.feature.notifications;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;
import com.galderia.azureus.ui.swt.UIFunctionsSWT;
import com.galderia.azureus.ui.swt.browser.BrowserContext;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.util.AEThread;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.plugins.ipc.IPCInterface;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.lanlelin.azureus2.ui.swt.shells.ShellSlider;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.quasatec.search.quality.QualityConverterManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class NotificationBrowser {
  /**
   * Notification types mapped to the same group share one popup browser.
   */
  private enum NotificationGroup {
    MOVIE, SPORT
  }

  public static final NotificationBrowser INSTANCE = new NotificationBrowser();
  private static final String MESSAGE_LISTENER_ID = "externalNotification";
  private static final Map<NotificationType, NotificationGroup> NOTIFICATION_GROUPS =
      new EnumMap<NotificationType, NotificationGroup>(NotificationType.class);

  static {
    NOTIFICATION_GROUPS.put(NotificationType.MOVIE_OF_THE_DAY, NotificationGroup.MOVIE);
    NOTIFICATION_GROUPS.put(NotificationType.QUALITY, NotificationGroup.MOVIE);
    NOTIFICATION_GROUPS.put(NotificationType.SERIES, NotificationGroup.MOVIE);
    NOTIFICATION_GROUPS.put(NotificationType.TRANSLATION_START, NotificationGroup.SPORT);
  }

  /**
   * Per group: the first value is the browser context and the second is its shell. The map is
   * synchronized because the SWT thread removes entries while the slide thread iterates over them.
   */
  private Map<NotificationGroup, PairValue<BrowserContext, Shell>> browsers;
  /**
   * Serves as the lock for showNotification and as a marker list: when non-empty, a popup is
   * already being set up.
   */
  List<Object> waitObjectList = new ArrayList<Object>();

  public NotificationBrowser() {
    browsers = Collections.synchronizedMap(new EnumMap<NotificationGroup, PairValue<BrowserContext, Shell>>(
        NotificationGroup.class));
  }

  public void showNotification(final INotification n) {
    // Serializes creation, so two notifications for a group cannot both build a shell at once.
    synchronized (waitObjectList) {
      final NotificationGroup group = NOTIFICATION_GROUPS.get(n.getType());
      PairValue<BrowserContext, Shell> pair = browsers.get(group);
      // An empty pair is stored at once so later calls find the entry; its values are filled in
      // later on the SWT thread.
      if (pair == null) {
        pair = new PairValue<BrowserContext, Shell>();
        browsers.put(group, pair);
      }
      final PairValue<BrowserContext, Shell> fPair = pair;

      // A null context means this group has no browser yet, or its browser is still being created.
      if (pair.getFirstValue() == null) {
        // Notification browser not exist
        if (!waitObjectList.isEmpty()) {
          try {
            waitObjectList.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          waitObjectList.add(new Object());
        }

        Utils.execSWTThread(new Runnable() {
          @Override
          public void run() {
            final Display display = Utils.getDisplay();

            final Shell shell = new Shell(display, SWT.ON_TOP);
            shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

            shell.setLayout(new FormLayout());

            final Browser browser = new Browser(shell, Utils.getInitialBrowserStyle(SWT.NONE));
            final BrowserContext browserContext = new BrowserContext(
                "Notification Browser " + n.getTimestamp(), browser, null, true);

            // Set created browser to pair
            fPair.setFirstValue(browserContext);
            fPair.setSecondValue(shell);

            browserContext.addMessageListener(new AbstractBrowserMessageListener(
                MESSAGE_LISTENER_ID) {
              private boolean pageLoaded = false;

              @Override
              public void handleMessage(BrowserMessage message) {
                String operationId = message.getOperationId();
                Map<String, Object> hash = message.getDecodedMap();

                // Sets up the page in this order: localized messages fetched over IPC from the
                // zhtml plugin, then the quality rate list, and last the notification JSON.
                if ("init".equals(operationId)) {
                  pageLoaded = false;

                  PluginInterface zhtmlPlugin = AzureusCoreImpl.getSingleton().getPluginManager()
                      .getPluginInterfaceByID("zhtml");
                  if (zhtmlPlugin != null) {
                    IPCInterface ipc = zhtmlPlugin.getIPC();
                    try {
                      Map<String, String> messages = (Map<String, String>) ipc.invoke("getMessages",
                          new Object[] {});
                      BrowserFunctionInvoker.setLanguage(messages, browserContext);
                    } catch (IPCException e) {
                      e.printStackTrace();
                    }
                  } else {
                    System.err.println("ERROR: zhtml not found");
                  }
                  
                  BrowserFunctionInvoker.setVideoQualityRate(QualityConverterManager
                      .getVideoQualityConverter().makeQualityRateListForJavaScript(),
                      browserContext);

                  BrowserFunctionInvoker.setNotification(JSON.toString(n), browserContext);
                } else if ("setWindowSize".equals(operationId)) {
                  // Only the first size report after each init resizes and shows the popup; later
                  // reports are ignored until the next init.
                  if (!pageLoaded) {
                    pageLoaded = true;

                    final int width = ru.normevel.core.utils.Utils.getInt(hash, "width");
                    final int height = ru.normevel.core.utils.Utils.getInt(hash, "height");

                    // Widgets are resized and positioned on the SWT thread.
                    Utils.execSWTThread(new Runnable() {
                      @Override
                      public void run() {
                        browser.setSize(width, height);
                        FormData data = new FormData(width, height);
                        browser.setLayoutData(data);

                        // Places the shell at the bottom-right corner, then slides it into view.
                        Rectangle trim = calculateBounds(width, height, shell, display);
                        runPopup(shell, trim);

                        BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                            "swt-notification-window");

                        // If the main page has not loaded yet, the "-wait" statistic is deferred
                        // until it loads; otherwise it is sent at once.
                        if (!PageListener.isFirstPageLoaded()) {
                          PageListener.addListener(new PageListener.IPageListener() {
                            @Override
                            public boolean pageLoaded() {
                              BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                                  "swt-notification-window-wait");
                              return true;
                            }
                          });
                        } else {
                          BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                              "swt-notification-window-wait");
                        }
                      }
                    });
                  }
                } else if ("play".equals(operationId)) {
                  ZonaBrowser.getInstance().setMinimized(false);
                  UIFunctionsSWT swt = UIFunctionsManagerSWT.getUIFunctionsSWT();
                  swt.bringToFront(false);

                  // A missing download flag means play.
                  Boolean download = (Boolean) hash.get("download");
                  download = download == null ? false : download;

                  if (download) {
                    BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                        "swt-notification-window-download");
                    // The statistic label to send later is added to the same map that is passed to
                    // play.
                    hash.put("notification", "swt-notification-window-download-wait");
                  } else {
                    BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                        "swt-notification-window-play");
                    hash.put("notification", "swt-notification-window-play-wait");
                  }

                  ZonaBrowser.getInstance().play(hash);
                } else if ("openEntity".equals(operationId)) {
                  // Brings the main window forward, then opens the entity page, deferring that
                  // until the main page's first load if needed.
                  final String entityId = (String) hash.get("id");
                  final String entityType  = (String) hash.get("searchType");
                  ZonaBrowser.getInstance().setMinimized(false);
                  UIFunctionsSWT swt = UIFunctionsManagerSWT.getUIFunctionsSWT();
                  swt.bringToFront(false);

                  BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                      "swt-notification-window-entity");

                  if (!PageListener.isFirstPageLoaded()) {
                    PageListener.addListener(new PageListener.IPageListener() {
                      @Override
                      public boolean pageLoaded() {
                        BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                            "swt-notification-window-entity-wait");
                        BrowserFunctionInvoker.openEntityPageFromNotification(entityId, entityType);
                        return true;
                      }
                    });
                  } else {
                    BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                        "swt-notification-window-entity-wait");
                    BrowserFunctionInvoker.openEntityPageFromNotification(entityId, entityType);
                  }

                } else if ("read".equals(operationId)) {
                  // The id is the itemId (the timestamp) from toJSONMap; the notification is
                  // marked read, which saves the file, and the item counters are then refreshed.
                  long id = ((Number) hash.get("id")).longValue();
                  NotificationManager.instance().getNotification(id).setRead();
                  OpenMyPageListener.updateItemCounters();
                } else if ("close".equals(operationId)) {
                  BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                      "swt-notification-window-close");
                  if (!PageListener.isFirstPageLoaded()) {
                    PageListener.addListener(new PageListener.IPageListener() {
                      @Override
                      public boolean pageLoaded() {
                        BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                            "swt-notification-window-close-wait");
                        return true;
                      }
                    });
                  } else {
                    BrowserFunctionInvoker.setStatisticFrameSrc("notification",
                        "swt-notification-window-close-wait");
                  }
                  // Removing the group lets the next notification of that group create a new
                  // shell; removal and disposal run later on the display thread.
                  display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                      browsers.remove(group);
                      shell.dispose();
                    }
                  });
                }
              }
            });
            // Loads notification.html from the HTML directory as a file URL; its messages drive
            // the listener above.
            try {
              String url = new File(ZonaBrowser.getHtmlDir(), "notification.html").toURI().toURL()
                  .toExternalForm();
              browser.setUrl(url);
            } catch (MalformedURLException e) {
              e.printStackTrace();
            }
          }
        }, false);

      } else {
        BrowserFunctionInvoker.setNotification(JSON.toString(n), pair.getFirstValue());
      }
    }
  }

  /**
   * Picks a client area from the main shell's monitor, or from the active shell's monitor when no
   * UI functions exist, or from the popup's own monitor, or else from the whole display.
   * Exceptions while doing this are ignored.
   */
  private Rectangle calculateBounds(int width, int height, Shell shell, Display display) {
    Point p = new Point(width, height);

    // work out x and y offsets to { bottom-right |visible screen area | main shell | screen }
    Rectangle screenRect = null;

    try {
      UIFunctionsSWT swt = UIFunctionsManagerSWT.getUIFunctionsSWT();

      if (swt != null) {
        Shell mainShell = swt.getMainShell();
        if (mainShell != null) {
          screenRect = mainShell.getMonitor().getClientArea();
        }
      } else {
        Shell activeShell = display.getActiveShell();
        if (activeShell != null) {
          screenRect = activeShell.getMonitor().getClientArea();
        }
      }

      if (screenRect == null) {
        screenRect = shell.getMonitor().getClientArea();
      }
    } catch (Exception e) {
    }

    if (screenRect == null) {
      screenRect = display.getClientArea();
    }

    // Bottom-right corner of the chosen area.
    int dx = screenRect.x + screenRect.width;
    int dy = screenRect.y + screenRect.height;

    // Outer bounds, including trim, for a client area whose bottom-right corner sits at the screen
    // corner.
    Rectangle finalRect = shell.computeTrim(dx - p.x, dy - p.y, p.x, p.y);

    // Example: corner at 1920, client width 300 and a 1-pixel border give x = 1619 and width =
    // 302, so the overlap is 1 and x becomes 1608. An overlap of 0 still moves the shell 10
    // pixels, leaving a margin.
    int xOverlap = (finalRect.x + finalRect.width) - dx;
    if (xOverlap >= 0) {
      finalRect.x -= (xOverlap + 10);
    }

    int yOverlap = (finalRect.y + finalRect.height) - dy;
    if (yOverlap >= 0) {
      finalRect.y -= (yOverlap + 10);
    }
    return finalRect;
  }

  /**
   * Runs the slide animation on a daemon background thread so the caller is not blocked.
   */
  private void runPopup(final Shell shell, final Rectangle endSize) {
    if (shell == null || shell.isDisposed()) {
      return;
    }

    AEThread slideyThread = new AEThread("Slidey", true) {
      @Override
      public void runSupport() {

        // Checked again because the shell may be disposed before the thread starts.
        if (shell == null || shell.isDisposed()) {
          return;
        }

        // Gathers the other groups' shells under the map's lock, since the SWT thread may remove
        // entries at the same time; the slider receives them together with the target bounds.
        List<Shell> otherShells = new ArrayList<Shell>();
        synchronized (browsers) {
          for (PairValue<BrowserContext, Shell> pair : browsers.values()) {
            Shell otherShell = pair.getSecondValue();
            if (otherShell != null && otherShell != shell) {
              otherShells.add(otherShell);
            }
          }
        }
        ShellSlider slider = new ShellSlider(shell, SWT.UP, endSize, otherShells);
        slider.run(waitObjectList);
      }
    };
    slideyThread.start();
  }
}
