package ru.normevel.search;

/** Marks results that play as video (the player passes its format limits to them). */
public interface IVideoSearchResult {
}
