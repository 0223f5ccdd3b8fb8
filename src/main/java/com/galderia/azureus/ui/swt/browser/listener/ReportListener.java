/*
 * Connects the report form in the embedded browser to bug-report generation, and also runs a
 * periodic keep-alive ping. The static startKeepAlive waits for the core to be running, then
 * schedules a timer task every five minutes. Each run sends client details to the online endpoint,
 * saves an install date and an online count from the reply, and pushes the formatted count to the
 * page. handleMessage follows the form's lifecycle: openForm hides the video player and moves each
 * snapshoter to a new directory, and cancel or submit restores the player and either moves the
 * snapshoters back or builds a report. A report is written into a fresh directory, zipped and
 * uploaded with the snapshot files on a background thread, and a shared upload counter drives the
 * page's progress calls.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreRunningListener;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import org.apache.commons.httpclient.methods.GetMethod;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.http.HttpHelper;
import ru.normevel.http.InternetUploadException;
import ru.normevel.http.PostResult;
import ru.normevel.zip.IZipCreator;
import ru.normevel.zip.ZipHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.pinstall.PinstallManager;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.reporter.ReportSender;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.BaseSnapshotMaker;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

public class ReportListener extends AbstractBrowserMessageListener {
  /**
   * Five minutes in milliseconds (5 * 60 * 1000 = 300000), used as the keep-alive timer period.
   */
  private static final int REPORT_PERIOD = 5 * 60 * 1000;
  private static final IValueProvider<String> REPORT_HOST = Variable.ZONA_URL;
  private final static String UTF8 = "UTF8";
  private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.ReportListener");
  private static final String DEFAULT_LISTENER_ID = "report";
  private static final String OPERATION_OPEN_FORM = "openForm";
  private static final String OPERATION_SUBMIT = "submit";
  private static final String OPERATION_CANCEL = "cancel";

  /**
   * Greedy ".*" makes find() take the last "installDate=" in the reply, and "\d*" may match
   * nothing, so a bare "installDate=" yields an empty group that fails Long parsing.
   */
  private static final Pattern INSTALL_DATE_PATTERN = Pattern.compile
      (".*installDate=(\\d*)");
  private static final Pattern JSON_PATTERN = Pattern
      .compile(".*\\s+(\\{.*\\})");
  private ZonaBrowser browser;
  private static String userId = null;
  /**
   * One slot per entry in BaseSnapshotMaker.SNAPSHOTERS, filled by openForm with each snapshoter's
   * directory before it is switched, so a later report can read the snapshots taken before the
   * form opened.
   */
  private File snapshotDirs[] = new File[BaseSnapshotMaker.SNAPSHOTERS.length];
  /**
   * Stays true until a report upload thread has been started, so an automatic report on cancel
   * after an incorrect stop happens only before any report was generated.
   */
  private boolean firstReport = true;
  private Object lock = new Object();
  /**
   * Starts at 0, so the first openForm always passes the check in handleMessage; after that it
   * holds the time the form was last opened.
   */
  private long allowedTime;
  /**
   * Shared by all instances; changed only under the class lock, and read without it by
   * isUploading.
   */
  private static volatile int uploadCount = 0;
  private static Timer keepAliveTimer;
  /**
   * Fixed when the class loads, so the keep-alive "time" parameter is the monotonic milliseconds
   * elapsed since then.
   */
  private static final long startTime = SystemTime.getMonotonousTime();
  /**
   * A new random UUID per class load, sent with every keep-alive so requests from one run share a
   * session value.
   */
  private static final String SESSION = UUID.randomUUID().toString();
  private boolean videoPlayerWasVisible;
  private static NumberFormat formatter;
  private static int onlineCounter = 0;
  private static boolean firstOnlineRequest = true;
  /**
   * Incremented once per keep-alive run in the finally block, whether or not the run failed.
   */
  private static long counter = 0;

  static {
    // Read once when the class loads; getUserId polls this field in case it is still null.
    userId = PlatformManagerFactory.getPlatformManager().getGUID();
  }

  /**
   * A second call does not schedule another task; it only passes null to setOnlineCounter. The
   * null check, lock and recheck mean that at most one timer is created even when threads race on
   * the first call.
   */
  public static void startKeepAlive() {
    if (keepAliveTimer != null) {
      BrowserFunctionInvoker.setOnlineCounter(null);
    } else {
      synchronized (ReportListener.class) {
        if (keepAliveTimer == null) {
          keepAliveTimer = new Timer("keepAliveTimer", true);
          AzureusCoreRunningListener runningListener = new AzureusCoreRunningListener() {
            public void azureusCoreRunning(AzureusCore core) {
              // Initial delay 0, so the first ping goes out as soon as the core reports it is
              // running, and then every REPORT_PERIOD.
              keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                  try {
                    StringBuilder urlBuilder = new
                        StringBuilder(REPORT_HOST + "/" +
                        "online.html?");
                    // A fresh random "rnd" value makes every ping URL different from the previous
                    // one.
                    urlBuilder.append("rnd=").append(Math.random());
                    urlBuilder.append("&guid=")
                        .append(URLEncoder.encode(userId, UTF8));
                    urlBuilder.append("&session=")
                        .append(URLEncoder.encode(SESSION, UTF8));
                    PlatformManager manager = PlatformManagerFactory
                        .getPlatformManager();
                    final String pid = manager.getPartnerId();
                    if (pid != null) {
                      urlBuilder.append("&pid=").append(URLEncoder.encode(pid,
                          UTF8));
                    }
                    final long curTime = SystemTime.getMonotonousTime();
                    long time = curTime - startTime;
                    urlBuilder.append("&time=").append(time);
                    urlBuilder.append("&init=")
                        .append(ZonaBrowser.isInitialized());
                    urlBuilder.append("&open=")
                        .append(!ZonaBrowser.isMinimized());
                    final String skin = COConfigurationManager
                        .getStringParameter("skin");
                    urlBuilder.append("&skin=")
                        .append(URLEncoder.encode(skin, UTF8));
                    final Locale locale = MessageText.getCurrentLocale();
                    urlBuilder.append("&locale=")
                        .append(URLEncoder.encode(locale.toString(), UTF8));
                    urlBuilder.append("&version=").append(URLEncoder
                        .encode("1.0.5.3", UTF8));
                    urlBuilder.append("&java=").append(URLEncoder
                        .encode(System.getProperty("java.version"), UTF8));
                    urlBuilder.append("&os=").append(getOS(true));
                    urlBuilder.append("&plugins=")
                        .append(URLEncoder.encode(getPluginList(), UTF8));
                    final String ua = manager.getUserAgent();
                    if (!StringHelper.isEmpty(ua)) {
                      urlBuilder.append("&ua=")
                          .append(URLEncoder.encode(ua, UTF8));
                    }
                    final Long installDate = manager.getInstallDate();
                    // When no install date is stored, the literal "request" is sent instead, and
                    // only in that case is the reply scanned for an installDate value further
                    // down.
                    urlBuilder.append("&installDate=")
                        .append(installDate != null ? installDate : "request");
                    final Set<String> pinstall = manager.getPinstall();
                    if (pinstall != null && !pinstall.isEmpty()) {
                      urlBuilder.append("&pinstall=");
                      urlBuilder.append(URLEncoder.encode(StringHelper.concat
                          (pinstall, ","), UTF8));
                    }
                    // The stats string is appended as-is, without URL encoding, after all the
                    // encoded parameters.
                    urlBuilder.append(StatsManager.getStats());
                    final GetMethod getMethod = new GetMethod(urlBuilder
                        .toString());
                    PostResult postResult = null;
                    try {
                      // An InternetUploadException still carries a result, so its response is
                      // parsed the same way as a successful one.
                      postResult = HttpHelper.executeMethod(getMethod);
                    } catch (InternetUploadException e) {
                      postResult = e.getResult();
                    }
                    String response = postResult.getResponse();
                    if (installDate == null) {
                      Matcher matcher = INSTALL_DATE_PATTERN.matcher
                          (response);
                      if (matcher.find()) {
                        try {
                          manager.setInstallDate(new Long(matcher.group(1)));
                        } catch (NumberFormatException e) {
                          LOGGER.error("Не могу распарсить дату установки " +
                              "приложения, полученную с сервера", e);
                        }
                      }
                    }
                    // The first run sees counter 0, so the partner dialog first shows on the
                    // second run and then every 300 runs, which is 300 × 5 min = 1500 minutes
                    // apart.
                    if (counter % 300 == 1) {
                      PinstallManager.getInstance().showPartnerDialog();
                    }
                    try {
                      // Takes the second space-separated token of the reply, for example "ok
                      // 12345" gives 12345. A missing token or a non-number throws, and the empty
                      // catch then keeps the previous count and skips the page update.
                      onlineCounter = Integer.parseInt(response.split(" ")[1]);
                      updateOnlineCounter();
                    } catch (Exception e) {
                    }
                    StatsManager.refresh();
                  } catch (Exception e) {
                    LOGGER.error("Send keep alive error", e);
                  } finally {
                    firstOnlineRequest = false;
                    counter++;
                  }
                }
              }, 0, REPORT_PERIOD);
            }
          };
          AzureusCoreFactory.addCoreRunningListener(runningListener);
        }
      }
    }
  }

  /**
   * Keeps only plugins whose ID starts with "z" and joins them as id_version with ";" between
   * them, for example "zA_1.0;zB_2.1". The result is an empty string when none match.
   */
  private static String getPluginList() {
    PluginInterface[] plugins = AzureusCoreFactory.getSingleton()
        .getPluginManager()
        .getPluginInterfaces();
    StringBuilder plBuilder = new StringBuilder("");
    String delim = "";
    for (int i = 0; i < plugins.length; i++) {
      final PluginInterface plugin = plugins[i];
      final String id = plugin.getPluginID();
      if (id != null && id.startsWith("z")) {
        plBuilder.append(delim);
        plBuilder.append(id).append("_").append(plugin.getPluginVersion());
        delim = ";";
      }
    }
    return plBuilder.toString();
  }

  /**
   * Formats with the current UI locale and grouping on, so 12345 becomes "12,345" in an English
   * locale before it is sent to the page.
   */
  public static void updateOnlineCounter() {
    formatter = NumberFormat.getIntegerInstance(MessageText.getCurrentLocale());
    formatter.setGroupingUsed(true);
    final String formatted = formatter.format(onlineCounter);
    BrowserFunctionInvoker.setOnlineCounter(formatted);
  }

  public ReportListener(ZonaBrowser browser) {
    super(DEFAULT_LISTENER_ID);
    this.browser = browser;
  }

  /**
   * Waits for userId to be set, polling 100 times at 100 ms, about ten seconds at most. An
   * interrupted sleep does not count toward the 100 tries, and null is returned if the wait runs
   * out.
   */
  public static String getUserId() {
    int i = 0;
    while (userId == null && i < 100) {
      try {
        Thread.sleep(100);
        i++;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return userId;
  }

  /**
   * Builds "os.version_arch", for example "10.0_amd64". With encode true the result is URL-encoded
   * for use in a query string, and on an encoding failure it is returned unencoded.
   */
  public static String getOS(boolean encode) {
    String result = System.getProperty("os.version") + "_" +
        PlatformManagerFactory.getPlatformManager().getOsArch();
    if (encode) {
      try {
        result = URLEncoder.encode(result, UTF8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public void handleMessage(BrowserMessage m) {
    String opId = m.getOperationId();
    if (OPERATION_OPEN_FORM.equals(opId)) {
      final long curTime = System.currentTimeMillis();
      synchronized (lock) {
        // Runs only when the clock has moved past the last open time, so a repeated openForm
        // within the same millisecond is ignored.
        if (curTime > allowedTime) {
          browser.getVideoPlayer().setEnabled(false);
          for (int i = 0; i < BaseSnapshotMaker.SNAPSHOTERS.length; i++) {
            // The current directory is saved before changeSnapshotDir so the report can pick up
            // the snapshots made before the form opened.
            snapshotDirs[i] = BaseSnapshotMaker.SNAPSHOTERS[i].getSnapshotDir();
            BaseSnapshotMaker.SNAPSHOTERS[i].changeSnapshotDir();
          }
          videoPlayerWasVisible = browser.hideVideoPlayer(false);
          BrowserFunctionInvoker.openReportForm(false);
          allowedTime = System.currentTimeMillis();
        }
      }
    } else if (OPERATION_CANCEL.equals(opId)) {
      browser.getVideoPlayer().setEnabled(true);
      if (videoPlayerWasVisible) {
        browser.showVideoPlayer();
      }
      // After an incorrect stop, the first cancel still sends a report with no user fields.
      // Otherwise the snapshoters return to the directories they had before openForm.
      if (firstReport && browser.isStoppedIncorrectly()) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,
            String>();
        generateAndSendReport(params);
      } else {
        for (int i = 0; i < BaseSnapshotMaker.SNAPSHOTERS.length; i++) {
          BaseSnapshotMaker.SNAPSHOTERS[i].changeSnapshotDirBack();
        }
      }
    } else if (OPERATION_SUBMIT.equals(opId)) {
      browser.getVideoPlayer().setEnabled(true);
      if (videoPlayerWasVisible) {
        browser.showVideoPlayer();
      }
      // The decoded form map supplies the optional keys html, id, email, text, userAgent and flash
      // that are read by generateAndSendReport.
      generateAndSendReport(m.getDecodedMap());
    }
  }

  @SuppressWarnings("unchecked")
  private void generateAndSendReport(Map params) {
    final File reportDir = getReportDir();
    File pageFile = new File(reportDir, "page.html");
    File descriptionFile = new File(reportDir, "report.txt");
    File logFile = new File(reportDir, "debug.log");
    final File zip = new File(reportDir, reportDir.getName() + ".zip");
    try {
      // The upload thread works from this copy, so a later openForm that refills snapshotDirs does
      // not change which directories this report uploads and deletes.
      final File[] snapshotDirsForSubmit = new File[snapshotDirs.length];
      for (int i = 0; i < snapshotDirs.length; i++) {
        snapshotDirsForSubmit[i] = snapshotDirs[i];
      }
      if (params.get("html") != null) {
        BufferedWriter fout = new BufferedWriter(new OutputStreamWriter(new
            FileOutputStream(pageFile), "UTF-8"));
        fout.write((String) params.get("html"));
        fout.flush();
        fout.close();
      }
      final Object id = params.get("id");
      final Object email = params.get("email");
      final Object text = params.get("text");
      final Object ua = params.get("userAgent");
      final Object flash = params.get("flash");

      // Unlike page.html, which is written as UTF-8, report.txt is written in the platform default
      // charset.
      BufferedWriter fout = new BufferedWriter(new OutputStreamWriter(new
          FileOutputStream(descriptionFile)));
      fout.write("Report: " + reportDir.getName() + "\r\n\r\n");
      // Falls back to the client GUID from getUserId when the form sent no id, and leaves the
      // parentheses empty when there is no email.
      fout.write("Submited by user: " + (id != null ? id : getUserId()) + " " +
          "(" + (email != null ? email : "") + ")" + "\r\n\r\n");
      fout.write((text != null ? text : "") + "\r\n\r\n");
      fout.write("App version: Zona 1.0.5.3\r\n");
      fout.write("Plugins: ");
      PluginInterface[] plugins = AzureusCoreFactory.getSingleton()
          .getPluginManager()
          .getPluginInterfaces();
      // TreeMap sorts the plugin entries by ID, so the line reads as a sorted {id=version, ...}
      // map.
      Map pls = new TreeMap();
      for (int i = 0; i < plugins.length; i++) {
        PluginInterface plugin = plugins[i];
        pls.put(plugin.getPluginID(), plugin.getPluginVersion());
      }
      fout.write(pls + "\r\n");
      fout.write("\r\n");
      fout.write("App configuration:\r\n");
      fout.write(getConfigParameters());
      fout.write("\r\n");
      fout.write("System Information\r\n");
      if (ua != null) {
        fout.write("User agent: " + ua + "\r\n");
      }
      if (flash != null) {
        fout.write("Flash version: " + flash + "\r\n");
      }
      Properties sysProps = System.getProperties();
      Iterator it = sysProps.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        fout.write(entry.getKey() + ": " + entry.getValue() + "\r\n");
      }
      Map env = System.getenv();
      Iterator iterator = env.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        fout.write(entry.getKey() + ": " + entry.getValue() + "\r\n");
      }
      fout.flush();
      fout.close();
      for (int i = 0; i < snapshotDirsForSubmit.length; i++) {
        if (snapshotDirsForSubmit[i] != null && snapshotDirsForSubmit[i]
            .exists()) {
          String[] names = snapshotDirsForSubmit[i].list();
          File snapShotFile = null;
          // Sorts the file names and takes the last one in lexicographic order. It is copied into
          // the report under the snapshoter's default name and extension.
          if (names != null && names.length > 0) {
            Arrays.sort(names);
            snapShotFile = new File(snapshotDirsForSubmit[i], names[names
                .length - 1]);
          }
          if (snapShotFile != null && snapShotFile.exists()) {
            FileUtil.copyFile(snapShotFile, new File(reportDir,
                BaseSnapshotMaker
                    .SNAPSHOTERS[i].getDefaultFileName() + "." +
                    BaseSnapshotMaker.SNAPSHOTERS[i].getExtension()));
          }
        }
      }
      final File debugLog = getLogFile();
      if (debugLog != null && debugLog.exists()) {
        FileUtil.copyFile(debugLog, logFile);
      }
      // This is the most recently modified file in logs. If it is debug.log itself, this copy
      // lands on the same report file as the copy just above.
      final File savedLog = getLatestSavedLog();
      if (savedLog != null && savedLog.exists()) {
        FileUtil.copyFile(savedLog, new File(reportDir, savedLog.getName()));
      }
      // The zip is created inside the folder it compresses, named after that folder, using the
      // best compression level and no extra entries.
      ZipHelper.zipFolder(zip, reportDir, new IZipCreator() {
        public int getDeflaterLevel() {
          return Deflater.BEST_COMPRESSION;
        }

        public void handleEntry(final ZipEntry entry, File file, int
            currentFile, int totalFiles) {
        }

        public Map<String, InputStream> getAdditionalEntries() {
          return null;
        }
      });
      Thread reportUploadThread = new Thread(new Runnable() {
        public void run() {
          try {
            Map<String, String> files = new LinkedHashMap<String, String>();
            files.put(zip.getAbsolutePath(), zip.getName());
            // Counted as in progress before the zip is sent and stopped after the snapshot files
            // are sent. The IOException path also calls stopUploadReport, so the counter is
            // decremented on that failure too.
            startUploadReport();
            final ReportSender sender = new ReportSender();
            sender.sendFiles(files);

            // Every slot starts as a zero-length array, so a snapshoter whose directory is missing
            // adds no files in the loops below.
            final File[][] snapShotFiles = new File[snapshotDirsForSubmit
                .length][0];
            int maxLength = 0;
            for (int j = 0; j < snapshotDirsForSubmit.length; j++) {
              if (snapshotDirsForSubmit[j] != null && snapshotDirsForSubmit[j]
                  .exists()) {
                snapShotFiles[j] = snapshotDirsForSubmit[j].listFiles();
                Arrays.sort(snapShotFiles[j]);
                if (snapShotFiles[j].length > maxLength) {
                  maxLength = snapShotFiles[j].length;
                }
              }
            }
            final Map<String, String> extraFiles = new LinkedHashMap<String,
                String>();
            // Interleaves the snapshot files round-robin across snapshoters. For example, if A
            // holds a0,a1 and B holds b0,b1,b2, the order is a0,b0,a1,b1,b2, each prefixed with
            // the report directory name.
            for (int k = 0; k < maxLength; k++) {
              for (int m = 0; m < snapShotFiles.length; m++) {
                if (k < snapShotFiles[m].length) {
                  extraFiles.put(snapShotFiles[m][k].getAbsolutePath(),
                      reportDir
                          .getName() + "-" +
                          snapShotFiles[m][k].getName());
                }
              }
            }
            sender.sendFiles(extraFiles);
            stopUploadReport();
            // The snapshot directories are deleted only after both sendFiles calls have returned
            // without an IOException.
            for (int i = 0; i < snapshotDirsForSubmit.length; i++) {
              if (snapshotDirsForSubmit[i] != null) {
                FileHelper.delete(snapshotDirsForSubmit[i]);
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
            stopUploadReport();
          }
        }
      }, "report-uploading");
      reportUploadThread.start();
      // Set only once the upload thread has started. An IOException while writing or zipping skips
      // this line, so firstReport stays true.
      firstReport = false;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * uploadCount counts uploads in progress across all instances. The browser is told on each
   * start, but told to stop only when the count returns to zero, and the count never drops below
   * zero.
   */
  private void startUploadReport() {
    synchronized (ReportListener.class) {
      uploadCount++;
    }
    browser.getContext().executeInBrowser("startFullReportUpload()");
  }

  /**
   * The zero check and the stop call happen under the same class lock that guards the increment.
   * Each stop call lowers the count by one, and the browser is told to stop only when no uploads
   * remain.
   */
  private void stopUploadReport() {
    synchronized (ReportListener.class) {
      if (uploadCount > 0) {
        uploadCount--;
      }
      if (uploadCount == 0) {
        browser.getContext().executeInBrowser("stopFullReportUpload()");
      }
    }
  }

  public static boolean isUploading() {
    return uploadCount > 0;
  }

  private File getReportDir() {
    // Each report gets its own directory under test/reports in the user directory, named by
    // getReportName, and mkdirs creates any missing parents.
    File reportDir = FileUtil.getUserFile("test/reports/" +
        getReportName());
    if (!reportDir.exists()) {
      reportDir.mkdirs();
    }
    return reportDir;
  }

  private File getLogFile() {
    File logDir = FileUtil.getUserFile("logs");
    return new File(logDir, "debug.log");
  }

  /**
   * Returns the entry in logs with the newest lastModified time, or null when the directory cannot
   * be listed. An empty directory also gives null.
   */
  private File getLatestSavedLog() {
    File logDir = FileUtil.getUserFile("logs");
    File[] logs = logDir.listFiles();
    if (logs == null) {
      return null;
    }
    File savedLog = null;
    for (File log : logs) {
      if (savedLog == null || savedLog.lastModified() < log.lastModified()) {
        savedLog = log;
      }
    }
    return savedLog;
  }

  private String getReportName() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
    // The millisecond prefix and the time pattern use hyphens instead of colons, so the name can
    // be used as a directory and file name on common file systems.
    return System.currentTimeMillis() + "-" + format.format(new Date()) + "-" +
        getUserId();
  }

  private String getConfigParameters() {
    StringBuilder builder = new StringBuilder();
    Set<String> definedParameters = COConfigurationManager
        .getDefinedParameters();
    for (Iterator<String> iterator = definedParameters.iterator();
         iterator.hasNext(); ) {
      String k = iterator.next();
      // The "vup" parameter is never written to the report.
      if ("vup".equals(k)) {
        continue;
      }
      Object v = COConfigurationManager.getParameter(k);
      Map<Object, Object> m = null;
      // Flattens each parameter to key=value lines. A map gives k.key lines, a list gives k.1, k.2
      // and so on (["a","b"] under x gives x.1=a and x.2=b), and a single value is stored under an
      // empty key so it prints as plain k=value.
      if (v instanceof Map) {
        m = (Map<Object, Object>) v;
      } else if (v instanceof List) {
        m = new LinkedHashMap<Object, Object>();
        int i = 1;
        for (Object o : (List) v) {
          m.put(i++, o);
        }
      } else {
        m = new HashMap<Object, Object>();
        m.put("", v);
      }
      Set<Map.Entry<Object, Object>> set = m.entrySet();
      for (Iterator iterator2 = set.iterator(); iterator2.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iterator2.next();
        String key = entry.getKey().toString();
        Object value = entry.getValue();
        if (value instanceof byte[]) {
          // Byte arrays are decoded with the platform default charset before printing.
          value = new String((byte[]) value);
        }
        builder.append(k + (key.length() > 0 ? "." + key : "") + "=" + value +
            "\r\n");
      }
    }

    return builder.toString();
  }
}
