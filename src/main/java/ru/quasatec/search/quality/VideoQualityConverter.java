package ru.quasatec.search.quality;

import java.util.ArrayList;
import java.util.List;

/** Video quality ids: 0 unknown, 1 low (camrip, ts), 2 medium (dvd/tv rip), 3 high (hd), 4 3D. */
public class VideoQualityConverter extends QualityConverter {
	public static final Quality UNKNOWN_QUALITY = new Quality(0);
	public static final QualityRate UNKNOWN = new QualityRate("unknown", 0, 0);
	public static final QualityRate LOW = new QualityRate("low", 1, 1);
	public static final QualityRate MEDIUM = new QualityRate("medium", 2, 2);
	public static final QualityRate HIGH = new QualityRate("high", 3, 3);
	public static final QualityRate THREED = new QualityRate("3d", 4, 4);

	VideoQualityConverter() {
		super(UNKNOWN, LOW, MEDIUM, HIGH, THREED);
	}

	/** [name, minId, maxId] for each band, for the page's quality labels. */
	public List<Object[]> makeQualityRateListForJavaScript() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (QualityRate rate : getRates()) {
			list.add(new Object[] { rate.getName(), rate.getMinId(), rate.getMaxId() });
		}
		return list;
	}
}
