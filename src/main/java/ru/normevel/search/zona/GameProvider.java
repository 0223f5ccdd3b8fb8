/*
 * Fetches the game list and single game records from the zona server, keeps the favorite game ids
 * in a space-separated file under the user's data directory, and reports ads that were shown.
 * getGameList sends the favorite ids to the server; on success it writes the response to game.json
 * on a background thread, and on any failure it reads that file instead. The favorite set is a
 * static field loaded lazily by getFavoriteGameIdList and then used by getGameById and
 * setFavorite. Reads and writes of game.json lock on the same GAME_FILE constant.
 */
package ru.normevel.search.zona;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * Класс для загрузки списка игр, подготовки и уведомления о показе интерстишиал
 * рекламы.
 */
public class GameProvider {
    /**
     * String.format fills each template's %s and %d placeholders in the methods below.
     */
    private static final IValueProvider<String> SERVER_URL = ComplexVariable.create("http://dev.", Variable.ZONA_RU);
    private static final IValueProvider<String> GAME_LIST_URL = ComplexVariable.create(SERVER_URL, "/zona/game/list?favorite=%s");
    private static final IValueProvider<String> GAME_BY_ID_URL = ComplexVariable.create(SERVER_URL, "/zona/game?gameId=%d&userId=%s");
    private static final IValueProvider<String> OPEN_GAME_PAGE_ID_URL = ComplexVariable.create(SERVER_URL,
            "/zona/game/page?gameId=%d&userId=%s");
    private static final IValueProvider<String> AD_SHOWED_URL = ComplexVariable.create(SERVER_URL, "/zona/ad/showed?userId=%s&adId=%s");

    public static final String TRANSLATION_URL = SERVER_URL + "/zona/game/getTranslation";

    private static final int GET_TRANSLATION_MAX_TRIES = 5;

    private static final String UTF8 = "UTF8";

    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    private final static String GAME_FILE = "game.json";
    private final static String FAVORITE_GAME_FILE = "fgame";

    /**
     * Together these limit cache writes: after a successful write, later writes are skipped until
     * FILE_CACHE_UPDATE_PERIOD has passed. They are volatile because the background writer thread
     * sets them.
     */
    private static volatile boolean fileCacheUpdated = false;
    private static volatile long fileCacheUpdateTime = 0;

    /**
     * 15 minutes in milliseconds: 1000 * 60 * 15 = 900000.
     */
    private static final long FILE_CACHE_UPDATE_PERIOD = 1000 * 60 * 15;

    /**
     * Filled from the favorites file by getFavoriteGameIdList and null until then.
     */
    private static Set<Long> FAVORITE_GAME_ID_LIST = null;

    /**
     * Any failure, including a network error, is printed and the request is answered from the
     * local game.json copy. The IOException reaches the caller only when that fallback also fails
     * or the data dir is null.
     */
    public static String getGameList(String userId, String userDataDir) throws IOException {
        try {
            // Example: favorites {7, 12} become "7 12", in the order the HashSet iterates, and are
            // sent URL-encoded as "7+12" in the favorite parameter.
            String gameList = FileDownload.downloadUrl(String.format(GAME_LIST_URL.getValue(), URLEncoder.encode(getFavoriteGameIdList(userDataDir),
                    "UTF-8")),
                    UTF8_CHARSET, false);
            updateFileCache(userDataDir, gameList);
            return gameList;
        } catch (Exception e) {
            e.printStackTrace();
            return GameProvider.loadFromFile(userDataDir);
        }
    }

    private static String loadFromFile(String userDataDir) throws MalformedURLException, IOException {
        if (userDataDir == null) {
            throw new IOException("Data dir is null");
        }
        String gameList = null;
        // Locking on the shared GAME_FILE constant keeps this read from overlapping the writer
        // thread in updateFileCache.
        synchronized (GAME_FILE) {
            // The local file is read through its file: URL with the same download helper used for
            // network requests.
            gameList = FileDownload.downloadUrl(new File(userDataDir, GAME_FILE).toURI().toURL().toExternalForm(), Utils.UTF_8_CHARSET);
        }
        return gameList;
    }

