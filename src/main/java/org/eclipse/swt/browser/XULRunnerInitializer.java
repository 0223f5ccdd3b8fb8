/*
 * When the class loads, its static initializer builds a MozillaDelegate, reads its profile path,
 * and copies the bundled user.js resource there if the file is missing. Copy errors are only
 * printed to stderr. Then, if the XULRunner path property is empty, it looks for the plugin folder
 * under the application directory and then under the user directory. On platforms with the
 * merged-DLL capability, the found path is turned into a short path name before being stored as
 * the system property.
 */
package org.eclipse.swt.browser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerFactory;

/**
 * Класс, который при загрузке задаёт путь к XULRunner из плагина,
 * если он ещё не задан, и копирует файл user.js в профиль Mozilla,
 * если его там нет.
 * @see MozillaDelegate
 */
public class XULRunnerInitializer {
    private static final String XUL_RUNNER_PATH = "org.eclipse.swt.browser.XULRunnerPath";
    private static final String USER_JS = "user.js";

    static {
        new MozillaDelegate(null);
        String path = MozillaDelegate.getProfilePath();
        File file = new File(path, USER_JS);
        if (!file.exists()) {
            try {
                //Копируем файл user.js в профайл
                System.err.println("copy user.js to " + file);
                // Creates a missing profile directory first, so the FileOutputStream does not fail
                // on an absent parent.
                file.getParentFile().mkdirs();
                FileHelper.copyInputStream(XULRunnerInitializer.class.getResourceAsStream(USER_JS), new FileOutputStream(file), 4096);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
        // A path already given, for example with -D, is kept; an empty value counts as unset.
        if (StringHelper.isEmpty(System.getProperty(XUL_RUNNER_PATH))) {
            //Определяем путь к XULRunner
            PlatformManager pm = PlatformManagerFactory.getPlatformManager();
            boolean mergeDll = pm.hasCapability(PlatformManagerCapabilities.ProcidDllMerged);
            try {
                File xulRunnerFolder = getXulRunnerPath("zxulrunner10", "plugin.properties");
                if (xulRunnerFolder != null) {
                    String p = xulRunnerFolder.getAbsolutePath();
                    if (mergeDll) {
                        // Logs the long form too, because the next line may replace it with a
                        // short path name.
                        System.err.println("XUL_RUNNER_PATH=" + p + " " + new File(p).exists());
                        p = pm.getShortPathName(p);
                    }
                    System.err.println("XUL_RUNNER_PATH=" + p + " " + new File(p).exists());
                    System.setProperty(XUL_RUNNER_PATH, p);
                } else {
                    System.err.println("XUL_RUNNER_PATH not found");
                }
            } catch (Throwable e) {
                ExceptionHelper.handleThrowable(e);
            }
        }
    }

    /**
     * Returns the installed copy of plugins/<plugin> if it passes the check, else the user copy,
     * else null.
     */
    public static final File getXulRunnerPath(String plugin, String testFile) {
        File file = null;
        String pluginPath = "plugins/" + plugin;
        File installedPlugin = FileUtil.getApplicationFile(pluginPath);
        if (checkFolderFile(installedPlugin, testFile)) {
            file = installedPlugin;
        } else {
            File userPlugin = FileUtil.getUserFile(pluginPath);
            if (checkFolderFile(userPlugin, testFile)) {
                file = userPlugin;
            }
        }
        return file;
    }

    private static boolean checkFolderFile(File folder, String fileName) {
        if (!folder.exists())
            return false;
        // A missing test file also has length 0, so an empty or absent file rejects the folder.
        return new File(folder, fileName).length() > 0;
    }
}
