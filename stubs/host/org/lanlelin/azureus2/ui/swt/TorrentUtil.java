// Stand-in for the host's SWT UI framework: checks that a file is a readable .torrent.
package org.lanlelin.azureus2.ui.swt;

import java.io.File;

import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.util.TorrentUtils;

public class TorrentUtil {
	public static boolean isFileTorrent(Shell shell, File file, String name, boolean warn) {
		try {
			TorrentUtils.readFromFile(file, false);
			return true;
		} catch (Exception e) {
			System.err.println("not a torrent: " + name + ": " + e);
			return false;
		}
	}
}
