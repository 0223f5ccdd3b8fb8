package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

/**
 * Holds the "vkontakte" id for the page. No page message is handled here: VK sign-in goes through
 * the settings listener and VK music through the search listener.
 */
public class VkontakteListener extends AbstractBrowserMessageListener {
	public static final String LISTENER_ID = "vkontakte";

	public VkontakteListener() {
		super(LISTENER_ID);
	}

	@Override
	public void handleMessage(BrowserMessage message) {
		System.err.println("VkontakteListener: no operation " + message);
	}
}
