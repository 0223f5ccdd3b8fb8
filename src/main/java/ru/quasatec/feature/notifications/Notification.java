/*
 * Represents a notification about one search result, built either from a live SearchResult or from
 * a saved map. The map constructor reads the same keys that toMap writes, so a notification can be
 * saved and reloaded. The name field holds either a JSON map of language to title or a plain name,
 * and getTitle resolves it for the current locale. setRead saves the whole list through
 * NotificationManager. Sorting puts the newest first, and movie-of-the-day notifications for the
 * same entity count as equal whatever their timestamps.
 */
package ru.quasatec.feature.notifications;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ru.normevel.core.html.Html2Text;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.EmptyImageFactory;
import ru.normevel.search.image.IImage;
import ru.normevel.search.image.IImageFactory;
import ru.normevel.search.image.SynchCachedImageFactory;
import ru.normevel.search.zona.Utils;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.variables.VariableProvider;

/**
 * Subclasses supply getType(), which equals, compareTo and toMap all depend on.
 */
public abstract class Notification implements INotification, Comparable<Notification> {

  public static final String KEY_TYPE = "type";
  protected static final String KEY_VALUE = "value";
  private static final String KEY_WAS_READ = "wasRead";
  private static final String KEY_TIME = "time";
  private static final String KEY_PREVIEW = "preview";
  private static final String KEY_ENTITY_ID = "entityId";
  private static final String KEY_SEARCH_TYPE = "searchType";
  private static final String KEY_NAME = "name";
  private String searchResultID;
  private String entityType;
  /**
   * Either JSON text of a language-to-title map or a plain name; getTitle handles both forms.
   */
  private String name;
  private String preview;
  /**
   * Also used as the item id sent to the page and as the image cache key.
   */
  private long timestamp;
  private boolean wasRead;
  /**
   * Created lazily by getPreview and then reused.
   */
  private IImage image;
  private IImageFactory imageFactory;

  /**
   * New notifications start unread; when no internationalized title map is found, the plain result
   * name is stored.
   */
  public Notification(SearchResult searchResult, long timestamp) {
    imageFactory = SynchCachedImageFactory.getInstance();
    this.searchResultID = searchResult.getId();
    this.entityType = searchResult.getSearchType();
    Map<String, String> titleMap =
        Utils.getInternationalizedTitle(searchResult.getNameMap(), searchResult.getName());
    this.name = titleMap != null ? JSON.toString(titleMap) : searchResult.getName();
    this.preview = searchResult.getImageUrl();
    this.timestamp = timestamp;
    this.wasRead = false;
  }

  /**
   * When the saved map has no wasRead key the notification counts as read, and a missing time
   * becomes 0.
   */
  public Notification(Map<String, Object> map) throws ZonaSearchException {
    imageFactory = SynchCachedImageFactory.getInstance();
    searchResultID = ru.normevel.core.utils.Utils.getString(map, KEY_ENTITY_ID);
    // Must run after searchResultID is set, because the fallback lookup uses that id.
    entityType = getEntityType(map);

    name = ru.normevel.core.utils.Utils.getString(map, KEY_NAME);
    preview = ru.normevel.core.utils.Utils.getString(map, KEY_PREVIEW);
    timestamp = ru.normevel.core.utils.Utils.getLong(map, KEY_TIME, 0L);
    wasRead = ru.normevel.core.utils.Utils.getBool(map, KEY_WAS_READ, true);
  }

  /**
   * Uses the stored search type when present; otherwise it looks the entity up in the browser's
   * results first and then asks the search provider.
   */
  private String getEntityType(Map<String, Object> map) throws ZonaSearchException {
    String entityType = ru.normevel.core.utils.Utils.getString(map, KEY_SEARCH_TYPE, null);
    if (StringHelper.isEmpty(entityType)) {
      SearchResult browserEntity =
          ZonaBrowser.getInstance().getSearchResult(searchResultID);
      if (browserEntity == null) {
        browserEntity = ZonaSearchProvider.getEntity(searchResultID);
      }
      entityType = browserEntity.getSearchType();
    }
    return entityType;
  }

  @Override
  public String getEntityType() {
    return entityType;
  }

  @Override
  public boolean wasRead() {
    return wasRead;
  }

