package com.galderia.azureus.ui.html.zona;

/** Told when the video player starts or pauses playback. */
public interface PlayPauseListener {
	void playPauseChanged(boolean playing);
}
