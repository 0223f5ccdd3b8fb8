package ru.quasatec.search.quality;

/**
 * A band of quality ids (minId..maxId). Each band is one shared instance, so rates compare with ==.
 */
public final class QualityRate {
	private final String name;
	private final int minId;
	private final int maxId;

	QualityRate(String name, int minId, int maxId) {
		this.name = name;
		this.minId = minId;
		this.maxId = maxId;
	}

	public String getName() {
		return name;
	}

	public Integer getMinId() {
		return minId;
	}

	public Integer getMaxId() {
		return maxId;
	}

	boolean contains(int id) {
		return id >= minId && id <= maxId;
	}

	@Override
	public String toString() {
		return name;
	}
}
