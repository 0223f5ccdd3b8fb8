package ru.quasatec.plugins.provider;

import com.galderia.azureus.core.IProviderPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import ru.quasatec.i18n.MessageText;

/**
 * The program's provider plug-in; the start registers it with the core's plug-in manager under ID.
 * Its skins are the loaded "zskin.<name>" plug-ins; a skin is shown by the message "skin.<name>"
 * when there is one, else by its plug-in name.
 */
public class ProviderPlugin implements Plugin, IProviderPlugin {
	public static final String ID = "zprovider";
	private static final String SKIN_PREFIX = "zskin.";

	private PluginInterface pi;

	public void initialize(PluginInterface pi) {
		this.pi = pi;
	}

	public Map<String, String> getSkins(Locale locale) {
		Map<String, String> skins = new TreeMap<String, String>();
		for (PluginInterface p : pi.getPluginManager().getPluginInterfaces()) {
			String id = p.getPluginID();
			if (id.startsWith(SKIN_PREFIX) && id.length() > SKIN_PREFIX.length()) {
				String name = id.substring(SKIN_PREFIX.length());
				String key = "skin." + name;
				skins.put(name, MessageText.keyExists(key) ? MessageText.getString(key) : p.getPluginName());
			}
		}
		return skins;
	}
}
