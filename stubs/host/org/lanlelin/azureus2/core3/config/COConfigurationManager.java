// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.config;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.util.FileUtil;

/**
 * Typed parameters over ConfigurationDefaults, kept in the user directory's file "backend.config"
 * (a serialised map) and read back at the next start.
 */
public class COConfigurationManager {
	public static final String CONFIG_FILE = "backend.config";
	private static Map<String, Object> values;
	private static final Map<String, List<ParameterListener>> listeners = new HashMap<>();

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Object> values() {
		if (values == null) {
			values = new TreeMap<>();
			File f = FileUtil.getUserFile(CONFIG_FILE);
			if (f.isFile()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					// A file that fails to read is only printed, and every parameter then falls
					// back to its default; no backup copy is tried.
					values.putAll((Map<String, Object>) in.readObject());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}

	public static synchronized void save() {
		File f = FileUtil.getUserFile(CONFIG_FILE);
		f.getParentFile().mkdirs();
		// The file is written in place. If a write fails partway, the next start finds a file it
		// cannot read and begins from the defaults.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(new TreeMap<>(values()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Object getParameter(String name) {
		synchronized (COConfigurationManager.class) {
			Object v = values().get(name);
			if (v != null) {
				return v;
			}
		}
		return getDefault(name);
	}

	public static Object getDefault(String name) {
		return ConfigurationDefaults.getInstance().getParameter(name);
	}

	public static synchronized Set<String> getDefinedParameters() {
		return new TreeSet<>(values().keySet());
	}

	public static synchronized boolean hasParameter(String name, boolean explicit) {
		return values().containsKey(name) || (!explicit && getDefault(name) != null);
	}

	public static synchronized void removeParameter(String name) {
		if (values().remove(name) != null) {
			fire(name);
		}
	}

	private static boolean set(String name, Object value) {
		synchronized (COConfigurationManager.class) {
			if (Objects.deepEquals(values().get(name), value)) {
				return false;
			}
			values().put(name, value);
		}
		fire(name);
		return true;
	}

	public static boolean setParameter(String name, String value) {
		return set(name, value);
	}

	public static boolean setParameter(String name, boolean value) {
		return set(name, value);
	}

	public static boolean setParameter(String name, int value) {
		return set(name, (long) value);
	}

	public static boolean setParameter(String name, long value) {
		return set(name, value);
	}

	public static boolean setParameter(String name, Map value) {
		return set(name, value == null ? null : new HashMap<>(value));
	}

	public static boolean setParameter(String name, List value) {
		return set(name, value == null ? null : new ArrayList<>(value));
	}

	public static String getStringParameter(String name, String def) {
		Object v = getParameter(name);
		return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v == null ? def : String.valueOf(v);
	}

	public static String getStringParameter(String name) {
		return getStringParameter(name, null);
	}

	public static boolean getBooleanParameter(String name, boolean def) {
		Object v = getParameter(name);
		return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).longValue() != 0
				: v instanceof String ? Boolean.parseBoolean((String) v) : def;
	}

	public static boolean getBooleanParameter(String name) {
		return getBooleanParameter(name, false);
	}

	public static long getLongParameter(String name, long def) {
		Object v = getParameter(name);
		return v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : def;
	}

	public static long getLongParameter(String name) {
		return getLongParameter(name, 0);
	}

	public static int getIntParameter(String name, int def) {
		return (int) getLongParameter(name, def);
	}

	public static int getIntParameter(String name) {
		return getIntParameter(name, 0);
	}

	public static Map getMapParameter(String name, Map def) {
		Object v = getParameter(name);
		return v instanceof Map ? (Map) v : def;
	}

	public static List getListParameter(String name, List def) {
		Object v = getParameter(name);
		return v instanceof List ? (List) v : def;
	}

	public static void addParameterListener(String name, ParameterListener l) {
		synchronized (listeners) {
			listeners.computeIfAbsent(name, k -> new ArrayList<>()).add(l);
		}
	}

	public static void addAndFireParameterListener(String name, ParameterListener l) {
		addParameterListener(name, l);
		l.parameterChanged(name);
	}

	public static void removeParameterListener(String name, ParameterListener l) {
		synchronized (listeners) {
			List<ParameterListener> list = listeners.get(name);
			if (list != null) {
				list.remove(l);
			}
		}
	}

	private static void fire(String name) {
		List<ParameterListener> list;
		synchronized (listeners) {
			list = new ArrayList<>(listeners.getOrDefault(name, Collections.emptyList()));
		}
		for (ParameterListener l : list) {
			l.parameterChanged(name);
		}
	}
}
