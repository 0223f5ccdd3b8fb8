package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.plugins.PluginManager;
import org.lanlelin.azureus2.ui.systray.SystemTraySWT;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.plugins.provider.ProviderPlugin;
import ru.quasatec.plugins.zhtml.HtmlPlugin;

/**
 * Starts the program: the core (which loads the plug-ins installed in the application and user
 * folders: players, streams, skins, the browser engine) with the program's own plug-ins, the pages
 * in the user's html folder, the main window with the browser, the tray and the background
 * services. Closing the window ends it. Folders and hosts are system properties (backend.user.dir,
 * backend.app.dir, variable.NAME).
 */
public class Start {
	public static void main(String[] args) throws Exception {
		MainWindow window = open();
		Display display = Display.getDefault();
		while (!window.getMainShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		ZonaBrowser.getInstance().stopDemons();
		AzureusCoreFactory.getSingleton().stop();
		display.dispose();
		System.exit(0);
	}

	/** Everything up to the event loop: core, plug-ins, pages, window, tray and background services. */
	public static MainWindow open() throws Exception {
		AzureusCore core = AzureusCoreFactory.create();
		core.start();
		PluginManager pm = core.getPluginManager();
		if (pm.getPluginInterfaceByID(ProviderPlugin.ID) == null) {
			pm.registerPlugin(new ProviderPlugin(), ProviderPlugin.ID);
		}
		if (pm.getPluginInterfaceByID(HtmlPlugin.PLUGIN_ID) == null) {
			pm.registerPlugin(new HtmlPlugin(), HtmlPlugin.PLUGIN_ID);
		}

		URL pages = Start.class.getResource("/html/" + ZonaBrowser.ZONA_HTML);
		Set<File> copied = new HashSet<File>();
		for (String page : new String[] { ZonaBrowser.ZONA_HTML, ZonaBrowser.NOTIFICATION_HTML, "vk.html" }) {
			ZonaBrowser.copyResource(page, pages, ZonaBrowser.getHtmlDir(), copied, ZonaBrowser.ENCODING);
		}

		MainWindow window = new MainWindow(Display.getDefault(), "Back end");
		ZonaBrowser browser = ZonaBrowser.registerBrowser(window.getContent());
		browser.setStartURL(ZonaBrowser.toString(new File(ZonaBrowser.getHtmlDir(), ZonaBrowser.ZONA_HTML).toURI().toURL()));
		window.open();
		new SystemTraySWT();
		browser.startDemons();
		return window;
	}
}
