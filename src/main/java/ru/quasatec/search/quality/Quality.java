package ru.quasatec.search.quality;

/** One quality id of a converter's scale; getId is an int so that callers may compare with != */
public final class Quality {
	private final int id;

	Quality(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
