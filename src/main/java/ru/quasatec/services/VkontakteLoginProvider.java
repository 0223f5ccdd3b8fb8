package ru.quasatec.services;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.quasatec.variables.Variable;
import ru.quasatec.variables.VariableProvider;

/**
 * The VK session: the token of the sign-in redirect (access_token, expires_in, user_id) and the
 * user's names, kept in the configuration ("vk.session"). The addresses of VK are the settings
 * VK_AUTHORIZE_URL and VK_API_URL.
 */
public class VkontakteLoginProvider {
	private static final String CONFIG_KEY = "vk.session";
	/** access_token, user_id, expires (ms, 0 = never), first_name, last_name. */
	public static final ValueHolder<Map<String, Object>> PARAMS = new ValueHolder<Map<String, Object>>(load());

	public static String authorizeUrl() {
		return VariableProvider.getValue("VK_AUTHORIZE_URL");
	}

	public static String apiUrl(String method) {
		return VariableProvider.getValue("VK_API_URL") + method;
	}

	/** The sign-in page's host and the host it sends the token back to. */
	public static boolean isSignInHost(String host) {
		try {
			return host.equals(new URL(authorizeUrl()).getHost()) || host.equals(Variable.ZONA_RU.getValue());
		} catch (Exception e) {
			return false;
		}
	}

	/** Takes the redirect's parameters; without a token nothing changes. */
	public static synchronized void login(Map<String, String> params) {
		String token = params.get("access_token");
		if (StringHelper.isEmpty(token)) {
			return;
		}
		long expiresIn = Long.parseLong(Utils.getString(params, "expires_in", "0"));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("access_token", token);
		m.put("user_id", params.get("user_id"));
		m.put("expires", expiresIn == 0 ? 0L : System.currentTimeMillis() + expiresIn * 1000);
		set(m);
	}

	public static boolean isAuthorized() {
		Map<String, Object> m = PARAMS.getValue();
		long expires = Utils.getLong(m, "expires");
		return StringHelper.isNotEmpty(Utils.getString(m, "access_token", null)) && (expires == 0 || System.currentTimeMillis() < expires);
	}

	/** null without a live session. */
	public static String getAccessToken() {
		return isAuthorized() ? Utils.getString(PARAMS.getValue(), "access_token", null) : null;
	}

	/** Adds the user's fields (users.get). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void addParams(Map user) {
		Map<String, Object> m = new HashMap<String, Object>(PARAMS.getValue());
		m.putAll(user);
		set(m);
	}

	public static synchronized void logout() {
		set(new HashMap<String, Object>());
	}

	private static void set(Map<String, Object> m) {
		PARAMS.setValue(m);
		COConfigurationManager.setParameter(CONFIG_KEY, JSON.toString(m));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load() {
		Object o = JSON.parse(COConfigurationManager.getStringParameter(CONFIG_KEY, null));
		return o instanceof Map ? new HashMap<String, Object>((Map<String, Object>) o) : new HashMap<String, Object>();
	}
}
