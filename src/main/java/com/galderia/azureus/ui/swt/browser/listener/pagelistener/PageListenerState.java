package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import java.util.Map;

/** What the top page shows when the page asks for a top list ("top" "open"). */
public interface PageListenerState {
	void openTop(Map<String, Object> params, String pageKey);
}
