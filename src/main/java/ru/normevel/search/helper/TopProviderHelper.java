package ru.normevel.search.helper;

/** Switches of the top lists: whether result images are cached locally, and the refresh's stop. */
public class TopProviderHelper {
	private static volatile boolean imageCaching;
	private static volatile boolean topUpdaterStopped;

	public static void setImageCaching(boolean caching) {
		imageCaching = caching;
	}

	public static boolean isImageCaching() {
		return imageCaching;
	}

	/** Stops the background refresh of the top lists (at shutdown). */
	public static void stopTopUpdater() {
		topUpdaterStopped = true;
	}

	public static boolean isTopUpdaterStopped() {
		return topUpdaterStopped;
	}
}
