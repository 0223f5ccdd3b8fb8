/*
 * Keeps notifications in a timestamp-keyed map that is loaded from a JSON user file when the
 * singleton is built and rewritten whenever notifications are added or removed. Background timers
 * poll the search provider for changes to followed movies and series, while sport broadcasts get
 * one-shot timers before and at their start. checkNotifications sends the collected interest
 * parameters, turns matching changes into notifications that are stored and shown, and copies
 * fresh data back into the followed items. Service timers are collected in one list so
 * stopNotificationService can cancel them.
 */
package ru.quasatec.feature.notifications;

import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.search.quality.QualityConverterManager;
import ru.quasatec.search.quality.QualityRate;
import ru.quasatec.search.quality.VideoQualityConverter;
import ru.quasatec.variables.Variable;

public class NotificationManager {

    /**
     * Used both when writing the file and when reading it back in loadFile, so the two sides agree
     * on encoding.
     */
    private static final Charset UTF8 = Charset.forName("UTF8");

    /**
     * Durations in milliseconds, as Timer expects: HOUR is 3,600,000. They give the default
     * polling periods and the five-minute start delay.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;

    /**
     * Created lazily on the first call to instance().
     */
    private static NotificationManager instance;

    /**
     * Keys are creation times in milliseconds, and getTimestamp keeps them unique. TreeMap keeps
     * ascending time order, which toJSON reverses to put the newest first.
     */
    private TreeMap<Long, Notification> notifications = new TreeMap<Long, Notification>();

    /**
     * Timers started by the movie, series and sport services, kept so stopNotificationService can
     * cancel them. The two-second counter timer in addNotification is not added here.
     */
    private List<Timer> serviceTimers = new ArrayList<Timer>();

    /**
     * Last timestamp handed out, used to make keys strictly increasing. It starts at zero after
     * each start-up, so only the map lookup in getTimestamp guards against keys loaded from the
     * file.
     */
    private long lastTimestamp;

    public static NotificationManager instance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    /**
     * Loading here means the map already holds the saved notifications before any caller uses the
     * singleton.
     */
    private NotificationManager() {
       loadFile();
    }

    /**
     * A notification whose timestamp is already a key replaces the stored one. The whole file is
     * rewritten, and the item counters are refreshed two seconds later on a daemon timer rather
     * than at once.
     */
    public synchronized void addNotification(Notification notification) {
        notifications.put(notification.getTimestamp(), notification);
        saveFile();
        new Timer("notification-counter", true).schedule(new TimerTask() {

            public void run() {
                OpenMyPageListener.updateItemCounters();
            }
        }, 2000);
    }

    public synchronized void addNotifications(List<Notification> notifications) {
        addNotifications(notifications, true);
    }

    /**
     * The counters here are refreshed immediately and the file is written once for the whole
     * batch.
     */
    private synchronized void addNotifications(List<Notification> notifications, boolean saveFile) {
        for (Notification notification : notifications) {
            this.notifications.put(notification.getTimestamp(), notification);
        }
        saveFile();
        OpenMyPageListener.updateItemCounters();
    }

    public synchronized Notification getNotification(Long timestamp) {
        return notifications.get(timestamp);
    }

