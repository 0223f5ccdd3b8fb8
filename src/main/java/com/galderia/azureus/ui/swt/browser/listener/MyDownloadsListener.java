package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The downloads page: "open" {status} sends the downloads to it, "remove" {id, status} takes one out
 * of the downloads and of my downloads (its files stay).
 */
public class MyDownloadsListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "downloads";

	public MyDownloadsListener(ZonaBrowser browser) {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map<String, Object> map = message.getDecodedMap();
		String op = message.getOperationId();
		if ("open".equals(op)) {
			BrowserFunctionInvoker.updateDownloadStatus(DownloadManager.instance().getDownloadsAsJSONString(false, 0, null, null));
		} else if ("remove".equals(op)) {
			String id = Utils.getString(map, "id");
			DownloadManager.instance().remove(id, false);
			OpenMyPageListener.removeResult(id);
			BrowserFunctionInvoker.deleteItemFromDownloadPage(id, Utils.getString(map, "status"));
			OpenMyPageListener.updateItemCounters();
		}
	}

	/** Opens the downloads page on the list of status ("active", "movie", "episode", "music", "done"). */
	public static void openDownloadPage(String status, String pageKey) {
		BrowserFunctionInvoker.openDownloadPage(null, status, null);
	}
}
