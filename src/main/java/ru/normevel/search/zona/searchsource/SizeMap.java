/*
 * Maps genre or country ids to movie counts. SizeMapByTerms downloads a Solr terms reply, reads
 * its term and count pairs into a map, and answers through SizeMapImpl, which turns an absent id
 * into zero.
 */
package ru.normevel.search.zona.searchsource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;

/** How many movies each genre or country id has. */
public class SizeMap {
	public interface ISizeMap {
		/** 0 for an unknown id. */
		Long getSize(Long id);
	}

	public static class SizeMapImpl implements ISizeMap {
		private final Map<Long, Long> sizes;

		public SizeMapImpl(Map<Long, Long> sizes) {
			this.sizes = sizes;
		}

		@Override
		public Long getSize(Long id) {
			Long size = sizes.get(id);
			return size == null ? Utils.LONG_ZERO : size;
		}
	}

	/** Counts from a Solr terms reply, {"terms":{field:[term, count, term, count...]}} (or a term-to-count map). */
	public static class SizeMapByTerms implements ISizeMap {
		private final Map<Long, Long> sizes = new HashMap<Long, Long>();
		/**
		 * SizeMapImpl keeps this same map rather than a copy, so the entries the constructor adds
		 * afterwards are visible through it.
		 */
		private final SizeMapImpl map = new SizeMapImpl(sizes);

		public SizeMapByTerms(String termsUrl, String fieldName) throws IOException {
			Object reply = JSON.parse(FileDownload.downloadUrl(termsUrl, Utils.UTF_8_CHARSET));
			// A reply that is not an object leaves terms null, so no sizes are read.
			Object terms = reply instanceof Map ? ((Map<?, ?>) ((Map<?, ?>) reply).get("terms")).get(fieldName) : null;
			if (terms instanceof Object[]) {
				Object[] flat = (Object[]) terms;
				// The flat array alternates term and count, so ["2", 150, "8", 40] gives 2→150 and
				// 8→40. The i + 1 bound drops a trailing term that has no count.
				for (int i = 0; i + 1 < flat.length; i += 2) {
					sizes.put(Utils.toLong(flat[i]), Utils.toLong(flat[i + 1]));
				}
			} else if (terms instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) terms).entrySet()) {
					sizes.put(Utils.toLong(e.getKey()), Utils.toLong(e.getValue()));
				}
			}
		}

		@Override
		public Long getSize(Long id) {
			return map.getSize(id);
		}
	}
}
