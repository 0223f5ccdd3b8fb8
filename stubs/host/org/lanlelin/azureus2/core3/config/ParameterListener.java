// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.config;

public interface ParameterListener {
	void parameterChanged(String name);
}
