package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/**
 * Context PREFERRED_LANGUAGES lists the user's choices in order, "voice-subtitles;" each ("ru-null;
 * null-ru;", "null" = any). The first choice a torrent meets scores 10 per choice from the end (of
 * 3 choices: 30, 20, 10). Without choices, a voice in APP_LANGUAGE scores 5.
 */
public class LanguageRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
	@Override
	public double calculate(ZonaTorrentSearchResult t, Map<String, ?> context) {
		Object prefs = context.get("PREFERRED_LANGUAGES");
		String[] choices = prefs == null || prefs.toString().trim().isEmpty() ? new String[0] : prefs.toString().split(";");
		for (int i = 0; i < choices.length; i++) {
			String[] vs = choices[i].split("-", 2);
			if (vs.length == 2 && matches(vs[0], t.getLanguages().contains(vs[0]))
					&& matches(vs[1], t.getSubtitles().contains(vs[1]))) {
				return 10 * (choices.length - i);
			}
		}
		Object app = context.get("APP_LANGUAGE");
		return choices.length == 0 && app != null && t.getLanguages().contains(app.toString()) ? 5 : 0;
	}

	private static boolean matches(String choice, boolean present) {
		return "null".equals(choice) || choice.isEmpty() || present;
	}
}
