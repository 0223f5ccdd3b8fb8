package ru.quasatec.player.swt;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import ru.quasatec.advert.IAdvert;
import ru.quasatec.player.PlayerOptions;

/**
 * The embedded player widget of the player plug-in. It plays a URL with a named back end
 * ("zmplayer", "zvlcj") and reports position, duration, buffering and the end to the program's
 * VideoPlayer.
 */
public interface IPlayer {
	void setAutoResize(boolean autoResize);

	void setOptions(PlayerOptions options);

	void changeOption(String name, Object value);

	void setTorrent();

	void play(String url, boolean stream, String backend);

	void play(String url, boolean stream, String backend, File file);

	void play(String url, boolean stream, String backend, Map<String, Object> options);

	void playAdvert(IAdvert advert, boolean stream, String backend);

	void skipAdvert();

	void prepare() throws Throwable;

	void pausePlayback();

	void resumePlayback();

	void pause();

	void resume();

	void stop();

	void dispose();

	void seek(float secs);

	void startSeeking();

	void playStats(Map<String, Object> stats);

	void buffering(Map<String, Object> state);

	void setDurationInSeconds(double secs);

	double getDurationInSeconds();

	double getCurrentTimeSecs();

	void setOriginalLanguage(String language);

	void updateParentShell(Composite parent, boolean withSubwindows, String title);

	void setFullscreen(boolean fullscreen);

	boolean isFullscreen();

	boolean isMiniMode();

	void hideControls();

	void showControls();

	boolean isActive();

	void setVolume(int volume);

	void setMute(boolean mute);

	boolean isPlaybackStarted();

	Boolean isStreamMode();
}
