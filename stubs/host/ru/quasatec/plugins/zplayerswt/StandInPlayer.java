// Stand-in for the "zplayerswt" plug-in's player widget: it reads the stream it is given, shows the
// title and a clock in its composite, takes the media's real length where it can be read (MP3
// frame headers, MP4 "mvhd"), and reports position, duration, buffering and the end to the
// program's VideoPlayer. Pause, resume, seek, volume and mute act on the clock.
package ru.quasatec.plugins.zplayerswt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import ru.quasatec.advert.IAdvert;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class StandInPlayer implements IPlayer {
	static final long TICK_MS = 500;
	private static volatile String lastSubtitle;

	private final Label label;
	private PlayerOptions options;
	private final Map<String, Object> changed = new java.util.HashMap<String, Object>();
	private volatile String title = "", url;
	private volatile double position, duration;
	private volatile boolean started, paused, ended, fullscreen, muted;
	private volatile int volume = 100;
	private volatile long generation;

	public StandInPlayer(Composite parent, PlayerOptions options) {
		parent.setLayout(new FillLayout());
		label = new Label(parent, SWT.CENTER | SWT.WRAP);
		setOptions(options);
	}

	static void subtitleAdded(String path) {
		lastSubtitle = path;
	}

	public void setOptions(PlayerOptions options) {
		this.options = options;
	}

	public void changeOption(String name, Object value) {
		changed.put(name, value);
	}

	public void setAutoResize(boolean autoResize) {
	}

	public void setTorrent() {
	}

	public void play(String url, boolean stream, String backend) {
		play(url, stream, backend, Collections.<String, Object>emptyMap());
	}

	public void play(String url, boolean stream, String backend, File file) {
		play(file != null && file.isFile() ? file.toURI().toString() : url, stream, backend);
	}

	/** Starts reading url and the clock (from the options' start position); a previous play stops. */
	public synchronized void play(final String url, boolean stream, String backend, Map<String, Object> playOptions) {
		this.url = url;
		final long gen = ++generation;
		position = options != null && options.getStartPosition() > 0 ? options.getStartPosition() : 0;
		duration = 0;
		started = paused = ended = false;
		Thread reader = new Thread(() -> read(url, gen), "StandInPlayer-read");
		reader.setDaemon(true);
		reader.start();
		Thread clock = new Thread(() -> clock(gen), "StandInPlayer-clock");
		clock.setDaemon(true);
		clock.start();
		show();
	}

	private void read(String url, long gen) {
		if (title.isEmpty()) {
			report(vp -> title = vp.getCurrentPlaying() != null ? vp.getCurrentPlaying().getName() : url.replaceAll(".*/", ""));
		}
		try {
			// an rtmp stream of the stand-in hosts (rtmp://<host>/live/<c>) is read as http://<host>/live/<c>.mp3
			URLConnection c = new URL(url.matches("rtmp\\w*://.*") ? url.replaceFirst("^rtmp\\w*(://.*)$", "http$1.mp3") : url).openConnection();
			long length = c.getContentLengthLong();
			try (InputStream in = c.getInputStream()) {
				byte[] head = new byte[256 * 1024];
				int n = in.readNBytes(head, 0, head.length);
				if (gen != generation) {
					return;
				}
				double secs = mediaSeconds(head, n, length);
				if (secs <= 0 && url.startsWith("file:")) {
					secs = tailSeconds(new File(new URL(url).toURI()));
				}
				final double found = secs;
				if (found > 0) {
					duration = found;
					report(vp -> vp.setMetaData(Collections.<String, Object>singletonMap("duration", (long) (found * 1000))));
				}
				started = true;
				long read = n;
				byte[] buf = new byte[64 * 1024];
				int lastPct = -1;
				while (gen == generation && (n = in.read(buf)) != -1) {
					read += n;
					int pct = length > 0 ? (int) (read * 100 / length) : -1;
					if (pct != lastPct && pct >= 0) {
						lastPct = pct;
						report(vp -> vp.buffering(pct));
					}
				}
				if (gen == generation) {
					report(vp -> vp.buffering(100));
				}
			}
		} catch (Exception e) {
			System.err.println("StandInPlayer: cannot read " + url + ": " + e);
		}
	}

	/** The length in seconds read from the media's first bytes, or 0 if it can't be read. */
	static double mediaSeconds(byte[] b, int n, long totalLength) {
		// MP4: the "mvhd" box holds timescale and duration
		for (int i = 4; i + 32 < n; i++) {
			if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
				int v = b[i + 4];
				int p = i + 8 + (v == 1 ? 16 : 8);
				long scale = u32(b, p);
				long dur = v == 1 ? (u32(b, p + 4) << 32) | u32(b, p + 8) : u32(b, p + 4);
				return scale > 0 ? (double) dur / scale : 0;
			}
		}
		// MP3: frame headers give the bit rate, the total length the time
		if (totalLength > 0) {
			try {
				Bitstream bs = new Bitstream(new java.io.ByteArrayInputStream(b, 0, n));
				Header h = bs.readFrame();
				if (h != null) {
					return h.total_ms((int) Math.min(totalLength, Integer.MAX_VALUE)) / 1000.0;
				}
			} catch (Exception e) {
				// not MP3
			}
		}
		return 0;
	}

	/** The length from the last MB of a local file (an MP4 whose "moov" comes after the data). */
	static double tailSeconds(File f) {
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
			int n = (int) Math.min(raf.length(), 1 << 20);
			byte[] b = new byte[n];
			raf.seek(raf.length() - n);
			raf.readFully(b);
			return mediaSeconds(b, n, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	private static long u32(byte[] b, int p) {
		return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
	}

	private void clock(long gen) {
		// runs until the next play or stop; after the end it waits for a seek back
		while (gen == generation) {
			try {
				Thread.sleep(TICK_MS);
			} catch (InterruptedException e) {
				return;
			}
			if (!started || paused || ended || gen != generation) {
				continue;
			}
			position += TICK_MS / 1000.0;
			if (duration > 0 && position >= duration) {
				position = duration;
				ended = true;
			}
			final double pos = position;
			report(vp -> vp.positionChanged(pos));
			if (ended) {
				report(vp -> BrowserFunctionInvoker.endTrack(vp.getVideoIdForPlaying()));
			}
			show();
		}
	}

	private interface Report {
		void to(VideoPlayer vp);
	}

	private void report(Report r) {
		try {
			VideoPlayer vp = ZonaBrowser.getInstance().getVideoPlayer();
			if (vp != null) {
				r.to(vp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void show() {
		if (label.isDisposed()) {
			return;
		}
		label.getDisplay().asyncExec(() -> {
			if (!label.isDisposed()) {
				label.setText(title + "\n" + clock(position) + " / " + (duration > 0 ? clock(duration) : "--:--")
						+ (paused ? "  (paused)" : "") + (muted ? "  mute" : "  vol " + volume)
						+ (lastSubtitle != null ? "\nsubtitles: " + new File(lastSubtitle).getName() : ""));
			}
		});
	}

	private static String clock(double secs) {
		long s = (long) secs;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public void playAdvert(IAdvert advert, boolean stream, String backend) {
	}

	public void skipAdvert() {
	}

	public void prepare() {
	}

	public void pausePlayback() {
		pause();
	}

	public void resumePlayback() {
		resume();
	}

	public void pause() {
		paused = true;
		show();
	}

	public void resume() {
		paused = false;
		show();
	}

	public void stop() {
		generation++;
		started = false;
		show();
	}

	public void dispose() {
		stop();
		if (!label.isDisposed()) {
			label.dispose();
		}
	}

	/** value is the page's position in percent of the length, or seconds while the length is unknown. */
	public void seek(float value) {
		position = duration > 0 ? Math.max(0, Math.min(duration, value * duration / 100.0)) : Math.max(0, value);
		ended = false;
		show();
	}

	public void startSeeking() {
	}

	public void playStats(Map<String, Object> stats) {
	}

	public void buffering(Map<String, Object> state) {
	}

	public void setDurationInSeconds(double secs) {
		duration = secs;
	}

	public double getDurationInSeconds() {
		return duration;
	}

	public double getCurrentTimeSecs() {
		return position;
	}

	public void setOriginalLanguage(String language) {
	}

	public void updateParentShell(Composite parent, boolean withSubwindows, String title) {
		if (title != null) {
			this.title = title;
			show();
		}
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public boolean isMiniMode() {
		return options != null && options.isMiniMode();
	}

	public void hideControls() {
	}

	public void showControls() {
	}

	public boolean isActive() {
		return started && !paused && !ended;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		show();
	}

	public void setMute(boolean mute) {
		muted = mute;
		show();
	}

	public boolean isPlaybackStarted() {
		return started;
	}

	public Boolean isStreamMode() {
		return Boolean.TRUE.equals(changed.get("stream"));
	}
}
