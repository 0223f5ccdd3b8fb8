/*
 * Holds the state that every kind of found item shares: display fields, flags the pages toggle,
 * download data and a lazily built cover image. Subclasses supply getId and may override the
 * player, type and flag methods. toMap flattens this state into string pairs, which the Map
 * constructor reads back, so keys written and keys read must match.
 */
package ru.normevel.search;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.helper.TopProviderHelper;
import ru.normevel.search.image.EmptyImageFactory;
import ru.normevel.search.image.IEmptyImageFactory;
import ru.normevel.search.image.IImage;
import ru.normevel.search.image.IImageFactory;
import ru.normevel.search.image.SynchCachedImageFactory;

/** One found item (film, torrent, track, channel...) as the pages and the player see it. */
public abstract class SearchResult {
	/**
	 * Protected so that a subclass can swap the source of cover images. getImageUrl asks it only
	 * when caching is on or no URL is known.
	 */
	protected IImageFactory factory = SynchCachedImageFactory.getInstance();
	protected boolean trailer;
	protected boolean playable;
	private String imageUrl;
	private IImage image;
	private String name;
	private String desc;
	private boolean empty;
	private boolean abuse;
	private boolean hidden;
	private boolean playOnly;
	private boolean dirty;
	/**
	 * Starts empty rather than null, so makeStatus of an item never given a status is "" or "
	 * added".
	 */
	private String status = "";
	private String beginIndex;
	private String newId;
	private long sizeLong;
	private File doneFile;
	private String searchType = "";

	public SearchResult(String imageUrl, String name, String desc, boolean trailer, boolean playable) {
		this.imageUrl = imageUrl;
		this.name = name;
		this.desc = desc;
		this.trailer = trailer;
		this.playable = playable;
	}

	/** Restores what toMap wrote. */
	public SearchResult(Map m) {
		// Reads back the keys toMap writes. Of the remaining fields, only hidden and sizeLong are
		// restored, so status, search type and the other flags start at their defaults.
		this(Utils.getString(m, "imageUrl", null), Utils.getString(m, "title", null), Utils.getString(m, "description", null),
				Utils.getBool(m, "trailer"), Utils.getBool(m, "playable"));
		hidden = Utils.getBool(m, "hidden");
		sizeLong = Utils.getLong(m, "sizeLong");
	}

	public abstract String getId();

	/** "movie", "episode", "music"...; as set, unless a subclass knows its own. */
	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getSize() {
		// A size of zero or below yields "", so toMap writes an empty size for an unknown one.
		return sizeLong > 0 ? String.valueOf(sizeLong) : "";
	}

	public String getPlayerUrl(Map<String, String> params) throws IOException, ZonaSearchException {
		return null;
	}

	/** Resolves the player URL anew (links of some services expire); false when there is none. */
	public boolean getNewPlayerUrl(Map<String, String> params) throws IOException {
		return false;
	}

	public String getName() {
		return name;
	}

	/** The name a saved file gets. */
	public String getFullName() {
		return getName();
	}

	public Map<String, String> getNameMap() {
		return null;
	}

	public String getDesc() {
		return desc;
	}

	/** The local copy while top-list image caching is on, else the image's own URL. */
	public String getImageUrl() {
		// With caching off, a known remote URL is returned as it is. With caching on, or with no
		// URL, the image comes from the factory instead.
		if (!TopProviderHelper.isImageCaching() && imageUrl != null && !imageUrl.isEmpty()) {
			return imageUrl;
		}
		// Built once on first need and then kept, so later calls reuse the image made from the id
		// and URL of that first call.
		if (image == null) {
			image = factory.createImage(getId(), imageUrl, getEmptyImageFactory());
		}
		return image.getImageUrl();
	}

	public IEmptyImageFactory getEmptyImageFactory() {
		return EmptyImageFactory.INSTANCE;
	}

	public boolean isEntity() {
		return false;
	}

	public boolean isMusic() {
		return false;
	}

	public boolean isTrailer() {
		return trailer;
	}

	public boolean isPlayable() {
		return playable;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public boolean isAbuse() {
		return abuse;
	}

	public void setAbuse(boolean abuse) {
		this.abuse = abuse;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isPlayOnly() {
		return playOnly;
	}

	public void setPlayOnly(boolean playOnly) {
		this.playOnly = playOnly;
	}

	/** Kept in My Downloads (not only played). */
	public boolean isSavedForDownload() {
		// The negation of playOnly: a new result counts as saved for download until
		// setPlayOnly(true) is called.
		return !playOnly;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The status text the pages show: the download state, and " added" once kept in My list. */
	public Object makeStatus() {
		// For example, status "downloading" with hidden set gives "downloading added".
		return status + (hidden ? " added" : "");
	}

	public String getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(String beginIndex) {
		this.beginIndex = beginIndex;
	}

	public String getNewId() {
		return newId;
	}

	public void setNewId(String newId) {
		this.newId = newId;
	}

	public long getSizeLong() {
		return sizeLong;
	}

	public void setSizeLong(long sizeLong) {
		this.sizeLong = sizeLong;
	}

	public File getDoneFile() {
		return doneFile;
	}

	public void setDoneFile(File doneFile) {
		this.doneFile = doneFile;
	}

	public String getCoverUrl() throws IOException {
		return getImageUrl();
	}

	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Every value is a string. The Map constructors of this class and its subclasses read
		// these same keys, so renaming one breaks restoring.
		map.put("itemId", getId());
		map.put("title", getName());
		map.put("description", desc);
		map.put("imageUrl", imageUrl);
		map.put("type", getSearchType());
		// size is derived from sizeLong and is only written; restoring uses sizeLong.
		map.put("size", getSize());
		map.put("sizeLong", String.valueOf(sizeLong));
		map.put("trailer", String.valueOf(trailer));
		map.put("playable", String.valueOf(playable));
		map.put("hidden", String.valueOf(hidden));
		map.put("status", String.valueOf(makeStatus()));
		return map;
	}

	public Map toJSONMap() {
		// Copies into a new map, so a caller can add non-string values without touching the map
		// toMap returned.
		return new HashMap<String, Object>(toMap());
	}

	public Map<String, String> getXMLParams() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", getId());
		map.put("name", getName());
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + " " + getName() + "]";
	}
}
