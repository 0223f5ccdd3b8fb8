/*
 * Builds one video converter and one audio converter when the class loads, and hands the same two
 * instances to every caller.
 */
package ru.quasatec.search.quality;

public class QualityConverterManager {
	private static final VideoQualityConverter VIDEO = new VideoQualityConverter();
	private static final AudioQualityConverter AUDIO = new AudioQualityConverter();

	public static VideoQualityConverter getVideoQualityConverter() {
		return VIDEO;
	}

	public static AudioQualityConverter getAudioQualityConverter() {
		return AUDIO;
	}
}
