/*
 * Checks that a Solr JSON reply becomes its docs, with JSON integers as Long and decimals as
 * Double. Empty, error or non-JSON input gives an empty array rather than an exception.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SolrUtilsTest {
	@Test
	void docsOfAReplyAndEmptyOnBadInput() {
		String reply = "{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":2,\"docs\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"r\":1.5}]}}";
		Object[] docs = SolrUtils.parseSolrResponse(reply);
		assertEquals(2, docs.length);
		// JSON integers come back as Long, hence 1L and not 1.
		assertEquals(1L, SolrUtils.parseSolrResponseToList(reply).get(0).get("id"));
		assertEquals(1.5, SolrUtils.parseSolrResponseToList(reply).get(1).get("r"));
		assertEquals(0, SolrUtils.parseSolrResponse("").length);
		assertEquals(0, SolrUtils.parseSolrResponse("{\"error\":1}").length);
		assertEquals(0, SolrUtils.parseSolrResponse("<html>").length);
	}
}
