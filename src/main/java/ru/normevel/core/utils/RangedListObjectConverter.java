package ru.normevel.core.utils;

import java.util.Collection;

/**
 * A list converter that also expands ranges: with "," and "-", "1-3,7" gives 1, 2, 3, 7. A range
 * whose ends do not convert, or whose end is below its start, adds nothing.
 */
public abstract class RangedListObjectConverter<T> extends ListObjectConverter<T> {
	private final String rangeSign;

	public RangedListObjectConverter(ObjectConverter<String, T> converter, String delimiter, String rangeSign) {
		super(converter, delimiter);
		this.rangeSign = rangeSign;
	}

	abstract T getValueAfterThis(T lastVal);

	abstract int compare(T val1, T val2);

	@Override
	protected void convertToken(String token, Collection<T> result) {
		int idx = StringHelper.isEmpty(rangeSign) ? -1 : token.indexOf(rangeSign, 1);
		if (idx < 0) {
			super.convertToken(token, result);
			return;
		}
		T from = converter.convert(token.substring(0, idx).trim());
		T to = converter.convert(token.substring(idx + rangeSign.length()).trim());
		if (from != null && to != null) {
			for (T v = from; compare(v, to) <= 0; v = getValueAfterThis(v)) {
				result.add(v);
			}
		}
	}
}
