package ru.normevel.core.utils;

/**
 * A value or the exception that stopped it being computed (for results passed between threads).
 */
public class ValueHolderWithException<T, E extends Exception> extends ValueHolder<T> {
	private volatile E exception;

	public E getException() {
		return exception;
	}

	public void setException(E exception) {
		this.exception = exception;
	}

	public boolean errorOccurred() {
		return exception != null;
	}
}
