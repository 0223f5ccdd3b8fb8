/*
 * Static helpers for downloads. Per-file media info lives in a map attribute on the download,
 * keyed by the file index as a string. Files are matched to episode names from the search result
 * by bare file name, and magnet strings are reduced to a name or hash descriptor. A download's
 * search result is found through the browser by its "id" user data, and only
 * ZonaTorrentSearchResult results are used.
 */
package ru.quasatec.utils;

import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;

import ru.normevel.core.utils.HexString;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;

public final class DownloadUtil
{
  public static final String RECORDEDSUBS = "recordedSubs";
  /**
   * A plain HashMap that must be accessed while synchronized on the map itself, as
   * putDownloadStatusFiles does.
   */
  public static final Map<Download, Map<DiskManagerFileInfo, Boolean>> DOWNLOAD_STATUS_FILES = new HashMap();

  private DownloadUtil()
  {
  }

  public static void setMediaInfo(DiskManagerFileInfo dmfi, Map<String, Long> mediaInfo) throws DownloadException, UnsupportedEncodingException {
    // Null or empty input leaves the attribute unchanged.
    if ((mediaInfo == null) || (mediaInfo.isEmpty()))
      return;
    Map allMediaInfo = dmfi.getDownload().getMapAttribute(StreamManager.getSingleton().getTorrentAttribute());

    // Only the outer map is copied; it is written back whole with setMapAttribute. An existing
    // per-file map is the same object as in allMediaInfo, so putAll changes that object.
    Map map = allMediaInfo == null ? new HashMap() : new HashMap(allMediaInfo);

    // Keys are the file index as a string, so file 2 uses "2".
    Map fileMediaInfo = (Map)map.get(String.valueOf(dmfi.getIndex()));

    if (fileMediaInfo == null) {
      fileMediaInfo = new HashMap();
      map.put(String.valueOf(dmfi.getIndex()), fileMediaInfo);
    }

    // New values replace keys with the same name, and the file's other keys remain.
    fileMediaInfo.putAll(mediaInfo);
    dmfi.getDownload().setMapAttribute(StreamManager.getSingleton().getTorrentAttribute(), map);
  }

