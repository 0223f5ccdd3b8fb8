/*
 * Checked failure of a platform operation, with an optional cause.
 */
package ru.quasatec.plugins.platform;

public class PlatformManagerException extends Exception {
	public PlatformManagerException(String message) {
		super(message);
	}

	public PlatformManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
