/*
 * Forwards the page's log messages to the logger named "page", at the level the message gives.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.Utils;

/** The page's log lines ("log" {level, message}) go to the program's log. */
public class LogListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "log";
	private static final Logger LOGGER = LoggerFactory.getLogger("page");

	public LogListener() {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		Map<String, Object> map = message.getDecodedMap();
		String level = Utils.getString(map, "level", "info");
		String text = Utils.getString(map, "message");
		// Levels are matched case-sensitively; "warn" and "warning" both log as warnings, and a
		// missing or unknown level, "ERROR" included, logs as info.
		if ("error".equals(level)) {
			LOGGER.error(text);
		} else if ("warn".equals(level) || "warning".equals(level)) {
			LOGGER.warn(text);
		} else if ("debug".equals(level)) {
			LOGGER.debug(text);
		} else {
			LOGGER.info(text);
		}
	}
}
