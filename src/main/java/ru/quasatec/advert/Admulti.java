package ru.quasatec.advert;

import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The banner ad service. It is not rebuilt: it has no banners, so the top banner stays hidden and
 * the page's ad cache is empty.
 */
public class Admulti {
	private static final Admulti INSTANCE = new Admulti();

	public static Admulti getInstance() {
		return INSTANCE;
	}

	/** Shows the top banner when there is one: there is none, so nothing is shown. */
	public void showTopBanner() {
	}

	/** Hands the page the cached ad data: an empty set. */
	public void getAdmultiCache() {
		BrowserFunctionInvoker.setAdmultiCache("{}");
	}
}
