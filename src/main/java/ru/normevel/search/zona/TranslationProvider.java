package ru.normevel.search.zona;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.translation.IMapConverter;

/** Translation messages downloaded once per URL and kept for the run. */
public class TranslationProvider {
	private static final Map<String, Map<String, Map<String, String>>> CACHE = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();
	private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

	/**
	 * The messages of the language when the URL's data is loaded (empty when it has none).
	 * Otherwise null: the data is then fetched in the background and onReady runs once it is
	 * cached; after a failure onReady is not run, and a later call tries again.
	 */
	public static Map<String, String> getTranslation(final Runnable onReady, String langCode, final String url,
			final IMapConverter converter) {
		Map<String, Map<String, String>> all = CACHE.get(url);
		if (all != null) {
			Map<String, String> messages = all.get(langCode);
			return messages == null ? new HashMap<String, String>() : messages;
		}
		if (LOADING.add(url)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Object json = JSON.parse(FileDownload.downloadUrl(url, Utils.UTF_8_CHARSET));
						CACHE.put(url, converter.getTranslationMap((Map<String, Object>) json));
					} catch (Exception e) {
						e.printStackTrace();
						return;
					} finally {
						LOADING.remove(url);
					}
					onReady.run();
				}
			}, "translation").start();
		}
		return null;
	}
}