    private static void updateFileCache(final String userDataDir, final String data) throws MalformedURLException, IOException {
        if (userDataDir == null) {
            return;
        }
        // Once the period has passed, the flag is cleared so the next call rewrites the file. For
        // example, a write at time T suppresses further writes until T + 900000 ms.
        if (System.currentTimeMillis() - fileCacheUpdateTime > FILE_CACHE_UPDATE_PERIOD) {
            fileCacheUpdated = false;
        }
        if (fileCacheUpdated) {
            return;
        }
        // The write runs on its own thread, named game.json, so the caller gets the list without
        // waiting on disk. The flag and time are set only after a successful write, so a failed
        // write is retried on the next call. Threads started before the flag is set run one after
        // another because they take the same lock.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (GAME_FILE) {
                    File gameFile = new File(userDataDir, GAME_FILE);
                    Writer fileSystemGameWriter = null;
                    try {
                        fileSystemGameWriter = new BufferedWriter(new FileWriter(gameFile, UTF8_CHARSET));
                        fileSystemGameWriter.write(data);
                        fileCacheUpdated = true;
                        fileCacheUpdateTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fileSystemGameWriter != null) {
                            try {
                                fileSystemGameWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, GAME_FILE).start();

    }

    public static String getGameById(Long id, String userId) throws IOException {
        // A missing user id is sent as an empty parameter.
        String userIdParam = StringHelper.isEmpty(userId) ? "" : URLEncoder.encode(userId, "UTF-8");
        String gameInfo = FileDownload.downloadUrl(String.format(GAME_BY_ID_URL.getValue(), id, userIdParam), UTF8_CHARSET, false);
        gameInfo = gameInfo.trim();
        // Only favorite games are re-serialized: the response is parsed as a map, marked with
        // favorite=true and written back. Any other game returns the trimmed response unchanged.
        if (FAVORITE_GAME_ID_LIST != null && FAVORITE_GAME_ID_LIST.contains(id)) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> jsonGameInfo = (Map<Object, Object>) JSON.parse(gameInfo);
            jsonGameInfo.put("favorite", true);
            gameInfo = JSON.toString(jsonGameInfo);
        }
        return gameInfo;
    }

    public static String getGamePageUrl(Long id, String userId) {
        return String.format(OPEN_GAME_PAGE_ID_URL.getValue(), id, userId);
    }

    /**
     * The favorite set must already be loaded by getFavoriteGameIdList, which getGameList calls.
     * Every change rewrites the whole favorites file, and adding an id that is already present
     * leaves the set unchanged.
     */
    public static void setFavorite(Long id, Boolean isFavorite, String userDataDir) throws IOException {
        if (isFavorite) {
            FAVORITE_GAME_ID_LIST.add(id);
        } else {
            FAVORITE_GAME_ID_LIST.remove(id);
        }
        saveFavoriteGameIdList(FAVORITE_GAME_ID_LIST, userDataDir);
    }

    /**
     * Writes the ids joined by single spaces, the same format getFavoriteGameIdList parses. Write
     * errors are only printed and are not passed to the caller.
     */
    private static void saveFavoriteGameIdList(Collection<Long> favoriteGameIdList, String userDataDir) {
        File favoriteGameIdFile = new File(userDataDir, FAVORITE_GAME_FILE);
        FileWriter favoriteGameIdWriter = null;
        try {
            favoriteGameIdWriter = new FileWriter(favoriteGameIdFile);
            favoriteGameIdWriter.write(Utils.collectionToString(favoriteGameIdList, " "));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (favoriteGameIdWriter != null) {
                try {
                    favoriteGameIdWriter.flush();
                    favoriteGameIdWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getFavoriteGameIdList(String userDataDir) {
        // Without a data dir, an empty string is returned and the field stays null, so a later
        // call that has a directory still loads the file.
        if (FAVORITE_GAME_ID_LIST == null) {

            if (StringHelper.isEmpty(userDataDir)) {
                return "";
            }
            File favoriteGameIdFile = new File(userDataDir, FAVORITE_GAME_FILE);
            String favoriteGameIds = "";
            // A missing or unreadable file is ignored and leaves the id string empty.
            try {
                favoriteGameIds = FileDownload.downloadUrl(favoriteGameIdFile.toURI().toURL().toExternalForm(), Utils.UTF_8_CHARSET);
            } catch (Exception e) {
                // nop
            }
            FAVORITE_GAME_ID_LIST = new HashSet<Long>(Utils.stringToLongList(favoriteGameIds, " "));
        }
        return Utils.collectionToString(FAVORITE_GAME_ID_LIST, " ");
    }

    /**
     * The server response is only printed. Network errors are printed and not rethrown, so callers
     * see no failure.
     */
    public static void adShowed(String userId, String adId) {
        try {
            String response = FileDownload.downloadUrl(
                    String.format(AD_SHOWED_URL.getValue(), URLEncoder.encode(userId, UTF8), URLEncoder.encode(adId, UTF8)),
                    UTF8_CHARSET, false);
            System.out.println(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
