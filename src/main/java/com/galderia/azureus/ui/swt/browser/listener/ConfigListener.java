/*
 * Handles the page's speed-limit messages and feeds the page live figures. The constructor starts
 * a daemon thread that, every PERIOD ms, sends the global manager's receive and send rates, sets
 * the active-downloads menu and, while the downloads page is showing, sends the download list. The
 * thread runs until stop() is called, the browser is disposed or it is interrupted. Limits are
 * kept as core config parameters and echoed back through getSpeedRange.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;

import ru.normevel.core.utils.Utils;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The speed limits: "setSpeedLimit" {type: "download"|"upload", value: KiB/s, 0 unbounded}. While
 * the browser lives, the current speeds (and the downloads, while their page shows) go to the page
 * every PERIOD ms until stop().
 */
public class ConfigListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "config";
	static final long PERIOD = 2000;
	static final int MAX_KBS = 10240;

	/**
	 * Volatile so the polling thread sees stop() from another thread; the loop checks it only
	 * before each round, so the thread ends at most PERIOD ms later.
	 */
	private volatile boolean stopped;

	public ConfigListener(final Browser browser) {
		super(LISTENER_ID);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!stopped && !browser.isDisposed()) {
					GlobalManager gm = AzureusCoreImpl.getSingleton().getGlobalManager();
					// A round is skipped until the core's global manager exists and the browser is
					// initialized, so sending begins by itself once start-up is done.
					if (gm != null && ZonaBrowser.isInitialized()) {
						Map<String, Object> speeds = new LinkedHashMap<String, Object>();
						speeds.put("download", gm.getStats().getDataReceiveRate());
						speeds.put("upload", gm.getStats().getDataSendRate());
						BrowserFunctionInvoker.setCurrentSpeed(speeds);
						DownloadManager dm = DownloadManager.instance();
						// The menu is marked active unless this listing is the empty JSON array
						// "[]".
						BrowserFunctionInvoker.setActiveDownloadMenu(!"[]".equals(dm.getDownloadsAsJSONString(true, 1, null, null)));
						if (PageListener.isDownloadPageShowing()) {
							BrowserFunctionInvoker.updateDownloadStatus(dm.getDownloadsAsJSONString(false, 0, null, null));
						}
					}
					try {
						Thread.sleep(PERIOD);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "config-speeds");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		stopped = true;
	}

	private static String parameter(Map<?, ?> params) {
		// Any type but "upload", null included, selects the download limit.
		return "upload".equals(Utils.getString(params, "type")) ? "Max Upload Speed KBs" : "Max Download Speed KBs";
	}

	/** The limit of params.type: {type, min, max, value} in KiB/s. */
	public static Map<String, Object> getSpeedRange(Map<?, ?> params) {
		Map<String, Object> range = new LinkedHashMap<String, Object>();
		range.put("type", Utils.getString(params, "type", "download"));
		range.put("min", 0);
		range.put("max", MAX_KBS);
		range.put("value", COConfigurationManager.getIntParameter(parameter(params), 0));
		return range;
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		if ("setSpeedLimit".equals(message.getOperationId())) {
			Map<String, Object> params = message.getDecodedMap();
			// Clamped to 0..MAX_KBS: 20000 becomes 10240 and -5 becomes 0.
			int value = Math.max(0, Math.min(MAX_KBS, Utils.getLong(params, "value").intValue()));
			COConfigurationManager.setParameter(parameter(params), value);
			// Echoes the stored limit back, so the page shows the clamped value.
			BrowserFunctionInvoker.setCurrentSpeedLimit(getSpeedRange(params));
		}
	}
}
