package ru.normevel.search.zona.translation;

import java.util.Map;

/** Turns downloaded translation JSON into language code to (message key to text). */
public interface IMapConverter {
	Map<String, Map<String, String>> getTranslationMap(Map<String, Object> json);
}
