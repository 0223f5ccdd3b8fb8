package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/**
 * A value joined from parts (text and value providers), worked out on every read, so parts may be
 * filled in after creation. toString() gives the value.
 */
public class ComplexVariable implements IValueProvider<String> {
	private final Object[] parts;

	private ComplexVariable(Object[] parts) {
		this.parts = parts;
	}

	public static ComplexVariable create(Object... parts) {
		return new ComplexVariable(parts);
	}

	public String getValue() {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			while (part instanceof IValueProvider) {
				part = ((IValueProvider<?>) part).getValue();
			}
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getValue();
	}
}
