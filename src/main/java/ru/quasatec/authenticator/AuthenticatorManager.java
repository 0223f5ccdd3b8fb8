package ru.quasatec.authenticator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Captchas a broadcast source asks for: the question is shown in the page's captcha dialog and the
 * user's answer (or refusal) is handed back to whoever asked, by captcha id.
 */
public class AuthenticatorManager {
	private static final AuthenticatorManager INSTANCE = new AuthenticatorManager();
	private final Map<String, BiConsumer<Boolean, String>> waiting = new ConcurrentHashMap<String, BiConsumer<Boolean, String>>();

	public static AuthenticatorManager getInstance() {
		return INSTANCE;
	}

	/** Shows the captcha image and calls answer(accepted, value) once the user replies. */
	public void requestCaptcha(String id, String imageUrl, BiConsumer<Boolean, String> answer) {
		waiting.put(id, answer);
		BrowserFunctionInvoker.openCaptchaDialog(imageUrl, id);
	}

	/** The page's answer to captcha id; an unknown or already answered id is ignored. */
	public void onEncryptedCaptcha(String id, boolean accept, String value) {
		BiConsumer<Boolean, String> answer = id == null ? null : waiting.remove(id);
		if (answer != null) {
			answer.accept(accept, accept ? value : null);
		}
	}
}
