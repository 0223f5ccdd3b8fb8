package ru.quasatec.player;

/** A media-player back end a player plug-in registers with ZonaBrowser. */
public interface IMediaPlayer {
	void addExternalSubtitle(String path);
}
