/*
 * Lazily creates and returns the single LinuxPlatformManager for the process.
 */
package ru.quasatec.platform;

public class PlatformManagerFactory {
	private static PlatformManager instance;

	public static synchronized PlatformManager getPlatformManager() {
		if (instance == null) {
			instance = new LinuxPlatformManager();
		}
		return instance;
	}
}
