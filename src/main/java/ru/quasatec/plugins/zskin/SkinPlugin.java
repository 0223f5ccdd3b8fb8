/*
 * Installs one skin's stylesheet at plugin start. The skin name comes from the plugin ID, and
 * skin.css is copied from the plugin's class loader into a per-skin folder under the HTML
 * directory. The browser applies the skin only when it is both the configured "skin" setting and
 * present in SkinController.REQUESTED.
 */
package ru.quasatec.plugins.zskin;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginException;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.ui.systray.SkinController;

import ru.quasatec.utils.BrowserFunctionInvoker;

public class SkinPlugin
implements Plugin
{

  @SuppressWarnings("unchecked")
  public void initialize(PluginInterface pi) throws PluginException {
    // Drops the first six characters without checking them, so an ID of "zskin.dark" yields
    // "dark".
    String skinName = pi.getPluginID().substring("zskin.".length());
    
    File htmlDir = ZonaBrowser.getHtmlDir();
    
    URL resource = pi.getPluginClassLoader().getResource("ru/quasatec/html/skins/" + skinName + "/skin.css");

    try {
      ZonaBrowser.copyResource("skin.css", resource, new File(htmlDir, "skins/" + skinName), new HashSet(), "UTF8");
    }
    catch (IOException e) {
      // A failed copy is only logged, and the checks below still run.
      e.printStackTrace();
    }

    if (skinName.equals(COConfigurationManager.getStringParameter("skin")))
      if (SkinController.REQUESTED.contains(skinName))
        BrowserFunctionInvoker.setSkin(skinName);
  }
}
