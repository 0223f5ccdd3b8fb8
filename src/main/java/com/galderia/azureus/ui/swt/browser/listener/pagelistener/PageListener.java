package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.ResourceListener;
import com.galderia.azureus.ui.swt.browser.musicqueue.IQueueStrategy;
import com.galderia.azureus.ui.swt.browser.musicqueue.SearchPageStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.Utils;

/**
 * Which page the user is on. The page reports each page it shows ("open" {page, pageKey}); the
 * first report means the first page has loaded: the splash hides, the playlists and the
 * JavaScript-initialized listeners run, and then the queued IPageListeners.
 */
public class PageListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "page";
	public static final String PAGE_DOWNLOAD = "download";
	public static final String PAGE_PROMO = "leaders";

	/** Run once a page has loaded; true when done, false to run again after the next one. */
	public interface IPageListener {
		boolean pageLoaded();
	}

	private static final List<IPageListener> LISTENERS = new ArrayList<IPageListener>();
	private static volatile boolean firstPageLoaded;
	private static volatile String currentPage;
	private static volatile String pageKey;

	private final ZonaBrowser browser;

	public PageListener(ZonaBrowser browser) {
		super(LISTENER_ID);
		this.browser = browser;
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		if ("open".equals(message.getOperationId())) {
			Map<String, Object> map = message.getDecodedMap();
			currentPage = Utils.getString(map, "page");
			pageKey = Utils.getString(map, "pageKey");
			boolean first;
			synchronized (LISTENERS) {
				first = !firstPageLoaded;
				firstPageLoaded = true;
			}
			if (first) {
				Splash.hide();
				browser.loadPlaylists();
				browser.onJavaScriptInitialized();
			}
			if (isPromoPageShowing()) {
				ResourceListener.PROMO_SCORE_UPDATER.startOnce();
			}
			runListeners();
		}
	}

	static void runListeners() {
		List<IPageListener> list;
		synchronized (LISTENERS) {
			list = new ArrayList<IPageListener>(LISTENERS);
		}
		for (IPageListener l : list) {
			boolean done = true;
			try {
				done = l.pageLoaded();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (done) {
				synchronized (LISTENERS) {
					LISTENERS.remove(l);
				}
			}
		}
	}

	/** Queues l until the next page load (the first one if none has loaded yet). */
	public static void addListener(IPageListener l) {
		synchronized (LISTENERS) {
			if (!firstPageLoaded) {
				LISTENERS.add(l);
				return;
			}
		}
		// The first page loaded while the caller was deciding to queue l: it runs now.
		if (!l.pageLoaded()) {
			synchronized (LISTENERS) {
				LISTENERS.add(l);
			}
		}
	}

	public static boolean isFirstPageLoaded() {
		return firstPageLoaded;
	}

	/** The name of the page shown ("top", "search", "music", "download", ...). */
	public static String getCurrentPage() {
		return currentPage;
	}

	/** The play order of the music on the page shown. */
	public static IQueueStrategy getCurrentStrategy() {
		return SearchPageStrategy.INSTANCE;
	}

	/** The page's key for answers to it (a JavaScript literal). */
	public static String getPageKey() {
		return pageKey;
	}

	public static boolean isDownloadPageShowing() {
		return PAGE_DOWNLOAD.equals(currentPage);
	}

	public static boolean isPromoPageShowing() {
		return PAGE_PROMO.equals(currentPage);
	}
}
