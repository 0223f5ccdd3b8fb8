package ru.normevel.search.zona;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** File extensions (lower case) the built-in player can play. */
public class PlayableExtensions {
	public static final Set<String> allowedExtensions = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
			"mp4", "m4v", "mkv", "avi", "flv", "mov", "wmv", "mpg", "mpeg", "ts", "vob", "3gp", "webm")));
}
