package ru.normevel.core.utils;

public class ExceptionHelper {
	/** Logs a throwable that the caller cannot handle otherwise. */
	public static void handleThrowable(Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}
}
