/*
 * A mutable holder of start settings for a player; nothing is checked or copied.
 */
package ru.quasatec.player;

import java.util.HashMap;
import java.util.Map;

/** How a player starts: resume point, chosen tracks, mode and free-form options. */
public class PlayerOptions {
	/**
	 * Free-form options by name; setting a name again replaces its earlier value.
	 */
	private final Map<String, Object> options = new HashMap<String, Object>();
	/**
	 * Track parameter maps are kept as given and stay null until set.
	 */
	private Map<String, Object> audioTrack, subtitles;
	/**
	 * Start position in seconds; both numbers default to 0.
	 */
	private double startPosition, volumeBoost;
	/**
	 * All flags default to false.
	 */
	private boolean sameTorrent, autosync, miniMode, audio;

	public void setInitialAudioTrackParams(Map<String, Object> params) {
		audioTrack = params;
	}

	public Map<String, Object> getInitialAudioTrackParams() {
		return audioTrack;
	}

	public void setInitialSubtitlesParams(Map<String, Object> params) {
		subtitles = params;
	}

	public Map<String, Object> getInitialSubtitlesParams() {
		return subtitles;
	}

	/**
	 * A null value is stored, so getOption cannot tell it apart from an absent name.
	 */
	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	public Object getOption(String name) {
		return options.get(name);
	}

	/**
	 * Seconds from the start of the media, as the parameter name says.
	 */
	public void setStartPosition(double secs) {
		startPosition = secs;
	}

	public double getStartPosition() {
		return startPosition;
	}

	public void setSameTorrent(boolean sameTorrent) {
		this.sameTorrent = sameTorrent;
	}

	public boolean isSameTorrent() {
		return sameTorrent;
	}

	public void setAutosync(boolean autosync) {
		this.autosync = autosync;
	}

	public boolean isAutosync() {
		return autosync;
	}

	public void setMiniMode(boolean miniMode) {
		this.miniMode = miniMode;
	}

	public boolean isMiniMode() {
		return miniMode;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	public boolean isAudio() {
		return audio;
	}

	public void setVolumeBoost(double volumeBoost) {
		this.volumeBoost = volumeBoost;
	}

	public double getVolumeBoost() {
		return volumeBoost;
	}
}
