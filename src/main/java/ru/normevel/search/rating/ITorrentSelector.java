package ru.normevel.search.rating;

import java.util.List;

/** Chooses one of the candidates that share the best score. */
public interface ITorrentSelector<T> {
	T select(List<T> bestRated);
}
