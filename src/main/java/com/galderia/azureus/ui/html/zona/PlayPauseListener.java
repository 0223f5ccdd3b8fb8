package com.galderia.azureus.ui.html.zona;

/** Told when the video player starts or pauses playback (the player adds no such events yet). */
public interface PlayPauseListener {
}
