/*
 * Turns one entry of a friends.get answer into a search result that cannot be played. The photo
 * becomes the image, the first and last names joined by a space become the name, and the uid,
 * prefixed with "vkp", becomes the id and is added to the result's map.
 */
package ru.normevel.vkontakte;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;

/** A VK user (a friend: {uid, first_name, last_name, photo}); nothing to play. */
public class VkontaktePeopleResult extends SearchResult {
	private final String uid;

	public VkontaktePeopleResult(Map<?, ?> m) {
		super(Utils.getString(m, "photo", null), Utils.getString(m, "first_name") + " " + Utils.getString(m, "last_name"), null, false, false);
		uid = Utils.getString(m, "uid");
	}

	@Override
	public String getId() {
		return "vkp" + uid;
	}

	@Override
	public String getSearchType() {
		return "people";
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put("uid", uid);
		return map;
	}
}
