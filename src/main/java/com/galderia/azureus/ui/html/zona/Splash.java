package com.galderia.azureus.ui.html.zona;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ru.quasatec.i18n.MessageText;

/**
 * The start-up window, shown while the browser is being built and hidden once the first page has
 * loaded (PageListener calls hide); its listener is then told onHide.
 */
public class Splash {
	public interface IHideListener {
		void onHide();
	}

	private static Shell shell;
	private static IHideListener listener;

	/** Runs on the SWT thread of display. */
	public static synchronized void show(Display display, IHideListener hideListener) {
		listener = hideListener;
		if (shell != null && !shell.isDisposed()) {
			return;
		}
		shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
		shell.setLayout(new FillLayout());
		Label label = new Label(shell, SWT.CENTER);
		label.setText(MessageText.keyExists("splash.loading") ? MessageText.getString("splash.loading") : "Loading...");
		shell.setSize(320, 120);
		Rectangle r = display.getPrimaryMonitor().getBounds();
		shell.setLocation(r.x + (r.width - 320) / 2, r.y + (r.height - 120) / 2);
		shell.open();
	}

	public static void hide() {
		final Shell s;
		IHideListener l;
		synchronized (Splash.class) {
			s = shell;
			l = listener;
			shell = null;
			listener = null;
		}
		if (s != null && !s.isDisposed()) {
			s.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!s.isDisposed()) {
						s.dispose();
					}
				}
			});
		}
		if (l != null) {
			l.onHide();
		}
	}
}
