package ru.quasatec.search.quality;

/** Maps a quality id to the band (QualityRate) it falls in; an unknown id gives the first band. */
abstract class QualityConverter {
	private final QualityRate[] rates;

	QualityConverter(QualityRate... rates) {
		this.rates = rates;
	}

	public QualityRate getQualityRate(Integer qualityId) {
		if (qualityId != null) {
			for (QualityRate rate : rates) {
				if (rate.contains(qualityId)) {
					return rate;
				}
			}
		}
		return rates[0];
	}

	QualityRate[] getRates() {
		return rates;
	}
}
