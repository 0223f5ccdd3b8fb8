/*
 * Handles only the "add" message that carries a non-empty URL. The URL's form decides where it
 * goes: the torrent opener, after which the downloads page is shown, or the play listener's URL
 * handling. Any failure is printed and reported to the page.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import java.net.URL;

import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * "add" {url} from the downloads page: a magnet link or a .torrent is opened as a torrent download,
 * any other URL becomes a file download.
 */
public class TorrentListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "torrent";

	public TorrentListener() {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		String url = Utils.getString(message.getDecodedMap(), "url");
		if (!"add".equals(message.getOperationId()) || StringHelper.isEmpty(url)) {
			return;
		}
		try {
			// The query string is cut off and the text lower-cased before the extension test, so
			// "a.TORRENT?x=1" counts as a torrent. The "magnet:" prefix is matched
			// case-sensitively.
			if (url.startsWith("magnet:") || url.toLowerCase().split("\\?")[0].endsWith(".torrent")) {
				TorrentOpener.openTorrent(url, null);
				BrowserFunctionInvoker.openDownloadPage();
			} else {
				PlayListener.handleUrl(new URL(url));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception without a message is shown through toString, so the page never gets
			// "null".
			BrowserFunctionInvoker.showError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}
}
