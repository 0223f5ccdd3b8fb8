package ru.normevel.search.image;

/** The placeholder cover of music results. */
public class MusicEmptyImage extends EmptyImage {
	private static final MusicEmptyImage INSTANCE = new MusicEmptyImage();

	public static MusicEmptyImage getInstance() {
		return INSTANCE;
	}
}
