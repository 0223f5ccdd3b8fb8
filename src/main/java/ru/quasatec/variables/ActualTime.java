package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/** The current time in ms, as the program uses it against server dates. */
public class ActualTime implements IValueProvider<Long> {
	private static final ActualTime INSTANCE = new ActualTime();

	public static ActualTime getInstance() {
		return INSTANCE;
	}

	public Long getValue() {
		return System.currentTimeMillis();
	}
}
