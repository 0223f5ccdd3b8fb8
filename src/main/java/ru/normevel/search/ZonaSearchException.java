package ru.normevel.search;

/** A failure of the program's search service (checked; deliberately not an IOException). */
public class ZonaSearchException extends Exception {
	public ZonaSearchException(String message) {
		super(message);
	}

	public ZonaSearchException(Throwable cause) {
		super(cause);
	}
}
