// Stand-in for the host's SWT UI framework: a message box with <prefix>.title and <prefix>.text
// from the program's message bundle.
package org.lanlelin.azureus2.ui.swt.shells;

import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.Utils;

import ru.quasatec.i18n.MessageText;

public class MessageBoxShell {
	public interface ResultListener {
		void closed(int result);
	}

	private final int style;
	private final String title;
	private final String text;

	public MessageBoxShell(int style, String keyPrefix, String[] params) {
		this.style = style;
		title = params == null ? MessageText.getString(keyPrefix + ".title") : MessageText.getString(keyPrefix + ".title", params);
		text = params == null ? MessageText.getString(keyPrefix + ".text") : MessageText.getString(keyPrefix + ".text", params);
	}

	/** Shows the box without blocking the caller; l (may be null) gets the button pressed. */
	public void open(final ResultListener l) {
		Utils.execSWTThread(() -> {
			Shell parent = Utils.findAnyShell();
			MessageBox box = new MessageBox(parent != null ? parent : new Shell(Utils.getDisplay()), style);
			box.setText(title);
			box.setMessage(text);
			int result = box.open();
			if (l != null) {
				l.closed(result);
			}
		});
	}
}
