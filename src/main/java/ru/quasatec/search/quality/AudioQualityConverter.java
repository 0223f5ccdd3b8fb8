/*
 * Defines the audio quality scale as four bands, ids 0 to 3, each holding exactly one id and
 * shared as a constant.
 */
package ru.quasatec.search.quality;

/** Audio quality ids: 0 unknown, 1 low, 2 medium, 3 high. */
public class AudioQualityConverter extends QualityConverter {
	public static final Quality UNKNOWN_QUALITY = new Quality(0);
	public static final QualityRate UNKNOWN = new QualityRate("unknown", 0, 0);
	public static final QualityRate LOW = new QualityRate("low", 1, 1);
	public static final QualityRate MEDIUM = new QualityRate("medium", 2, 2);
	public static final QualityRate HIGH = new QualityRate("high", 3, 3);

	AudioQualityConverter() {
		// UNKNOWN goes first because getQualityRate returns the first band for a null id or one
		// outside 0..3, such as 7.
		super(UNKNOWN, LOW, MEDIUM, HIGH);
	}
}