    /**
     * Scans every stored notification, so the cost grows with the size of the map.
     */
    public synchronized int getNewNotificationsCount() {
        int count = 0;
        for (Notification n: notifications.values()) {
            if (!n.wasRead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when no notification has that timestamp. The file is rewritten in either case.
     */
    public synchronized Notification remove(Long timestamp) {
        Notification n = notifications.remove(timestamp);
        saveFile();
        return n;
    }

    /**
     * Values come out of the TreeMap oldest first, so reversing yields newest-first JSON.
     */
    public synchronized String toJSON() {
        List<Map<String, Object>> jsonMaps = new ArrayList<Map<String, Object>>();
        for (Notification n: notifications.values()) {
            jsonMaps.add(n.toJSONMap());
        }
        Collections.reverse(jsonMaps);
        return JSON.toString(jsonMaps);
    }

    /**
     * Opening the FileOutputStream truncates the file, which is then replaced by all values in
     * ascending timestamp order. Errors are printed and swallowed, leaving the in-memory map
     * unchanged.
     */
    public synchronized void saveFile() {
        if (notifications != null) {
            File file = getFile();

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8))) {
                writer.write(JSON.toString(notifications.values()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The movie service only schedules its first check five minutes ahead, while the sport timers
     * are set up at once.
     */
    public void startNotificationService() {
        startMovieNotificationService();
        addSportNotifications();
    }

    /**
     * The timers are cancelled but the list is not cleared, so a later start adds new timers
     * alongside the cancelled ones.
     */
    public void stopNotificationService() {
        for (Timer timer : serviceTimers) {
            timer.cancel();
        }
    }

    /**
     * The two checks are independent. A broadcast more than 30 minutes away gets two timers, one
     * 30 minutes before and one at the start; with a 20:00 start and a 19:45 clock only the 20:00
     * timer is made. A broadcast already started gets none.
     */
    public void addSportNotification(final BroadcastSearchResult bsr) {
        Date date = bsr.getDate();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MINUTE, -30);
        if (c.getTime().after(new Date())) {
            // Created with Timer(String), so these threads are not daemons.
            Timer timer = new Timer("WaitFor_" + bsr.getId());
            timer.schedule(new TimerTask() {

                public void run() {
                    createSportNotification(bsr);
                }
            }, c.getTime());
            serviceTimers.add(timer);
        }
        if (date.after(new Date())) {
            Timer timer = new Timer("WaitFor_" + bsr.getId());
            timer.schedule(new TimerTask() {

                public void run() {
                    createSportNotification(bsr);
                }
            }, date);
            serviceTimers.add(timer);
        }
    }

    /**
     * Periods are read from Variable values in milliseconds. parseLong throws
     * NumberFormatException for null or non-numeric text, so the defaults of 24 hours and 60
     * minutes then stay in force.
     */
    private void startMovieNotificationService() {
        long moviePeriod = 24L * HOUR;
        try {
            moviePeriod = Long.parseLong(Variable.MOVIES_NOTIFICATION_PERIOD.getValue());
        } catch (NumberFormatException e) {}
        long seriesPeriod = 60L * MINUTE;
        try {
            seriesPeriod = Long.parseLong(Variable.SERIES_NOTIFICATION_PERIOD.getValue());
        } catch (NumberFormatException e) {}
        // Final copies so the anonymous TimerTasks can read them.
        final long fMovieNotificationPeriod = moviePeriod;
        final long fSeriesNotificationPeriod = seriesPeriod;

        // Runs once, five minutes after start-up. It checks movies and series together and only
        // then starts the two repeating timers.
        Timer firstTimer = new Timer("Followed state checker",  true);
        firstTimer.schedule(new TimerTask() {

            public void run() {
                Map<String, Map<String, Object>> followedMoviesStates = getFollowedMoviesStates();
                // The keys cannot collide, because both maps come from the same followed items and
                // each item is put in only one of them, depending on isSerial.
                followedMoviesStates.putAll(getFollowedSeriesStates());
                checkNotifications(followedMoviesStates);
                Timer movieTimer = new Timer("Followed movies state checker", true);
                movieTimer.schedule(new TimerTask() {

                    public void run() {
                        checkMovieNotifications();
                    }
                }, fMovieNotificationPeriod, fMovieNotificationPeriod);
                serviceTimers.add(movieTimer);

                Timer seriesTimer = new Timer("Followed series state checker", true);
                seriesTimer.schedule(new TimerTask() {

                    public void run() {
                        checkSeriesNotifications();
                    }
                }, fSeriesNotificationPeriod, fSeriesNotificationPeriod);
                serviceTimers.add(seriesTimer);
            }
        }, 5L * MINUTE);
        serviceTimers.add(firstTimer);
    }

    /**
     * Builds one entry per followed non-serial item whose current quality rates UNKNOWN, LOW or
     * MEDIUM. The saved video and audio quality become the baseline that checkNotifications
     * compares against. Items already rated HIGH or THREED, and items of other search result
     * types, are left out.
     */
    private Map<String, Map<String, Object>> getFollowedMoviesStates() {
        Map<String, SearchResult> followedMovies = OpenMyPageListener.getFollowedMovies();
        Map<String, Map<String, Object>> followedMoviesStates = new HashMap<String, Map<String, Object>>();
        for (SearchResult sr : followedMovies.values()) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (sr instanceof ZonaEntitySearchResult) {
                if (!((ZonaEntitySearchResult)sr).isSerial()) {
                    QualityRate qualityRate = QualityConverterManager.getVideoQualityConverter()
                            .getQualityRate(((ZonaEntitySearchResult)sr).getQuality());
                    if (qualityRate != null
                            && (qualityRate.equals(VideoQualityConverter.UNKNOWN)
                                || qualityRate.equals(VideoQualityConverter.LOW)
                                || qualityRate.equals(VideoQualityConverter.MEDIUM))) {
                        params.put("quality", ((ZonaEntitySearchResult)sr).getVideoQuality());
                        params.put("audio_quality", ((ZonaEntitySearchResult)sr).getAudioQuality());
                    }
                }
            }
            if (!params.isEmpty()) {
                // The first character of the id is dropped. checkNotifications trims result ids
                // the same way so it can find these entries.
                followedMoviesStates.put(sr.getId().substring(1), params);
            }
        }
        return followedMoviesStates;
    }

    /**
     * Builds one entry per followed serial whose latest linked episode can be parsed. Its value is
     * an "episodes_linked" query listing the episodes to wait for.
     */
    private Map<String, Map<String, Object>> getFollowedSeriesStates() {
        Map<String, SearchResult> followedMovies = OpenMyPageListener.getFollowedMovies();
        Map<String, Map<String, Object>> followedSeriesStates = new HashMap<String, Map<String, Object>>();
        for (SearchResult sr : followedMovies.values()) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (sr instanceof ZonaEntitySearchResult) {
                if (((ZonaEntitySearchResult)sr).isSerial()) {
                    // When episodes are already known, the last one has been seen, so waiting
                    // starts after it. When they must be fetched through updateEpisodesLinked, the
                    // last one is also included.
                    boolean toNext = true;
                    String lastEpisodesLinked = ((ZonaEntitySearchResult)sr).getEpisodesLinked();
                    if (lastEpisodesLinked == null) {
                        toNext = false;
                        lastEpisodesLinked = ((ZonaEntitySearchResult)sr).updateEpisodesLinked();
                    }
                    if (lastEpisodesLinked != null) {
                        // The last space-separated token is taken as the latest episode.
                        List<String> episodes = Arrays.asList(lastEpisodesLinked.trim().split(" "));
                        PairValue last = EpisodeInfo.parseEpisodeNum(episodes.get(episodes.size() - 1));
                        if (last != null) {
                            // episodes to wait for: the next two of this season and the first ones of the next season
                            List<String> toWait = new ArrayList<String>();
                            if (!toNext) {
                                toWait.add(EpisodeInfo.makeEpisodeNum(last));
                            }
                            // last is changed in place, so each step builds on the one before.
                            // From season 2 episode 5 with toNext true, the list becomes episodes
                            // 6 and 7 of season 2, then episodes 0 and 1 of season 3.
                            last.setSecondValue(((Integer)last.getSecondValue()) + 1);
                            toWait.add(EpisodeInfo.makeEpisodeNum(last));
                            last.setSecondValue(((Integer)last.getSecondValue()) + 1);
                            toWait.add(EpisodeInfo.makeEpisodeNum(last));
                            last.setFirstValue(((Integer)last.getFirstValue()) + 1);
                            last.setSecondValue(0);
                            toWait.add(EpisodeInfo.makeEpisodeNum(last));
                            last.setSecondValue(1);
                            toWait.add(EpisodeInfo.makeEpisodeNum(last));
                            // The list is wrapped as "(a OR b ...)". checkNotifications strips the
                            // parentheses and splits on " OR " to get it back.
                            params.put("episodes_linked", "(" + StringHelper.concat(toWait, " OR ") + ")");
                        }
                    }
                }
            }
            if (!params.isEmpty()) {
                followedSeriesStates.put(sr.getId().substring(1), params);
            }
        }

        return followedSeriesStates;
    }

    private void checkMovieNotifications() {
        checkNotifications(getFollowedMoviesStates());
    }

    private void checkSeriesNotifications() {
        checkNotifications(getFollowedSeriesStates());
    }

    /**
     * Also refreshes the stored followed items from the returned changes, and checks the movie of
     * the day on every call, even when interests is empty.
     */
    private void checkNotifications(Map<String, Map<String, Object>> interests) {
        if (!interests.isEmpty()) {
            // A null result skips all change handling, but the movie-of-the-day step below still
            // runs.
            SearchResults changes = ZonaSearchProvider.getChanges(interests);
            if (changes != null) {
                for (SearchResult sr : changes) {
                    if (sr instanceof ZonaEntitySearchResult) {
                        // Null when the result matches no interest entry. The followed item is
                        // still refreshed below.
                        Map<String, Object> params = interests.get(sr.getId().substring(1));
                        if (params != null) {
                            if (((ZonaEntitySearchResult)sr).isSerial() && ((ZonaEntitySearchResult)sr).getEpisodesLinked() != null) {
                                List<String> foundEpisodes = new ArrayList<String>(Arrays.asList(((ZonaEntitySearchResult)sr).getEpisodesLinked().trim().split(" ")));
                                String[] interestedEpisodes = Utils.getString(params, "episodes_linked").replaceAll("[\\(\\)]", "").split(" OR ");
                                boolean proceed = false;
                                // Interested episodes are tried in waiting order, and the first
                                // one found in the result wins. The episodes before it are removed
                                // from the found list. Example: with found "a b c d" and c the
                                // first match, the notification gets "c d".
                                for (String e : interestedEpisodes) {
                                    if (foundEpisodes.contains(e)) {
                                        proceed = true;
                                        // Removes elements up to the match and stops on it, so the
                                        // matched episode stays in the list.
                                        for (Iterator<String> it = foundEpisodes.iterator(); it.hasNext();) {
                                            if (e.equals(it.next())) {
                                                break;
                                            }
                                            it.remove();
                                        }
                                        break;
                                    }
                                }
                                if (proceed) {
                                    SeriesNotification sn = new SeriesNotification((ZonaEntitySearchResult)sr, foundEpisodes, getTimestamp());
                                    addNotification(sn);
                                    showNotification(sn);
                                }
                            } else {
                                // newQuality comes from the fresh change result. oldQuality is
                                // rebuilt from the video and audio values saved in params by
                                // getFollowedMoviesStates.
                                Integer newQuality = ((ZonaEntitySearchResult)sr).getQuality();
                                Integer oldQuality = ZonaEntitySearchResult.calculateQuality((Integer)params.get("quality"),
                                        (Integer)params.get("audio_quality"));
                                // The rate of the new quality decides whether the user's settings
                                // allow a notice.
                                QualityRate qualityRate = QualityConverterManager.getVideoQualityConverter().getQualityRate(newQuality);
                                boolean proceed = false;
                                // && binds tighter than ||. The "follow-notification-low" setting
                                // covers LOW and MEDIUM, and "follow-notification-high" covers
                                // HIGH and THREED. An UNKNOWN or null rate never proceeds.
                                if (qualityRate != null && (COConfigurationManager.getBooleanParameter("follow-notification-low")
                                        && (qualityRate.equals(VideoQualityConverter.LOW) || qualityRate.equals(VideoQualityConverter.MEDIUM))
                                        || COConfigurationManager.getBooleanParameter("follow-notification-high")
                                        && (qualityRate.equals(VideoQualityConverter.HIGH) || qualityRate.equals(VideoQualityConverter.THREED)))) {
                                    proceed = true;
                                }
                                // A notice needs a strictly higher new quality. An equal quality,
                                // or a baseline that cannot be computed, produces nothing.
                                if (proceed && oldQuality != null && (oldQuality < newQuality)) {
                                    MovieQualityNotification mn = new MovieQualityNotification((ZonaEntitySearchResult)sr, getTimestamp());
                                    addNotification(mn);
                                    showNotification(mn);
                                }
                            }
                        }
                        // Looked up by the full, untrimmed id. Copying the fresh fields makes the
                        // next poll use the new state as its baseline.
                        SearchResult follow = OpenMyPageListener.getFollowedMovies().get(sr.getId());
                        if (follow != null && follow instanceof ZonaEntitySearchResult) {
                            ((ZonaEntitySearchResult)follow).copyFields((ZonaEntitySearchResult)sr);
                            OpenMyPageListener.saveFile(follow);
                        }
                    }
                }
            }
        }
        // Runs on every tick of both repeating timers. containsValue relies on the notification
        // classes' equals to skip a movie already stored, and the notice is shown before it is
        // stored.
        if (COConfigurationManager.getBooleanParameter("motd-notification")) {
            SearchResult movieOfTheDay = ZonaSearchProvider.getMovieOfTheDay();
            if (movieOfTheDay != null) {
                SearchListener.addSearchResult(movieOfTheDay);
                MovieOfTheDayNotification ms = new MovieOfTheDayNotification((ZonaEntitySearchResult)movieOfTheDay, getTimestamp());
                if (!notifications.containsValue(ms)) {
                    showNotification(ms);
                    addNotification(ms);
                }
            }
        }
    }

    /**
     * A null map of followed sport means nothing is scheduled. The timers made here are not
     * daemons either.
     */
    private void addSportNotifications() {
        Map<String, BroadcastSearchResult> followedSport = OpenMyPageListener.getFollowedSport();
        if (followedSport != null) {
            for (final BroadcastSearchResult bsr : followedSport.values()) {
                Date date = bsr.getDate();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.MINUTE, -30);
                // Unlike addSportNotification, a broadcast within 30 minutes of its start is
                // announced at once. Each one not yet begun is announced again at the start.
                if (c.getTime().after(new Date())) {
                    Timer timer = new Timer("WaitFor_" + bsr.getId());
                    timer.schedule(new TimerTask() {

                        public void run() {
                            createSportNotification(bsr);
                        }
                    }, c.getTime());
                    serviceTimers.add(timer);
                } else if (date.after(new Date())) {
                    // The 30-minute mark has passed but the broadcast has not begun, so the
                    // reminder is made immediately on the caller's thread.
                    createSportNotification(bsr);
                }
                if (date.after(new Date())) {
                    Timer timer = new Timer("WaitFor_" + bsr.getId());
                    timer.schedule(new TimerTask() {

                        public void run() {
                            createSportNotification(bsr);
                        }
                    }, date);
                    serviceTimers.add(timer);
                }
            }
        }
    }

    /**
     * Each call takes a fresh timestamp, so the reminder and the start notice for one broadcast
     * are stored as separate entries.
     */
    private void createSportNotification(BroadcastSearchResult bsr) {
        SportTranslationNotification sn = new SportTranslationNotification(bsr, getTimestamp());
        addNotification(sn);
        showNotification(sn);
    }

    /**
     * The file is read through FileDownload using its file: URL and parsed as a top-level JSON
     * array. Each entry becomes the notification class named by its "type" field. A bad entry,
     * including an unknown type name, which makes valueOf throw, is printed and skipped while the
     * rest still load.
     */
    private synchronized void loadFile() {
        File file = getFile();

        if (file.exists()) {
            try {
                String json = FileDownload.downloadUrl(file.toURI().toURL().toExternalForm(), UTF8);
                if (!StringHelper.isEmpty(json)) {
                    for (Object obj : (Object[])JSON.parse(json)) {
                        Notification notification = null;
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> params = (Map<String, Object>)obj;
                            NotificationType type = NotificationType.valueOf(Utils.getString(params, "type"));
                            if (type.equals(NotificationType.QUALITY)) {
                                notification = new MovieQualityNotification(params);
                            } else if (type.equals(NotificationType.MOVIE_OF_THE_DAY)) {
                                notification = new MovieOfTheDayNotification(params);
                            } else if (type.equals(NotificationType.SERIES)) {
                                notification = new SeriesNotification(params);
                            } else if (type.equals(NotificationType.TRANSLATION_START)) {
                                notification = new SportTranslationNotification(params);
                            } else {
                                throw new Exception("Unknown notification type");
                            }
                            // Entries keep their saved timestamps as keys, so of two entries with
                            // the same timestamp the later one wins.
                            notifications.put(notification.getTimestamp(), notification);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FileUtil.getUserFile places notifications.json in the user's file area, and both saveFile
     * and loadFile use this one path.
     */
    private static File getFile() {
        return FileUtil.getUserFile("notifications.json");
    }

    private synchronized long getTimestamp() {
        long timestamp = Math.max(new Date().getTime(), lastTimestamp + 1);
        // Timestamps are the map keys, so two notifications made in the same millisecond would
        // overwrite each other. The value is bumped past the last one given out and then until
        // free. Example: with 1000 and 1001 taken, 1002 is returned.
        while (getNotification(timestamp) != null) {
            timestamp++;
        }
        // Remembered so that the next call returns a larger value even if this notification is
        // later removed.
        lastTimestamp = timestamp;
        return timestamp;
    }

    /**
     * Display goes through the shared NotificationBrowser instance and does not touch the stored
     * map.
     */
    private void showNotification(Notification notification) {
        NotificationBrowser.INSTANCE.showNotification(notification);
    }

}
