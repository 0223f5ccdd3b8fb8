package ru.normevel.search.zona.filter;

import java.util.Map;

/** The user's language choices (prefer-language-N, voice-N, subtitles-N). */
public interface ILangSettingsProvider {
	Map<String, Object> getPreferredLanguages();

	boolean isNeedFilterPreferredLanguages();
}
