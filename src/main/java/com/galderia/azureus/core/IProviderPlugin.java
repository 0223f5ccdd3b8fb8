package com.galderia.azureus.core;

import java.util.Locale;
import java.util.Map;

/** The program's plug-in with the core: what the program offers beside the core's own parts. */
public interface IProviderPlugin {
	/** The installed skins: name to the name shown for locale. */
	Map<String, String> getSkins(Locale locale);
}
