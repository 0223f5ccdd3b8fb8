package ru.normevel.search.rating;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.search.ZonaSearchException;

/** Picks the best candidate: the highest sum of aspect scores, ties settled by the selector. */
public class RatingCalculator<T> {
	private final List<T> candidates;
	private final List<? extends IRatingAspectCalculator<T>> aspects;
	private final ITorrentSelector<T> selector;

	/** The candidate list is only read, so one list may serve many calculators. */
	public RatingCalculator(List<T> candidates, List<? extends IRatingAspectCalculator<T>> aspects, ITorrentSelector<T> selector) {
		this.candidates = candidates;
		this.aspects = aspects;
		this.selector = selector;
	}

	public double rate(T item, Map<String, ?> context) {
		double score = 0;
		for (IRatingAspectCalculator<T> aspect : aspects) {
			score += aspect.calculate(item, context);
		}
		return score;
	}

	/** The best candidate, or null when there is none. */
	public T find(Map<String, ?> context) throws ZonaSearchException {
		List<T> best = new ArrayList<T>();
		double bestScore = Double.NEGATIVE_INFINITY;
		for (T item : candidates) {
			double score = rate(item, context);
			if (score > bestScore) {
				best.clear();
				bestScore = score;
			}
			if (score == bestScore) {
				best.add(item);
			}
		}
		return best.isEmpty() ? null : selector.select(best);
	}
}
