// Stand-in for the host's SWT UI framework: the main window, a MainShell with a content Composite.
// It tells its listeners ON_BEFORE_OPEN before it opens and ON_BEFORE_DESTROY before it closes, and
// is the UIFunctionsSWT of the program.
package com.galderia.azureus.ui.swt.shells.main;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MainShell;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindowListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindowListener.MainWindowEvent;

import com.galderia.azureus.ui.UIFunctionsManager;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.UIFunctionsSWT;

public class MainWindow implements IMainWindow, UIFunctionsSWT {
	private final MainShell shell;
	private final Composite content;
	private final List<IMainWindowListener> listeners = new CopyOnWriteArrayList<IMainWindowListener>();

	public MainWindow(Display display, String title) {
		shell = new MainShell(display);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		shell.setSize(1280, 800);
		content = new Composite(shell, 0);
		shell.addListener(org.eclipse.swt.SWT.Close, e -> fire(MainWindowEvent.ON_BEFORE_DESTROY));
		UIFunctionsManager.setUIFunctions(this);
	}

	private void fire(MainWindowEvent event) {
		for (IMainWindowListener l : listeners) {
			l.onEvent(event, this);
		}
	}

	public Composite getContent() {
		return content;
	}

	public void open() {
		fire(MainWindowEvent.ON_BEFORE_OPEN);
		shell.open();
	}

	public void addMainWindowListener(IMainWindowListener l) {
		listeners.add(l);
	}

	public IMainWindow getMainWindow() {
		return this;
	}

	public Shell getMainShell() {
		return shell;
	}

	public void bringToFront(boolean tryTricks) {
		Utils.execSWTThread(() -> {
			if (!shell.isDisposed()) {
				shell.setVisible(true);
				shell.setMinimized(false);
				shell.forceActive();
			}
		});
	}

	/** Closes the window as its close button does. */
	public void dispose(boolean forRestart, boolean closeAlreadyInProgress) {
		Utils.execSWTThread(() -> {
			if (!shell.isDisposed()) {
				shell.close();
			}
		});
	}

	/** Texts are set from the message bundle when built; the page gets its strings itself. */
	public void refreshLanguage() {
	}

	/** Plays a local video file in the program's player. */
	public static void playVideo(final String path, String id, String name, boolean unused) {
		VideoPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
		player.setTitle(name);
		player.createPlayer(new File(path).toURI().toString(), id, false, new VideoPlayer.IPlayerListener() {
			public void playerCreated(VideoPlayer p) {
				try {
					p.openVideoFile(new File(path));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void playerDestroyed() {
			}
		});
	}
}
