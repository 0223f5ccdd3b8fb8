package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.ui.swt.browser.listener.TopListener;

import java.util.Map;

/** The normal state: the top page shows the requested top list. */
public class DefaultTopState implements PageListenerState {
	private static final DefaultTopState INSTANCE = new DefaultTopState();

	public static DefaultTopState getInstance() {
		return INSTANCE;
	}

	public void openTop(Map<String, Object> params, String pageKey) {
		TopListener.openTop(params, pageKey);
	}
}
