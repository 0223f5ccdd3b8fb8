package ru.normevel.search.zona.filter;

/** Holds the provider of the user's language choices for the search filters. */
public class LanguageFilter {
	private static final LanguageFilter INSTANCE = new LanguageFilter();
	private volatile ILangSettingsProvider provider;

	public static LanguageFilter getInstance() {
		return INSTANCE;
	}

	public void setLangSettingsProvider(ILangSettingsProvider provider) {
		this.provider = provider;
	}

	public ILangSettingsProvider getLangSettingsProvider() {
		return provider;
	}
}
