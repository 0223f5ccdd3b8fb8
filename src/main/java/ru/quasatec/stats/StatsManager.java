/*
 * Keeps process-wide usage counters and flags in one shared map, writes them out as a query-string
 * fragment, and removes what a report carried once it is acknowledged. statIncrement and statAdd
 * add to numeric stats, and setStatTrue and setStatFalse set boolean ones; any name outside the
 * two whitelists is ignored. getStats snapshots the map into tempStats and records how many queued
 * loading times it included. refresh then subtracts that snapshot's counters and drops those
 * queued entries, so the calls are meant to alternate getStats then refresh. Anything recorded
 * between the two calls stays for the next report.
 */
package ru.quasatec.stats;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.swt.browser.listener.ReportListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.stat.IStatistic;

public class StatsManager
  implements IStatistic
{
  /**
   * Holds Long values for numericStats names and Boolean values for booleanStats names; an absent
   * key means zero or unset. The getters read it without the class lock, hence the synchronized
   * wrapper.
   */
  private static final Map<String, Object> stats = Collections.synchronizedMap(new HashMap<String, Object>());
  /**
   * Snapshot taken by the last getStats and consumed by refresh; it is null when no report is
   * pending.
   */
  private static Map<String, Object> tempStats;
  /**
   * Total received bytes at the previous getStats, so each report carries only the growth since
   * then.
   */
  private static Long lastBytesReceived = Long.valueOf(0L);

  private static List<String> torrentLoadingTimes = new ArrayList<String>();
  /**
   * Number of leading list entries included in the last report; refresh removes exactly that many,
   * leaving later additions. The other *Sent fields work the same way.
   */
  private static int torrentLoadingTimesSent = 0;
  private static List<String> onlineLoadingTimes = new ArrayList<String>();
  private static int onlineLoadingTimesSent = 0;
  private static List<String> tvLoadingTimes = new ArrayList<String>();
  private static int tvLoadingTimesSent = 0;
  
  private static final Set<String> numericStats = new HashSet<String>(Arrays.asList(new String[] { "SEARCH_SUCCESS",  "SEARCH_EMPTY", "TORRENT_DOWNLOADING_STARTED", 
    "TORRENT_PLAYING_STARTED", "STREAMING_STARTED", "VIDEO_PLAYBACK_STARTED_TORRENT", 
    "VIDEO_PLAYBACK_STARTED_ONLINE", "VIDEO_PLAYBACK_STARTED_DONE", "BYTES_RECEIVED", 
    "TORRENT_DOWNLOADING_FINISHED", "VIDEO_PLAYER_CLOSED", "MUSIC_PLAYBACK_STARTED", 
    "MUSIC_DOWNLOADING_STARTED", "MUSIC_DOWNLOADING_FINISHED", "BROADCAST_STARTING", 
    "BROADCAST_PLAYBACK_STARTED", "ZSTREAM_STARTING", "ZSTREAM_PLAYBACK_STARTED" }));

  private static final Set<String> booleanStats = new HashSet<String>(Arrays.asList(new String[] { "VIDEO_PLAYING_TORRENT", "VIDEO_PLAYING_ONLINE", "TORRENT_DOWNLOADING" }));

  /**
   * A counter that is not yet present starts at 1.
   */
  public static synchronized void statIncrement(String statName)
  {
    if (numericStats.contains(statName)) {
      Long oldValue = (Long)stats.get(statName);
      Long newValue = null;
      if (oldValue == null)
        newValue = 1L;
      else {
        newValue = oldValue + 1L;
      }
      stats.put(statName, newValue);
    }
  }

  /**
   * For example, an existing 5 plus 3 stores 8. A null value throws NullPointerException in either
   * branch.
   */
  public static synchronized void statAdd(String statName, Long value)
  {
    if (numericStats.contains(statName)) {
      Long oldValue = (Long)stats.get(statName);
      Long newValue = null;
      if (oldValue == null)
        newValue = value.longValue();
      else {
        newValue = oldValue + value;
      }
      stats.put(statName, newValue);
    }
  }

  public static synchronized void setStatTrue(String statName) {
    if (booleanStats.contains(statName))
      stats.put(statName, true);
  }

  public static synchronized void setStatFalse(String statName) {
    if (booleanStats.contains(statName))
      stats.put(statName, false);
  }

  /**
   * Returns null both for unknown names and for counters never set or removed by refresh.
   */
  public static Long getNumericStat(String statName)
  {
    if (numericStats.contains(statName)) {
      return (Long)stats.get(statName);
    }
    return null;
  }

  public static Boolean getBooleanStat(String statName)
  {
    if (booleanStats.contains(statName)) {
      return (Boolean)stats.get(statName);
    }
    return null;
  }
  
  public static synchronized void addTorrentLoadingTimeInMillis(final String id, final long time)
  {
    // Only IDs of the form "t" followed by digits are sent, and "t123" is sent as id=123. The
    // upload runs on its own thread, so the caller does not wait on the network; the server reply
    // is printed to stderr.
    if (id.matches("t\\d+")) {
      new Thread(new Runnable() {
        public void run() {
          String host = SearchSourceRouter.getInstance().getInfoHost();
          // The three %s slots receive the numeric part of the ID, the time in milliseconds and
          // the user ID.
          String url = String.format(host + "/content/torrentStats?id=%s&time=%s&uid=%s", id.substring(1), String.valueOf(time), ReportListener.getUserId());
          try {
            System.err.println("TorrentStatsUploading: " + ZonaSearchProvider.downloadUrl(url));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      , "TorrentStatsUploading_" + id)
        .start();
    }
  }

  public static synchronized void addOnlineLoadingTimeInMillis(long time)
  {
    StatsManager.onlineLoadingTimes.add(String.valueOf(time));
  }

  public static synchronized void addTVLoadingTimeInMillis(String category, long time) {
    // Stored as category-time; for example, category "news" and 1500 ms give "news-1500".
    String value = category + "-" + String.valueOf(time);
    StatsManager.tvLoadingTimes.add(value);
  }

  public static synchronized String getStats()
  {
    StringBuilder sb = new StringBuilder();

    // Working on a copy keeps the byte delta and the joined time lists out of stats, and it tells
    // refresh exactly what was sent.
    tempStats = Collections.synchronizedMap(new HashMap<String, Object>(stats));

    long bytesReceived = AzureusCoreImpl.getSingleton().getGlobalManager().getStats()
      .getTotalDataBytesReceived();

    // Only positive growth is reported, but the baseline is updated either way. For example, a
    // previous total of 1000 and a current total of 1600 report 600 and store 1600.
    if (bytesReceived - lastBytesReceived.longValue() > 0L)
    {
      tempStats.put("BYTES_RECEIVED", Long.valueOf(bytesReceived - lastBytesReceived.longValue()));
    }
    lastBytesReceived = Long.valueOf(bytesReceived);

    if (!torrentLoadingTimes.isEmpty()) {
      // Entries are joined with ";", as in "1200;800".
      tempStats.put("TORRENT_LOADING_TIMES", StringHelper.concat(torrentLoadingTimes, ";"));
      torrentLoadingTimesSent = torrentLoadingTimes.size();
    }

    if (!onlineLoadingTimes.isEmpty()) {
      tempStats.put("ONLINE_LOADING_TIMES", StringHelper.concat(onlineLoadingTimes, ";"));
      onlineLoadingTimesSent = onlineLoadingTimes.size();
    }

    if (!tvLoadingTimes.isEmpty()) {
      tempStats.put("TV_LOADING_TIMES", StringHelper.concat(tvLoadingTimes, ";"));
      tvLoadingTimesSent = tvLoadingTimes.size();
    }

    // Each entry becomes "&name=value", so a non-empty result starts with "&" and follows HashMap
    // order.
    for (Map.Entry<String, Object> entry : tempStats.entrySet()) {
      sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
    }
    return sb.toString();
  }

  public static synchronized void refresh() {
    // Subtract the values reported by the last getStats() call
    if (tempStats != null) {
      for (Map.Entry<String, Object> entry : tempStats.entrySet()) {

        String name = entry.getKey();
        // Only numeric entries are subtracted, and boolean flags keep their values. If 5 was sent
        // and 2 more arrived, 7 becomes 2; a value at or below the sent amount is removed.
        if (numericStats.contains(name)) {
          Long sentValue = (Long)tempStats.get(name);
          if (sentValue != null) {
            Long oldValue = (Long)stats.get(name);
            if ((oldValue == null) || (oldValue.longValue() <= sentValue.longValue()))
            {
              stats.remove(name);
            } else {
              Long newValue = Long.valueOf(oldValue.longValue() - sentValue.longValue());
              stats.put(name, newValue);
            }
          }
        }
      }
    }
    // After this, a second refresh without a new getStats leaves the counters untouched.
    tempStats = null;

    if (torrentLoadingTimesSent > 0) {
      // Removes only the entries that were reported; times added after getStats remain queued.
      torrentLoadingTimes.subList(0, torrentLoadingTimesSent).clear();
      torrentLoadingTimesSent = 0;
    }

    if (onlineLoadingTimesSent > 0) {
      onlineLoadingTimes.subList(0, onlineLoadingTimesSent).clear();
      onlineLoadingTimesSent = 0;
    }

    if (tvLoadingTimesSent > 0) {
      tvLoadingTimes.subList(0, tvLoadingTimesSent).clear();
      tvLoadingTimesSent = 0;
    }
  }
}
