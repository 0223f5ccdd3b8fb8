// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.config.impl;

public class ConfigurationParameterNotFoundException extends Exception {
	public ConfigurationParameterNotFoundException(String name) {
		super(name);
	}
}
