// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.config.impl;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;

/** Default values of the configuration parameters (whole numbers are kept as Long). */
public class ConfigurationDefaults {
	private static final ConfigurationDefaults INSTANCE = new ConfigurationDefaults();
	private final Map<String, Object> defaults = new HashMap<>();

	/**
	 * Only these few parameters have defaults here, far fewer than a full client sets. Any other
	 * name gives null from getParameter and makes the typed Long and int getters throw.
	 */
	private ConfigurationDefaults() {
		defaults.put("Default save path", FileUtil.getUserFile("downloads").getAbsolutePath());
		defaults.put("max downloads", 4L);
		defaults.put("max active torrents", 4L);
		defaults.put("min downloads", 1L);
		defaults.put("Preferred language options count", 3L);
		defaults.put("Max Download Speed KBs", 1024L);
		defaults.put("media-server", Boolean.TRUE);
		defaults.put("skin", "default");
		defaults.put("currentGenres", "");
	}

	public static ConfigurationDefaults getInstance() {
		return INSTANCE;
	}

	public synchronized Object getParameter(String name) {
		return defaults.get(name);
	}

	public synchronized void addParameter(String name, Object value) {
		defaults.put(name, value);
	}

	public boolean hasParameter(String name) {
		return getParameter(name) != null;
	}

	private Object get(String name) throws ConfigurationParameterNotFoundException {
		Object v = getParameter(name);
		if (v == null) {
			throw new ConfigurationParameterNotFoundException(name);
		}
		return v;
	}

	public long getLongParameter(String name) throws ConfigurationParameterNotFoundException {
		return ((Number) get(name)).longValue();
	}

	public int getIntParameter(String name) throws ConfigurationParameterNotFoundException {
		return (int) getLongParameter(name);
	}

	public String getStringParameter(String name) {
		Object v = getParameter(name);
		return v == null ? null : String.valueOf(v);
	}
}
