/*
 * Wraps an offer's parsed JSON map, which must hold an id, and exposes that id as a string.
 */
package ru.quasatec.pinstall;

import java.util.Map;

/** A partner-install offer: {id, name, title, text, url}. */
public class PinstallDef {
	private final Map<String, Object> json;

	public PinstallDef(Map<String, Object> json) {
		// Checked here so getId never yields "null" for a map without an id.
		if (json == null || json.get("id") == null) {
			throw new IllegalArgumentException("offer without id");
		}
		this.json = json;
	}

	public String getId() {
		// A numeric id is turned into its decimal text, so 12 gives "12".
		return String.valueOf(json.get("id"));
	}

	public Map<String, Object> toMap() {
		// The same map given to the constructor.
		return json;
	}
}