  public static Map<String, Long> getMediaInfo(DiskManagerFileInfo dmfi) throws DownloadException, UnsupportedEncodingException {
    Map allInfo = dmfi.getDownload().getMapAttribute(StreamManager.getSingleton().getTorrentAttribute());

    if (allInfo != null) {
      Map info = (Map)allInfo.get(String.valueOf(dmfi.getIndex()));
      if (info != null) {
        Map result = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>)info.entrySet()) {
          // Each value is cast to Long, so a non-Long value throws ClassCastException. The method
          // returns null when there is no attribute or no entry for this index.
          result.put(entry.getKey(), (Long)entry.getValue());
        }
        return result;
      }
    }

    return null;
  }

  public static String encodeKey(String  src)
    throws UnsupportedEncodingException
  {
    // HexString encodes the UTF-8 bytes of src; a null src throws NullPointerException.
    return HexString.encodeToString(src.getBytes("UTF8"));
  }

  /**
   * Returns false only when the first url-list entry contains either listed substring. A null
   * torrent, or a missing or empty list, returns true. The bytes are decoded with the platform
   * default charset.
   */
  public static boolean filtering(TOTorrent torrent) {
    if (torrent != null) {
      List list = torrent.getAdditionalListProperty("url-list");
      if (list != null)
      {
        if (!list.isEmpty()) {
          String key = new String((byte[])list.get(0));
          if ((key.contains("plugins.vendor.example")) || (key.contains("jar.vendor.example"))) {
            return false;
          }
        }
      }
    }
    return true;
  }

  public static Map<DiskManagerFileInfo, String> getPairsEpisodesDmfInfo(Download download) {
    if (download == null) {
      return Collections.emptyMap();
    }
    ZonaTorrentSearchResult zonaTorrentSearchResult = null;

    SearchResult searchResult = ZonaBrowser.getInstance().getSearchResult((String)download.getUserData("id"));
    if (searchResult instanceof ZonaTorrentSearchResult) {
      zonaTorrentSearchResult = (ZonaTorrentSearchResult)searchResult;
    }
    return getPairsEpisodesDmfInfo(download, zonaTorrentSearchResult);
  }

  public static boolean isSerial(Download download) {
    if (download == null) return false;

    ZonaTorrentSearchResult zonaTorrentSearchResult = null;

    SearchResult searchResult = ZonaBrowser.getInstance().getSearchResult((String)download.getUserData("id"));
    if (searchResult instanceof ZonaTorrentSearchResult) {
      zonaTorrentSearchResult = (ZonaTorrentSearchResult)searchResult;
    }
    if (zonaTorrentSearchResult != null) {
      return zonaTorrentSearchResult.isSerial();
    }
    return false;
  }

  public static Map<DiskManagerFileInfo, String> getPairsEpisodesDmfInfo(Download download, ZonaTorrentSearchResult zonaTorrentSearchResult)
  {
    // If either argument is null, the result is an empty immutable map.
    if ((zonaTorrentSearchResult == null) || (download == null)) {
      return Collections.emptyMap();
    }

    Map episodesMap = zonaTorrentSearchResult.getEpisodesMap();

    Map seriesNameMap = new HashMap();
    // Reverses episodesMap into bare file name to key, so "Season1/ep01.mkv" becomes "ep01.mkv".
    // When two values share a bare name, the later one in iteration wins.
    for (Map.Entry entry : (Set<Map.Entry>)episodesMap.entrySet()) {
      String fileName = (String)entry.getValue();
      if (fileName.contains("/")) {
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
      }
      seriesNameMap.put(fileName, entry.getKey());
    }

    // The torrent's files are also keyed by bare name, so duplicate names keep only the last file
    // info. A playable file with no episode entry maps to null.
    Map map = getFilenameDmfinfos(download);
    // Only names kept by getFilteredSamplesPlayableFiles reach the result.
    Set filteredFileNames = ZonaTorrentSearchResult.getFilteredSamplesPlayableFiles(map.keySet());
    Map result = new HashMap();
    for (String fileName : (Set<String>)filteredFileNames) {
      result.put(map.get(fileName), seriesNameMap.get(fileName));
    }
    return result;
  }

  public static Set<DiskManagerFileInfo> getFilteredSamplePlayableDmfInfo (Download download) {
    if (download == null) {
      return Collections.emptySet();
    }
    Map fileNames = new HashMap();
    for (DiskManagerFileInfo d : download.getDiskManagerFileInfo()) {
      // As in getFilenameDmfinfos, files with the same name collapse to the last one.
      fileNames.put(d.getFile().getName(), d);
    }
    Set filteredFileNames = ZonaTorrentSearchResult.getFilteredSamplesPlayableFiles(fileNames.keySet());
    Set result = new HashSet();
    for (String fileName : (Set<String>)filteredFileNames) {
      result.add(fileNames.get(fileName));
    }
    return result;
  }

  private static Map<String, DiskManagerFileInfo> getFilenameDmfinfos(Download download) {
    if (download == null) {
      return Collections.emptyMap();
    }
    Map fileNames = new HashMap();
    for (DiskManagerFileInfo d : download.getDiskManagerFileInfo()) {
      fileNames.put(d.getFile().getName(), d);
    }
    return fileNames;
  }

  public static void putDownloadStatusFiles(Download download, Map<DiskManagerFileInfo, Boolean> map) {
    // Replaces any earlier map for the same download.
    synchronized (DOWNLOAD_STATUS_FILES) {
      DOWNLOAD_STATUS_FILES.put(download, map);
    }
  }

  public static String getMagnetInfo(String magnet) {
    String wrongUrl = "wrongMagnetUrl";
    if (magnet == null) {
      return wrongUrl;
    }
    try {
      String key;
      String pattern;
      Matcher matcher;
      // The "dn" test is a plain substring check, but the regex needs "&dn="; without a match the
      // result is "name=null". For example, "magnet:?xt=urn:btih:ABC&dn=Film&tr=x" gives
      // "name=Film".
      if (magnet.contains("dn")) {
        key = null;
        pattern = "\\&dn=(.*?)(?:\\&|$)";
        matcher = Pattern.compile(pattern).matcher(magnet);
        if (matcher.find()) {
          key = matcher.group(1);
        }
        return "name=" + key;
      }
      if (magnet.contains("btih")) {
        key = null;
        pattern = "btih:(.*?)(?:\\&|$)";
        // With "magnet" present, the hash stops at the next "&"; without it, the rest of the
        // string is taken, so "btih:ABC" gives "hash=ABC".
        if (!magnet.contains("magnet"))
          pattern = "btih:(.*?)$";
        matcher = Pattern.compile(pattern).matcher(magnet);
        if (matcher.find()) {
          key = matcher.group(1);
        }
        return "hash=" + key;
      }
      return wrongUrl;
    }
    catch (Exception e) {
    }
    // Input with neither marker, and any exception thrown while matching, both end up as
    // "wrongMagnetUrl".
    return wrongUrl;
  }
}
