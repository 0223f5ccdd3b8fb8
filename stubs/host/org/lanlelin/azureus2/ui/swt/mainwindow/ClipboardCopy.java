// Stand-in for the host's SWT UI framework: puts text on the clipboard.
package org.lanlelin.azureus2.ui.swt.mainwindow;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.lanlelin.azureus2.ui.swt.Utils;

public class ClipboardCopy {
	public static void copyToClipBoard(final String text) {
		Utils.execSWTThread(() -> {
			Clipboard clipboard = new Clipboard(Utils.getDisplay());
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
		}, false);
	}
}
