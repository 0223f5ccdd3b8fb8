// Stand-in for the host's SWT UI framework: base of the Java listeners the page's messages reach.
package com.galderia.azureus.core.messenger.browser.listeners;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.ui.swt.browser.BrowserContext;

public abstract class AbstractBrowserMessageListener {
	private final String id;
	/** Set when the listener is added to a context. */
	protected BrowserContext context;

	public AbstractBrowserMessageListener(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public BrowserContext getContext() {
		return context;
	}

	public void setContext(BrowserContext context) {
		this.context = context;
	}

	public abstract void handleMessage(BrowserMessage message);
}
