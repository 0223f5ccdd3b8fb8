package ru.quasatec.download;

/** One download of the program, a torrent or a plain file, as the downloads page and the player see it. */
public interface IDownload {
	String STATUS_DOWNLOADING = "downloading", STATUS_PAUSED = "paused", STATUS_DONE = "done", STATUS_ERROR = "error";

	String getId();

	String getName();

	/** One of the STATUS_ values. */
	String getStatus();

	/** "music", "episode" or "movie". */
	String getType();

	boolean isMusic();

	/** Progress 0..100. */
	double getProgress();

	/** Bytes per second. */
	long getSpeed();

	long getSize();

	boolean isPlayOnly();

	void setPlayOnly(boolean playOnly);

	boolean isRemoving();

	void setRemoving(boolean removing);

	void pause();

	void resume();

	FileInfo getFile(int index);

	/** Stops the transfer; deleteData also removes what was downloaded. */
	void remove(boolean deleteData);
}
