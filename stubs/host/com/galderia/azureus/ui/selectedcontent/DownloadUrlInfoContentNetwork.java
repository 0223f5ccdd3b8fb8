// Stand-in for the host BitTorrent-client framework.
package com.galderia.azureus.ui.selectedcontent;

import com.galderia.azureus.core.cnetwork.ContentNetwork;

public class DownloadUrlInfoContentNetwork extends DownloadUrlInfo {
	private final ContentNetwork contentNetwork;

	public DownloadUrlInfoContentNetwork(String url, ContentNetwork contentNetwork) {
		super(url);
		this.contentNetwork = contentNetwork;
	}

	public ContentNetwork getContentNetwork() {
		return contentNetwork;
	}
}
