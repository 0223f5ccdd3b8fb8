// Stand-in for the host's SWT UI framework: the bridge between a Browser's page and the Java listeners.
// The page calls sendMessage(listenerId, operationId, paramsJson), an SWT BrowserFunction; the
// message goes to the listener added under that id, in order per listener, off the SWT thread.
// sendBrowserMessage calls the page's receiveMessage(listenerId, operationId) when it has one.
package com.galderia.azureus.ui.swt.browser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

public class BrowserContext {
	public static final String FUNCTION = "sendMessage";

	public interface loadingListener {
		void browserLoadingChanged(boolean loading, String url);
	}

	private final String id;
	private final Browser browser;
	private final Map<String, AbstractBrowserMessageListener> listeners = new ConcurrentHashMap<String, AbstractBrowserMessageListener>();
	private final Map<String, ExecutorService> queues = new ConcurrentHashMap<String, ExecutorService>();
	private final List<loadingListener> loadingListeners = new CopyOnWriteArrayList<loadingListener>();
	private volatile boolean pageLoading;
	private volatile boolean allowPopups;

	public BrowserContext(String id, final Browser browser, final Control contentControl, final boolean forceVisibleAfterLoad) {
		this.id = id;
		this.browser = browser;
		new BrowserFunction(browser, FUNCTION) {
			public Object function(Object[] args) {
				if (args.length < 2) {
					return Boolean.FALSE;
				}
				try {
					dispatch(new BrowserMessage(String.valueOf(args[0]), String.valueOf(args[1]),
							args.length > 2 && args[2] instanceof String ? (String) args[2] : null));
					return Boolean.TRUE;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return Boolean.FALSE;
				}
			}
		};
		browser.addLocationListener(new LocationAdapter() {
			public void changed(LocationEvent e) {
				if (e.top) {
					setLoading(true, e.location);
				}
			}
		});
		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent e) {
				if (forceVisibleAfterLoad) {
					browser.setVisible(true);
				}
				if (contentControl != null) {
					contentControl.setVisible(true);
				}
				setLoading(false, browser.getUrl());
			}
		});
		browser.addOpenWindowListener(e -> {
			if (!allowPopups) {
				e.required = true;
				return;
			}
			final Shell shell = new Shell(browser.getDisplay());
			shell.setLayout(new FillLayout());
			Browser popup = new Browser(shell, browser.getStyle());
			popup.addVisibilityWindowListener(VisibilityWindowListener.showAdapter(ev -> shell.open()));
			popup.addCloseWindowListener(ev -> shell.dispose());
			e.browser = popup;
		});
	}

	private void setLoading(boolean loading, String url) {
		pageLoading = loading;
		for (loadingListener l : loadingListeners) {
			l.browserLoadingChanged(loading, url);
		}
	}

	public BrowserContext getDispatcher() {
		return this;
	}

	/** Hands the message to its listener on that listener's own queue thread. */
	public void dispatch(final BrowserMessage message) {
		final AbstractBrowserMessageListener l = listeners.get(message.getListenerId());
		if (l == null) {
			System.err.println("BrowserContext " + id + ": no listener for " + message);
			return;
		}
		queues.computeIfAbsent(l.getId(), k -> Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "BrowserMessage " + k);
			t.setDaemon(true);
			return t;
		})).execute(() -> {
			try {
				l.handleMessage(message);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}

	/** Page messages arrive through the BrowserFunction as they are sent: nothing waits to be fetched. */
	public void checkMessageReceived() {
	}

	public void addMessageListener(AbstractBrowserMessageListener listener) {
		listener.setContext(this);
		listeners.put(listener.getId(), listener);
	}

	public void addListener(loadingListener l) {
		loadingListeners.add(l);
	}

	public boolean isPageLoading() {
		return pageLoading;
	}

	public void setAllowPopups(boolean allow) {
		allowPopups = allow;
	}

	public long getContentNetworkID() {
		return 1;
	}

	/**
	 * Runs the script later on the SWT thread: evaluating inside a BrowserFunction call hangs.
	 * False when the browser is gone.
	 */
	public boolean executeInBrowser(final String js) {
		if (browser.isDisposed()) {
			return false;
		}
		browser.getDisplay().asyncExec(() -> {
			if (!browser.isDisposed() && !browser.execute(js)) {
				System.err.println("BrowserContext " + id + ": script failed: " + js);
			}
		});
		return true;
	}

	public void sendBrowserMessage(String listenerId, String operationId) {
		executeInBrowser("if (typeof receiveMessage == 'function') receiveMessage('" + listenerId + "', '" + operationId + "');");
	}
}
