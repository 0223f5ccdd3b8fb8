package ru.quasatec.ui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.ui.swt.UIFunctionsManagerSWT;

import ru.quasatec.utils.BrowserFunctionInvoker;

/** The folder dialog that changes the download folder (run on the SWT thread). */
public class DownloadDirectoryChanger {
	public static final String SAVE_PATH = "Default save path";

	public static void showDirChangeDialog() {
		DirectoryDialog dialog = new DirectoryDialog(UIFunctionsManagerSWT.getUIFunctionsSWT().getMainShell());
		dialog.setFilterPath(COConfigurationManager.getStringParameter(SAVE_PATH));
		String path = dialog.open();
		if (path != null) {
			changeDir(path);
		}
	}

	/** Makes dir the download folder and shows it on the settings page; false if it can't be made. */
	public static boolean changeDir(String dir) {
		File f = new File(dir);
		if (!f.isDirectory() && !f.mkdirs()) {
			return false;
		}
		COConfigurationManager.setParameter(SAVE_PATH, f.getAbsolutePath());
		COConfigurationManager.save();
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("downloadFolder", f.getAbsolutePath());
		BrowserFunctionInvoker.setSettings(settings);
		return true;
	}
}
