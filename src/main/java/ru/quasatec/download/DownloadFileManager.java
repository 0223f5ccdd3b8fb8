/*
 * Manages one download of a search result. It picks a final "done" file, or else creates a
 * temporary file and opens an HTTP connection to the result's player URL. Callers get either that
 * connection itself or a connection to a local media-server URL, backed by a stream-direct file
 * registered with the UPnP plugin so it can be played while it downloads. The constructor does all
 * the setup, and moveToDone later renames or copies the finished temporary file into the done
 * folder. A static list shared by every instance tracks content registered with the media server
 * so it can be replaced or removed by id.
 */
package ru.quasatec.download;

import com.galderia.azureus.core.content.AzureusContentFile;
import com.galderia.azureus.core.download.DiskManagerFileInfoStreamDirect;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.PlaylistListener;
import com.galderia.azureus.ui.swt.browser.listener.SettingsListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.ipc.IPCException;

import ru.normevel.core.html.Html2Text;
import ru.normevel.core.html.HtmlUtils;
import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.TransliterateHelper;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.vkontakte.Album;
import ru.normevel.vkontakte.VkontakteAudioResult;
import ru.normevel.vkontakte.VkontakteRunnable;
import ru.normevel.vkontakte.VkontakteSearchException;
import ru.normevel.vkontakte.ZaycevAudioResult;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class DownloadFileManager {
    public static final String TMP_EXT = "tmp";
    public static final String MP3_EXT = "mp3";

    /**
     * Used with find(), so a host matches when the pattern occurs anywhere in it, as in
     * "dl12.mp3poisk.net".
     */
    private static final Pattern DL_MP3_POISK_PATTERN = Pattern.compile("dl[0-9]*.mp3poisk.net");
    /**
     * Content objects registered with the UPnP plugin, shared across all instances and guarded by
     * synchronizing on the list itself; openConnection removes any entry with the same id before
     * adding, so each id has at most one entry.
     */
    private final static List<AzureusContentFile> addedContent = new ArrayList<>();
    /**
     * Listener passed to StreamManager.stream whose callbacks all do nothing, so no progress is
     * observed through it.
     */
    private final static StreamManagerDownloadListener STREAM_MANAGER_DOWNLOAD_LISTENER = new StreamManagerDownloadListener() {
        @Override
        public void updateActivity(String activity) {}

        @Override
        public void updateStats(int completedSecs, int totalSecs, long speedBps, int etaSecs) {}

        @Override
        public void ready() {}

        @Override
        public void failed(Throwable e) {}
    };

    /**
     * Matches the -1 that HttpURLConnection.getContentLength returns when the length is unknown.
     */
    public static final long UNKNOWN_SIZE = -1;
    /**
     * Expected total bytes: taken from Content-Length, from an existing done file's length, or
     * reset by moveToDone to the final file's length (0 if it is missing).
     */
    private long fileFullLength = -1;
    private File file;
    /**
     * Set only when the constructor creates a temporary file; deleteTempFile uses it even after
     * file has been switched to the done file.
     */
    private String tempPath;
    private String fileName;


    /**
     * Last failure from openConnection or from the stream factory's getStream; exposed through
     * getLastException.
     */
    private Exception exception = null;
    /**
     * Either the direct HTTP connection or a connection to the local media-server URL; null when
     * opening failed or was abandoned.
     */
    private HttpURLConnection conn = null;
    private boolean isUnknownSize = false;
    /**
     * Set from outside; isDownloadingDone consults it only when the size is unknown.
     */
    private boolean isDownloadingNow = false;
    private URL mediaURL;
    private String id;
    private String name;
    /**
     * Non-null only when openConnection chose the stream-direct path; when set, done state,
     * progress, rate, pause and cancel all go through it.
     */
    private DiskManagerFileInfoStreamDirect info;
    private boolean music;
    private SearchResult searchResult;
    private String address;

    public DownloadFileManager(SearchResult searchResult) throws IOException, ZonaSearchException {
        this.searchResult = searchResult;
        this.id = searchResult.getId();
        this.name = Html2Text.fixLine(searchResult.getName());

        File file = searchResult.getDoneFile();
        String ext;

        // Audio-service results get a unique mp3 name and a done path in the music folder, or an
        // album subfolder, chosen before any download. Other results keep whatever done file the
        // result already holds, which may be null.
        if (searchResult instanceof VkontakteAudioResult) {
            music = true;
            this.fileName = createAudioFileName(searchResult, OpenMyPageListener.getResolvedFilenames());
            ext = MP3_EXT;

            File downloadDir = getDoneDir(music);
            Album album = ((VkontakteAudioResult) searchResult).getAlbum();
            if (album != null && !StringHelper.isEmpty(album.getAlbumName())) {
                downloadDir = getAlbumDir(downloadDir, album.getAlbumName());
            }
            file = new File(downloadDir, this.fileName);

            // Recording the path now makes createAudioFileName treat this result as resolved later
            // and skip the "(n)" suffix search.
            searchResult.setDoneFile(file);
        } else {
            // Only the other audio result type gets an access token here; the link's extension
            // decides the music flag and the file name.
            String link = searchResult.getPlayerUrl(getParams(searchResult instanceof ZaycevAudioResult));
            music = PlayUtils.isAudioFile(link);

            this.fileName = getFileName(link);
            ext = getFileExtension(searchResult);
        }
        System.err.println("DFMstart " + searchResult.getFullName()+" " + searchResult.getId() + " " + file);
        // A done file with at least one byte counts as finished, so no connection is opened and
        // conn and info stay null.
        if (isDone(file)) {
            this.file = file;
            fileFullLength = file.length();
        } else {
            File tmpDir = new File(PlayListener.getDownloadDir(true), TMP_EXT);
            if (!tmpDir.exists()) {
                tmpDir.mkdir();
            }
            tmpDir.deleteOnExit();

            // Builds the temporary name from the base name, e.g. "Song.mp3" with ext "mp3" becomes
            // "Song.tmp.mp3" in the "tmp" folder; moveToDone recognises temporary files by this
            // ".tmp.<ext>" ending.
            int dot = this.fileName.lastIndexOf('.');
            String fName = this.fileName;
            if (dot > 0) {
                fName = this.fileName.substring(0, dot);
            }
            this.file = new File(tmpDir, fName + "." + TMP_EXT + "." + ext);
            this.file.deleteOnExit();
            tempPath = this.file.getAbsolutePath();
            // Unlike the player-URL lookups above, the connection is always opened with the access
            // token.
            openConnection(searchResult, getParams(true), this.file, true);
        }
        // Failures while resolving the address are ignored and leave address null.
        try {
            address = searchResult.getPlayerUrl(getParams(searchResult instanceof ZaycevAudioResult));
        } catch (IOException ignore) {
        } catch (ZonaSearchException ignore) {
        }
    }

    /**
     * Returns null when no token is wanted, so getPlayerUrl then receives null.
     */
    private Map<String, String> getParams(boolean appendAccessToken) throws IOException {
        Map<String, String> params = null;
        if (appendAccessToken) {
            params = new HashMap<>(1);
            params.put("access_token", VkontakteLoginProvider.getAccessToken());
        }
        return params;
    }

    /**
     * File.length() returns 0 for a missing file, so missing and empty files both count as not
     * done.
     */
    public static boolean isDone(File file) {
        return file != null && file.length() > 0;
    }

    public static void main(String[] args) throws UnsupportedEncodingException {
        System.out.println(new String(Base64.encode("http://f.mp3poisk.net/mp3/000/253/612/253612.mp3?Basto!_&amp;_Yves_V_-_Cloudbreaker_-_(mp3poisk.net).mp3".getBytes("utf8"))));
    }

    // mp3poisk download hosts carry the real file URL base64-encoded in the path
    private static String fixUrl(String result) {
        try {
            URL url = new URL(result);
            if (DL_MP3_POISK_PATTERN.matcher(url.getHost()).find()) {
                // Takes the path without its leading slash, up to the first dot: "/abc.mp3" gives
                // "abc". The decoded text is split on '?' and the part after the first '?' is
                // HTML-unescaped to become the new URL. On any exception, such as no '?' in the
                // decoded text, the stack trace is printed and the input is returned unchanged,
                // because result is only reassigned after the whole expression succeeds.
                String encoded64 = url.getPath().substring(1).split("\\.")[0];
                result = HtmlUtils.htmlUnescape(new String(Base64.decode(encoded64), "utf8").split("\\?")[1]);
                if (!result.endsWith(".mp3")) {
                    result += ".mp3";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Static and synchronized, so calls are serialized across all instances. The base name is the
     * full name with OS-specific characters converted, cut to 100 characters, plus ".mp3". If
     * "Song.mp3" exists in the music done folder or is in resolvedNames, it tries "Song(1).mp3",
     * then "Song(2).mp3", and so on, each built from the base name. The check looks only at the
     * music folder itself, not album subfolders, and the chosen name is not added to resolvedNames
     * here.
     */
    public static synchronized String createAudioFileName(SearchResult searchResult, Set<String> resolvedNames) {
        String fileName = StringHelper.getLimitedLengthSubstring(FileUtil.convertOSSpecificChars(searchResult.getFullName(), false), 100) + "." + MP3_EXT;
        boolean isDone = searchResult.getDoneFile() != null;
        if (!isDone) {
            String resolvedFileName = fileName;
            int i = 1;
            while (getDoneFile(resolvedFileName, true).exists() || resolvedNames.contains(resolvedFileName)) {
                resolvedFileName = fileName.substring(0, fileName.lastIndexOf('.')) + "(" + i + ")" + "." + MP3_EXT;
                i++;
            }

            return resolvedFileName;
        } else {
            return fileName;
        }
    }

    public static String getFileName(String playerUrl) {
        return FileHelper.getFileName(fixUrl(playerUrl));
    }

    /**
     * Resolves the player URL without an access token, then takes the extension of the
     * mp3poisk-corrected URL.
     */
    public static String getFileExtension(SearchResult searchResult) throws IOException, ZonaSearchException {
        return FileHelper.getExtension(fixUrl(searchResult.getPlayerUrl(null)));
    }

    public static File getDoneFile(String fileName, boolean isMusic) {
        File downloadDir = getDoneDir(isMusic);
        return new File(downloadDir, fileName);
    }

    /**
     * Music goes to the download folder selected with "music"; everything else goes to the default
     * download folder.
     */
    private static File getDoneDir(boolean isMusic) {
        return isMusic ? PlayListener.getDownloadDir("music", true) : PlayListener.getDownloadDir(true);
    }

    /**
     * The album name is transliterated into a subfolder name. The subfolder's canonical path must
     * start with the base path plus a separator, so a sibling such as "music2" does not pass for
     * "music", and a name resolving outside, such as "../x", is rejected. In either rejected case,
     * or on IOException, the download folder itself is returned.
     */
    private static File getAlbumDir(File downloadDir, String albumName) {
        File dir = new File(downloadDir, TransliterateHelper.transliterate(albumName));
        try {
            String base = downloadDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (dir.getCanonicalPath().startsWith(base)) {
                return dir;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloadDir;
    }

    /**
     * getContentLength and getHeaderField make the request before the response code is read; every
     * exception in this method ends in the catch at the bottom.
     */
    private void openConnection(final SearchResult searchResult, final Map<String, String> params, File file, boolean first) {
        try {
            URL url = new URL(searchResult.getPlayerUrl(params));
            final HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            fileFullLength = urlConn.getContentLength();
            String contentType = urlConn.getHeaderField("Content-Type");
            if (!StringHelper.isEmpty(contentType)) {
                String[] ct = contentType.split("/");
                // Only the type before the slash is checked, e.g. "audio/mpeg" gives "audio"; both
                // audio and video mark the result as "movie".
                if ("audio".equals(ct[0]) || "video".equals(ct[0])) {
                    searchResult.setSearchType("movie");
                }
            }

            if (fileFullLength == UNKNOWN_SIZE) {
                isUnknownSize = true;
            }

            // A 404 is handled below by refreshing the player URL. Any other code of 400 or more
            // is thrown and caught at the bottom, which stores the exception and clears conn.
            int code = urlConn.getResponseCode();
            if (code != HttpURLConnection.HTTP_NOT_FOUND) {
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
                }
                // Files that are not playable, and audio files, hand the raw connection to
                // callers; only playable non-audio files take the stream-direct path.
                if (!PlayUtils.isPlayable(file) || PlayUtils.isAudioFile(file.toURI().toString())) {
                    conn = urlConn;
                } else {
                    info = new DiskManagerFileInfoStreamDirect(new DiskManagerFileInfoStreamDirect.StreamFactory() {
                        // Shared by every StreamDetails this factory creates; once a range request
                        // returns a non-2xx status it stays false.
                        private boolean supportOffset = true;
                        @Override
                        public StreamDetails getStream(Object key) throws IOException {
                            return new StreamDetails() {
                                @Override
                                public InputStream getStream() {
                                    try {
                                        // The first stream reuses the connection already opened
                                        // above, so it always starts at byte 0; on failure the
                                        // exception is stored and null is returned.
                                        return urlConn.getInputStream();
                                    } catch (IOException e) {
                                        exception = e;
                                        e.printStackTrace();
                                        return null;
                                    }
                                }

                                @Override
                                public boolean hasFailed() {
                                    return false;
                                }

                                @Override
                                public boolean isSupportRange() {
                                    return supportOffset;
                                }

                                @Override
                                public InputStream getStream(long startOffset) throws IOException {
                                    final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                    // Asks for an open-ended range, e.g. offset 1048576 gives
                                    // "bytes=1048576-". Any status outside 2xx (such as 416, class
                                    // 4) clears supportOffset and throws.
                                    urlConnection.addRequestProperty("Range", String.format("bytes=%s-", startOffset));
                                    urlConnection.connect();
                                    int statusClass = urlConnection.getResponseCode() / 100;
                                    if (statusClass != 2) {
                                        supportOffset = false;
                                        urlConnection.disconnect();
                                        throw new IOException("Range download isn't sipported");
                                    }
                                    return urlConnection.getInputStream();
                                }
                            };
                        }

                        @Override
                        public void destroyed(Object key) {
                        }
                    },
                            file, fileFullLength,
                            id,
                            new DiskManagerFileInfoStreamDirect.DiskManagerFileInfoStreamListener() {
                                // When the stream-direct file completes, the temporary file is
                                // moved to the done folder; an IOException is only printed.
                                @Override
                                public void downloadComplete(File file) {
                                    try {
                                        moveToDone();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    // The "id" property lets later calls find and remove this entry from the
                    // shared list and the plugin.
                    final AzureusContentFile content = new AzureusContentFile() {
                        @Override
                        public Object getProperty(String name) {
                            if ("id".equals(name)) {
                                return id;
                            }
                            return null;
                        }

                        @Override
                        public DiskManagerFileInfo getFile() {
                            return info;
                        }
                    };

                    // Without the UPnP plugin the method returns early, leaving conn and mediaURL
                    // null and recording no exception.
                    PluginInterface upnpPI = PlayUtils.getUPnPPluginInterface();
                    if (upnpPI == null) {
                        return;
                    }

                    // Holding the list lock while removing old entries with the same id and adding
                    // the new one keeps managers for the same id from interleaving these IPC
                    // calls.
                    synchronized (addedContent) {
                        for (Iterator<AzureusContentFile> it = addedContent.iterator(); it.hasNext(); ) {
                            AzureusContentFile file2 = it.next();
                            Object oid = file2.getProperty("id");
                            if (oid != null && oid.toString().equals(id)) {
                                upnpPI.getIPC().invoke("removeContent", new Object[]{file2});
                                it.remove();
                            }
                        }

                        upnpPI.getIPC().invoke("addContent", new Object[]{content});
                        addedContent.add(content);
                    }

                    // From here callers read through the local media-server URL instead of the
                    // remote one.
                    mediaURL = PlayUtils.getMediaServerContentURL(info);
                    conn = (HttpURLConnection) mediaURL.openConnection();
                }
            } else {
                // On a 404, audio-service results need authorization or the method returns with
                // conn unset. A false from getNewPlayerUrl gives up; true retries with the
                // refreshed URL.
                if (searchResult instanceof VkontakteAudioResult) {
                    if (!VkontakteLoginProvider.isAuthorized()) {
                        return;
                    }
                    try {
                        if (!searchResult.getNewPlayerUrl(params)) {
                            return;
                        }
                        openConnection(searchResult, params, file, first);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // For a VkontakteSearchException that is not a rate-limit error, the
                        // session is logged out and an interactive login starts; rate-limit errors
                        // and other exceptions just return.
                        if (e instanceof VkontakteSearchException && !e.getMessage().contains("Too many requests per second")) {
                            VkontakteLoginProvider.logout();

                            try {
                                final Map<String, String> fParams = params;
                                final boolean fbFirst = first;
                                final File fsFile = file;
                                // A one-element array lets the anonymous callback set the flag;
                                // together with waitObject it forms the handshake with the wait
                                // below.
                                final boolean[] fbFinished = new boolean[]{false};
                                final Object waitObject = new Object();
                                SettingsListener.vkLogin(PageListener.getCurrentPage(), PageListener.getPageKey(), new VkontakteRunnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            try {
                                                if (!searchResult.getNewPlayerUrl(fParams)) {
                                                    return;
                                                }
                                                openConnection(searchResult, fParams, fsFile, fbFirst);
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        } finally {
                                            // In finally, so the waiting thread is released
                                            // however the retry ends, including the early return
                                            // when no new URL is found.
                                            synchronized (waitObject) {
                                                fbFinished[0] = true;
                                                waitObject.notify();
                                            }
                                        }
                                    }
                                });

                                // block until the re-login callback has retried the connection
                                synchronized (waitObject) {
                                    // Checking the flag under the lock keeps a callback that
                                    // finished before this point from leaving the thread waiting
                                    // forever.
                                    if (!fbFinished[0]) {
                                        waitObject.wait();
                                    }
                                }
                                return;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }

                // For other results, when no new URL is available, a FileNotFoundException
                // carrying the old URL is thrown and caught below.
                if (!searchResult.getNewPlayerUrl(params)) {
                    throw new FileNotFoundException(url.toExternalForm());
                }
                openConnection(searchResult, params, file, first);
            }
        } catch (Exception e) {
            // All failures land here, including an interrupted wait; clearing conn makes
            // getConnection return null.
            exception = e;
            conn = null;
        }
    }


    public URL getMediaURL() {
        return mediaURL;
    }

    /**
     * If the done file exists, it plays locally and reports 100% progress. Otherwise info and
     * mediaURL from openConnection go to the stream manager.
     */
    public void stream() {
        File doneFile = searchResult.getDoneFile();
        if (doneFile != null && doneFile.exists()) {
            BrowserFunctionInvoker.setPlayerDownloadProgress(id, 100d);
            MainWindow.playVideo(doneFile.getAbsolutePath(), id, name, false);
        } else {
            StreamManager.getSingleton().stream(info, mediaURL, id, false, name, STREAM_MANAGER_DOWNLOAD_LISTENER);
        }
    }

    public String getAddress() {
        return address;
    }

    public void moveToDoneIfDownloaded() {
        if (isDownloadingDone()) {
            try {
                moveToDone();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Play-only results are never moved. Only files ending ".tmp.<ext>" are moved; any other file
     * is already final and just has its length refreshed.
     */
    public void moveToDone() throws IOException {
        if (searchResult.isPlayOnly()) {
            return;
        }
        String ext = FileHelper.getExtension(file.getName());
        if (file.getAbsolutePath().endsWith(TMP_EXT + "." + ext)) {
            boolean playable = PlayUtils.isPlayable(file);
            boolean music = PlayUtils.isAudioFile(file.toURI().toString());
            File doneFile = searchResult.getDoneFile();
            // With no done path yet, one is built as in the constructor. The album comes from the
            // playlist's entry for this id, the music flag from the temporary file's URI, and the
            // name from fileName.
            if (doneFile == null) {
                SearchResult sr = PlaylistListener.getSearchResult(searchResult.getId());
                Album album = null;
                if (sr instanceof VkontakteAudioResult) {
                    album = ((VkontakteAudioResult) sr).getAlbum();
                }
                File downloadDir = getDoneDir(music);
                if (album != null && !StringHelper.isEmpty(album.getAlbumName())) {
                    downloadDir = getAlbumDir(downloadDir, album.getAlbumName());
                }
                doneFile = new File(downloadDir, fileName);
                searchResult.setDoneFile(doneFile);
            }
            // The search result, now holding its done file, is saved before the file itself is
            // moved.
            OpenMyPageListener.saveFile(searchResult);

            // Playable files are always copied; for others a rename is tried first and copying is
            // the fallback. mkdirs runs only on the copy path, so a rename into a missing folder
            // fails and falls through to the copy.
            if (playable || !file.renameTo(doneFile)) {
                doneFile.getParentFile().mkdirs();
                FileUtil.copyFile(file, doneFile);
                String playingId = DownloadManager.instance().getCurrentDownloadPlaying();
                // A playable temporary file whose id is currently playing is kept until JVM exit;
                // otherwise it is deleted now, or at exit if deletion fails.
                if (playable && id.equals(playingId)) {
                    file.deleteOnExit();
                } else if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            file = doneFile;
        }
        // A missing file sets the length to 0, which isDownloadingDone then compares against.
        if (file != null && file.isFile() && file.exists()) {
            fileFullLength = file.length();
        } else {
            fileFullLength = 0;
        }
    }

    public File getFile() {
        return file;
    }

    public long getFileFullLength() {
        return fileFullLength;
    }

    /**
     * Cancels any stream-direct download, deletes the current file (temporary or done) and the
     * temporary path, then clears and saves the result's done file.
     */
    public void deleteFile() {
        if (info != null && !info.isCancelled()) {
            info.cancel();
        }
        if (file != null && !file.delete()) {
            file.deleteOnExit();
        }
        deleteTempFile();
        searchResult.setDoneFile(null);
        OpenMyPageListener.saveFile(searchResult);
    }

    /**
     * Deletes a named done file and the temporary file named as the constructor would name it,
     * e.g. "a.mp3" and "tmp/a.tmp.mp3". Uses this instance's music flag and ignores both delete
     * results.
     */
    public void deleteFile(String doneFileName) {
        File doneFile = getDoneFile(doneFileName, music);
        doneFile.delete();
        int dot = doneFileName.lastIndexOf('.');
        new File(new File(PlayListener.getDownloadDir(true), TMP_EXT), (dot > 0 ? doneFileName.substring(0, dot) : doneFileName) + "." + TMP_EXT + "." + FileHelper.getExtension(doneFileName)).delete();
    }

    public URLConnection getConnection() {
        return conn;
    }

    public Exception getLastException() {
        return exception;
    }

    private boolean isUnknownSize() {
        return isUnknownSize;
    }

    /**
     * Three modes: the stream-direct byte count equals the expected length; with unknown size,
     * done whenever not marked as downloading; otherwise the file's length equals the expected
     * length. For example, Content-Length 5000 and a 5000-byte file gives true, and a done file
     * found by the constructor always matches.
     */
    public boolean isDownloadingDone() {
        if (info != null) {
            return info.getDownloaded() == fileFullLength;
        }
        if (isUnknownSize()) {
            return !isDownloadingNow;
        }
        return file != null && file.exists() && file.length() == fileFullLength;
    }

    public void setDownloadingNow(boolean downloadingNow) {
        this.isDownloadingNow = downloadingNow;
    }

    /**
     * Before completion, only the stream-direct path reports partial progress; downloads over a
     * raw connection report 0.
     */
    public long getDownloaded() {
        if (isDownloadingDone()) {
            return fileFullLength;
        }
        if (info != null) {
            return info.getDownloaded();
        }
        return 0;
    }

    public long getDownloadRate() {
        if (isDownloadingDone()) {
            return 0;
        }
        if (info != null) {
            return info.getDownloadRate();
        }
        return 0;
    }

    public void setPaused(boolean shouldSetPaused) {
        if (info != null) {
            info.setPaused(shouldSetPaused);
        }
    }

    public void deleteTempFile() {
        if (tempPath != null) {
            File file = new File(tempPath);
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Deletes everything in the "tmp" folder on a background thread and returns at once.
     */
    public static void clearTmpFolder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(PlayListener.getDownloadDir(true), DownloadFileManager.TMP_EXT);
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            FileHelper.delete(f);
                        }
                    }
                }
            }
        }, "ClearDownloadFolders").start();
    }

    /**
     * Removes every entry with this id from the media server and the shared list, holding the list
     * lock as openConnection does.
     */
    public void notifyRemove() throws IPCException {
        PluginInterface upnpPI = PlayUtils.getUPnPPluginInterface();
        if (upnpPI != null) {
            synchronized (addedContent) {
                for (Iterator<AzureusContentFile> iterator = addedContent.iterator(); iterator.hasNext(); ) {
                    AzureusContentFile file = iterator.next();
                    Object oid = file.getProperty("id");
                    if (oid != null && oid.toString().equals(id)) {
                        upnpPI.getIPC().invoke("removeContent", new Object[]{file});
                        iterator.remove();
                    }
                }
            }
        }
    }
}
