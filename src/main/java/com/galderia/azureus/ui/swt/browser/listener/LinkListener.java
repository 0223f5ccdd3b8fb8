/*
 * Opens a page link in the system's browser only for operation "open" with a non-empty http or
 * https url; anything else is ignored.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;

/** Opens the page's outside links ("open" {url}, http or https) in the system's browser. */
public class LinkListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "link";

	public LinkListener() {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		String url = Utils.getString(message.getDecodedMap(), "url");
		if ("open".equals(message.getOperationId()) && !StringHelper.isEmpty(url) && url.matches("(?i)https?://.+")) {
			org.lanlelin.azureus2.ui.swt.Utils.launch(url);
		}
	}
}
