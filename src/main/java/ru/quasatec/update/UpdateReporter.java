package ru.quasatec.update;

import com.galderia.azureus.ui.swt.browser.listener.ReportListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.Utils;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.variables.Variable;

public class UpdateReporter
  extends AEThread2
{
  private static final IValueProvider<String> REPORT_HOST = Variable.ZONA_URL;

  private static final String UPDATE_REPORTER = "UpdateReporter";

  public UpdateReporter()
  {
    super(UPDATE_REPORTER);
  }

  @Override
  public void run()
  {
    try {
      File f = getFile();

      String currentVersion = "1.0.5.3";
      String oldVersion = "0.0.0.0";

      if (f.exists())
        oldVersion = FileDownload.downloadUrl(getFile().toURI().toURL().toExternalForm(), Utils.UTF_8_CHARSET);

      if (!oldVersion.equals(currentVersion)) {
        StringBuilder url = new StringBuilder(REPORT_HOST + "/update.html?");

        // Adds a random number, which makes each request URL distinct.
        url.append("rnd=").append(Math.random());

        url.append("&guid=").append(URLEncoder.encode(PlatformManagerFactory.getPlatformManager().getGUID(), "UTF-8"));

        url.append("&version_old=").append(URLEncoder.encode(oldVersion, "UTF-8"));

        url.append("&version_new=").append(URLEncoder.encode(currentVersion, "UTF-8"));

        url.append("&java=").append(URLEncoder.encode(System.getProperty("java.version"), "UTF-8"));

        url.append("&os=").append(ReportListener.getOS(true));

        Long installDate = PlatformManagerFactory.getPlatformManager().getInstallDate();
        // When the platform gives no install date, the literal "request" is sent instead.
        url.append("&installDate=").append(installDate != null ? installDate : "request");

        FileDownload.downloadUrl(url.toString(), Utils.UTF_8_CHARSET);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Utils.UTF_8_CHARSET));

        // Must match currentVersion, or the report repeats on every run.
        writer.write("1.0.5.3");
        writer.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static File getFile() {
    return FileUtil.getUserFile("zona.version");
  }
}