  /**
   * Saves the notification file on every call, so marking several items writes the file several
   * times.
   */
  @Override
  public void setRead() {
    this.wasRead = true;
    NotificationManager.instance().saveFile();
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Example: name {"en":"Alien"} with an English locale gives "Alien"; if parsing or the cast to a
   * map throws, the raw name is cleaned and returned instead.
   */
  @Override
  public String getTitle() {
    Map<String, String> titleMap;
    String title;
    try {
      titleMap = (Map<String, String>) JSON.parse(name);
      title = titleMap.get(MessageText.getCurrentLocale().getLanguage());
      return Html2Text.fixLine(title);
    } catch (Exception e) {
      return Html2Text.fixLine(name);
    }
  }

  @Override
  public String getPreview() {
    // The image is keyed by the timestamp text; EmptyImageFactory is passed to createImage as the
    // factory argument.
    if (image == null) {
      image = imageFactory.createImage(String.valueOf(timestamp), preview,
          EmptyImageFactory.INSTANCE);
    }
    return image.getImageUrl();
  }

  @Override
  public String getSearchResultId() {
    return searchResultID;
  }

  /**
   * For the page: itemId is the timestamp, which the page later sends back as the id of a "read"
   * message, and the stored preview source is replaced by the resolved image URL.
   */
  @Override
  public Map<String, Object> toJSONMap() {
    Map<String, Object> map = toMap();
    map.put("itemId", timestamp);
    map.put(KEY_PREVIEW, getPreview());
    return map;
  }

  @Override
  public Map<String, Object> toMap() {
    // LinkedHashMap keeps the keys in insertion order in the serialized output.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put(KEY_ENTITY_ID, searchResultID);
    map.put(KEY_SEARCH_TYPE, entityType);
    map.put(KEY_NAME, name);
    map.put(KEY_PREVIEW, preview);
    map.put(KEY_TIME, timestamp);
    map.put(KEY_WAS_READ, wasRead);
    // The type string goes under the public KEY_TYPE, which this class's map constructor does not
    // read.
    map.put(KEY_TYPE, getType().toString());
    return map;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Notification)) {
      return false;
    }

    Notification notification = (Notification) o;

    // Two movie-of-the-day notifications for the same entity are equal even when their timestamps
    // differ.
    if (getType() == NotificationType.MOVIE_OF_THE_DAY
        && getType() == notification.getType()
        && searchResultID.equals(notification.searchResultID)) {

      return true;
    }

    // Any other pair must match on entity, type and timestamp.
    return notification.searchResultID.equals(searchResultID)
        && notification.getType().equals(getType())
        && notification.timestamp == timestamp;
  }

  @Override
  public int hashCode() {
    // Only the fields that both forms of equals compare.
    return Objects.hash(searchResultID, getType());
  }

  @Override
  public int compareTo(Notification another) // rule: newest notifications are first
  {
    // Keeps the ordering in line with the movie-of-the-day rule in equals.
    if (getType() == NotificationType.MOVIE_OF_THE_DAY
        && getType() == another.getType()
        && Objects.equals(searchResultID, another.searchResultID)) {

      return 0;
    }

    // Example: this at 2000 and another at 1000 gives by = -1000, so this sorts first (newest
    // first).
    long by = another.timestamp - timestamp;

    if (by < 0) {
      return -1;
    }

    if (by > 0) {
      return 1;
    }

    return 0;
  }

  /**
   * Manual run that builds one notification of each of three kinds and prints its JSON map.
   */
  public static void main(String[] args) throws ZonaSearchException {
    VariableProvider.initTemp();

    // search
    String searchResultID = "e6034";
    ZonaEntitySearchResult searchResult = ZonaSearchProvider.getEntity(searchResultID);

    INotification n = new MovieQualityNotification(searchResult, System.currentTimeMillis());
    System.out.println(JSON.toString(n.toJSONMap()));

    n = new MovieOfTheDayNotification(searchResult, System.currentTimeMillis());
    System.out.println(JSON.toString(n.toJSONMap()));

    searchResultID = "e306084";
    searchResult = ZonaSearchProvider.getEntity(searchResultID);

    n = new SeriesNotification(searchResult, Arrays.asList("S07E20", "S07E21"),
        System.currentTimeMillis());

    System.out.println(JSON.toString(n.toJSONMap()));
  }

}
