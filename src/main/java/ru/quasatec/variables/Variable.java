/*
 * Gives each named program setting a constant whose value is looked up by name through
 * VariableProvider on every read. The properties are loaded once, on the first read, but a
 * per-name system property is checked again on each call. Because toString() returns that value,
 * the constants can be joined straight into URLs with +.
 */
package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/**
 * A named setting of the program (server hosts, periods, switches), read through VariableProvider.
 * toString() gives the value, so URLs can be built with +.
 */
public class Variable implements IValueProvider<String> {
	public static final Variable ZONA_RU = new Variable("ZONA_RU");
	public static final Variable ZONA_URL = new Variable("ZONA_URL");
	public static final Variable SEARCH_HOST = new Variable("SEARCH_HOST");
	public static final Variable SEARCH_ENTITY_HOST = new Variable("SEARCH_ENTITY_HOST");
	public static final Variable INFO_HOST = new Variable("INFO_HOST");
	public static final Variable SYNC_SERVER_HOST = new Variable("SYNC_SERVER_HOST");
	public static final Variable SPORT_SEARCH_HOST = new Variable("SPORT_SEARCH_HOST");
	public static final Variable TV_SEARCH_HOST = new Variable("TV_SEARCH_HOST");
	public static final Variable GET_LEADERS_URL = new Variable("GET_LEADERS_URL");
	public static final Variable BROWSERLIST_URL = new Variable("BROWSERLIST_URL");
	public static final Variable MOVIES_NOTIFICATION_PERIOD = new Variable("MOVIES_NOTIFICATION_PERIOD");
	public static final Variable SERIES_NOTIFICATION_PERIOD = new Variable("SERIES_NOTIFICATION_PERIOD");
	public static final Variable START_FILE_INFO_UPLOADER = new Variable("START_FILE_INFO_UPLOADER");

	private final String name;

	private Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Not cached: each call asks VariableProvider, which checks the system property "variable."
	 * plus the name before the loaded properties. An unknown name gives null.
	 */
	public String getValue() {
		return VariableProvider.getValue(name);
	}

	@Override
	public String toString() {
		// With a missing setting this returns null, which string concatenation prints as "null".
		return getValue();
	}
}
