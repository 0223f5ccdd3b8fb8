package ru.quasatec.variables;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Values of the Variables. They come from variables.properties next to this class; the file named
 * by the system property "variables.file" overrides them, and a system property "variable.NAME"
 * overrides one value.
 */
public class VariableProvider {
	public static final String FILE_PROPERTY = "variables.file";
	public static final String PROPERTY_PREFIX = "variable.";
	private static Properties values;

	/** Loads the settings at once (for manual runs that start without the program). */
	public static void initTemp() {
		load();
	}

	public static String getValue(String name) {
		String value = System.getProperty(PROPERTY_PREFIX + name);
		return value != null ? value : load().getProperty(name);
	}

	private static synchronized Properties load() {
		if (values == null) {
			Properties p = new Properties();
			try (InputStream in = VariableProvider.class.getResourceAsStream("variables.properties")) {
				if (in != null) {
					p.load(in);
				}
				String file = System.getProperty(FILE_PROPERTY);
				if (file != null) {
					try (InputStream fin = new FileInputStream(file)) {
						p.load(fin);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			values = p;
		}
		return values;
	}
}
