/*
 * A mutable pair whose equality, hash and text all depend on both values, and either value may be
 * null.
 */
package ru.normevel.core.utils;

import java.util.Objects;

public class PairValue<F, S> {
	private F firstValue;
	private S secondValue;

	public PairValue() {
	}

	public PairValue(F firstValue, S secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	public F getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(F firstValue) {
		this.firstValue = firstValue;
	}

	public S getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(S secondValue) {
		this.secondValue = secondValue;
	}

	@Override
	public boolean equals(Object o) {
		// Type arguments play no part here: any two pairs holding equal values are equal. Changing
		// a value after the pair is stored in a hash set or map changes its hash.
		return o instanceof PairValue && Objects.equals(firstValue, ((PairValue<?, ?>) o).firstValue)
				&& Objects.equals(secondValue, ((PairValue<?, ?>) o).secondValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstValue, secondValue);
	}

	@Override
	public String toString() {
		return "[" + firstValue + ", " + secondValue + "]";
	}
}
