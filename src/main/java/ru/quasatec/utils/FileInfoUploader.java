/*
 * Schedules an hourly report of finished downloads that are not play-only to the info host. start
 * creates one timer whose first run comes a minute later; repeated starts keep the existing timer,
 * and stop cancels it so that a later start builds a fresh one. Each run collects the id, name and
 * size of each such download into a JSON list and posts it with the machine guid.
 */
package ru.quasatec.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import ru.normevel.core.utils.JSON;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.IDownload;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.variables.Variable;

/**
 * Sends the info host, once an hour, the list of finished downloads (id, name, size) of this
 * machine. Started only when the remote variable START_FILE_INFO_UPLOADER says so.
 */
public class FileInfoUploader {
	static final long PERIOD = 60 * 60 * 1000L;
	private static final FileInfoUploader INSTANCE = new FileInfoUploader();
	private Timer timer;

	public static FileInfoUploader instance() {
		return INSTANCE;
	}

	public synchronized void start() {
		if (timer == null) {
			// As a daemon, the timer does not keep the JVM alive at exit.
			timer = new Timer("FileInfoUploader", true);
			timer.schedule(new TimerTask() {
				public void run() {
					upload();
				}
			}, 60 * 1000L, PERIOD);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared for start to
			// build a new one.
			timer.cancel();
			timer = null;
		}
	}

	static List<Map<String, Object>> collect() {
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		for (IDownload d : DownloadManager.instance().getDownloads()) {
			if (IDownload.STATUS_DONE.equals(d.getStatus()) && !d.isPlayOnly()) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", d.getId());
				m.put("name", d.getName());
				m.put("size", d.getSize());
				files.add(m);
			}
		}
		return files;
	}

	private void upload() {
		PostMethod post = new PostMethod(Variable.INFO_HOST.getValue() + "/fileinfo?guid=" + PlatformManagerFactory.getPlatformManager().getGUID());
		try {
			post.setRequestEntity(new StringRequestEntity(JSON.toString(collect()), "application/json", "UTF-8"));
			// Any exception is logged and the next hourly run tries again.
			new HttpClient().executeMethod(post);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
	}
}
