package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import java.util.Map;

import org.lanlelin.azureus2.core3.util.DisplayFormatters;

import ru.normevel.search.zona.searchsource.ISolrPluginLoader.LoadInfo;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * While the local search database is offered or loading, the top page shows the recovery page
 * (the offer, or the last progress) instead of a top list.
 */
public class PageListenerStateDownloadZSolr implements PageListenerState {
	private static final PageListenerStateDownloadZSolr INSTANCE = new PageListenerStateDownloadZSolr();
	private static volatile LoadInfo lastInfo;

	public static PageListenerStateDownloadZSolr getInstance() {
		return INSTANCE;
	}

	public void openTop(Map<String, Object> params, String pageKey) {
		LoadInfo info = lastInfo;
		if (info == null) {
			BrowserFunctionInvoker.openRecoveryBasePage("confirm", pageKey);
		} else {
			showConfirmRecoveryProgress(info);
		}
	}

	/** Offers the user to load the local search database (answered by "system" "startRecovery"). */
	public static void showConfirmRecoveryDialog() {
		lastInfo = null;
		BrowserFunctionInvoker.openRecoveryBasePage("confirm", PageListener.getPageKey());
	}

	public static void showConfirmRecoveryProgress(LoadInfo info) {
		lastInfo = info;
		switch (info.getStage()) {
		case DOWNLOAD:
			BrowserFunctionInvoker.setRecoveryProgressDownload(info.getPercent(),
					DisplayFormatters.formatByteCountToKiBEtcPerSec(info.getRate()),
					info.getSecondsLeft() < 0 ? "" : String.valueOf(info.getSecondsLeft()), info.getFileName());
			break;
		case UNPACK:
			BrowserFunctionInvoker.setRecoveryProgressUnpack(info.getPercent());
			break;
		default:
			BrowserFunctionInvoker.openRecoveryBasePage(info.getStage().name().toLowerCase(), PageListener.getPageKey());
		}
	}
}
