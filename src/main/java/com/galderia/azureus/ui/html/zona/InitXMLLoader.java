package com.galderia.azureus.ui.html.zona;

import java.io.InputStream;
import java.util.Properties;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

/**
 * The start-up configuration parameters shipped with the program (init.xml, a Java properties XML
 * file). They are defaults: a parameter the user has set keeps its value. "true"/"false" become
 * booleans and whole numbers ints.
 */
public enum InitXMLLoader {
	INSTANCE;

	static final String RESOURCE = "/init.xml";

	private final Properties params = new Properties();

	public synchronized void init() {
		params.clear();
		try (InputStream in = InitXMLLoader.class.getResourceAsStream(RESOURCE)) {
			if (in != null) {
				params.loadFromXML(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void applyConfigParameters() {
		for (String name : params.stringPropertyNames()) {
			if (COConfigurationManager.hasParameter(name, true)) {
				continue;
			}
			String value = params.getProperty(name).trim();
			if ("true".equals(value) || "false".equals(value)) {
				COConfigurationManager.setParameter(name, Boolean.parseBoolean(value));
			} else if (value.matches("-?\\d{1,9}")) {
				COConfigurationManager.setParameter(name, Integer.parseInt(value));
			} else {
				COConfigurationManager.setParameter(name, value);
			}
		}
	}
}
