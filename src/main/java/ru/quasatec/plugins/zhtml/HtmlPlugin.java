package ru.quasatec.plugins.zhtml;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.i18n.MessageText;

/**
 * The local plug-in "zhtml", called over IPC: the page's UI strings and languages, the locale switch,
 * and where the pages are served from (the user's html folder).
 */
public class HtmlPlugin implements Plugin {
	public static final String PLUGIN_ID = "zhtml";

	public void initialize(PluginInterface pi) {
	}

	/** Every key of the messages bundle with its text in the current language. */
	public Map<String, String> getMessages() {
		Map<String, String> m = new HashMap<String, String>();
		for (String key : ResourceBundle.getBundle(MessageText.BUNDLE, Locale.ROOT, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).keySet()) {
			m.put(key, MessageText.getString(key));
		}
		return m;
	}

	/** The UI languages as lowercase codes separated by commas ("ru,en"). */
	public String getLanguages() {
		StringBuilder sb = new StringBuilder();
		for (Locale l : LocaleProvider.getLocales()) {
			sb.append(sb.length() == 0 ? "" : ",").append(l.getLanguage().toLowerCase());
		}
		return sb.toString();
	}

	public void changeLocale(String language) {
		MessageText.loadBundle(language);
	}

	public String getWebServerUrl() throws MalformedURLException {
		return ZonaBrowser.toString(ZonaBrowser.getHtmlDir().toURI().toURL()).replaceAll("/$", "");
	}

	public String getWebServerIndexUrl() throws MalformedURLException {
		return getWebServerUrl() + "/" + ZonaBrowser.ZONA_HTML;
	}
}
