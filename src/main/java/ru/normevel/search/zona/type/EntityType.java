package ru.normevel.search.zona.type;

/** The kinds of entity the pages browse; the id is the page's name for the kind. */
public enum EntityType {
	MOVIE("movie"), EPISODE("episode"), BROADCAST("sport"), TV("tv");

	private final String id;

	EntityType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public static EntityType getById(String id) {
		for (EntityType t : values()) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		throw new IllegalArgumentException("unknown entity type " + id);
	}
}
