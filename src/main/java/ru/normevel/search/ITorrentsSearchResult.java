package ru.normevel.search;

/** A result that is played or downloaded through the torrent client. */
public interface ITorrentsSearchResult {
	String getHash();
}
