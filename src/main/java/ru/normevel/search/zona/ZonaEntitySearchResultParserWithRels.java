/*
 * Wraps the plain entity parser and fetches the related entities in one extra search. The ids from
 * "rels" are joined with OR into a single query. The returned docs are kept as raw maps by a
 * converter that only records them. Each map is then tagged with its rel number and a preview URL.
 * A ZonaSearchException is printed, and the entity still gets whatever relations were gathered.
 * onLoaded runs for every converted doc, whether or not it has relations.
 */
package ru.normevel.search.zona;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/**
 * Parses a movie doc like the plain parser, then loads its related entities (doc field "rels":
 * space-separated "id:rel" pairs, rel 1/-1 for the next/previous part, 2 for a remake...) as maps
 * of FIELDS_FOR_RELATION plus "rel" and "preview", sets them on the entity and hands it to the receiver once.
 */
public class ZonaEntitySearchResultParserWithRels implements ObjectConverter<Object, SearchResult> {
	private final IDataReceiver<ZonaEntitySearchResult> onLoaded;

	public ZonaEntitySearchResultParserWithRels(IDataReceiver<ZonaEntitySearchResult> onLoaded) {
		this.onLoaded = onLoaded;
	}

	@Override
	public ZonaEntitySearchResult convert(Object doc) {
		ZonaEntitySearchResult entity = ZonaEntitySearchResultParser.getInstance().convert(doc);
		List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
		String rels = Utils.getString((Map<String, Object>) doc, "rels");
		if (!StringHelper.isEmpty(rels)) {
			try {
				StringBuilder query = new StringBuilder();
				for (String pair : Utils.split(rels, " ")) {
					// "123:1 456:-1" gives the query "id:123 OR id:456"; only the part before the
					// colon is used.
					query.append(query.length() > 0 ? " OR " : "").append("id:").append(pair.split(":")[0]);
				}
				String url = SearchSourceRouter.getInstance().getSearchEntityUrl() + "&fl="
						+ Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_RELATION, ",");
				ZonaSearchProvider.search(query.toString(), url, 0, ZonaSearchProvider.DEFAULT_ROW_LIMIT,
						new ObjectConverter<Object, SearchResult>() {
							@Override
							public SearchResult convert(Object relDoc) {
								relations.add((Map<String, Object>) relDoc);
								// Only the raw doc map is needed here, so no SearchResult is built
								// for it.
								return null;
							}
						}, null);
				// Ids are matched as text against every pair, so a returned doc whose id is in no
				// pair gets no "rel" key.
				for (Map<String, Object> relation : relations) {
					for (String pair : Utils.split(rels, " ")) {
						String[] idRel = pair.split(":");
						if (idRel.length == 2 && idRel[0].equals(Utils.getString(relation, "id"))) {
							relation.put("rel", Utils.toLong(idRel[1]));
						}
					}
					// The preview is keyed by the related id with an "e" prefix, the same form
					// getEntityId produces for torrents.
					relation.put("preview", ZonaEntitySearchResultParser.makePreviewUrl("e" + Utils.getString(relation, "id")));
				}
			} catch (ZonaSearchException e) {
				e.printStackTrace();
			}
		}
		entity.setRelations(relations);
		onLoaded.onReceive(entity);
		return entity;
	}
}
