package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.advanced.AdvancedPlayer;

import ru.normevel.core.utils.ValueHolder;

/** Builds and starts the MP3 player of a track whose file may still be downloading. */
public class Player {
	/**
	 * Puts a player over file into holder, registers it as playing id and starts it on its own
	 * thread, from startPercent of the file when that is given.
	 */
	public static void createPlayer(ValueHolder<AdvancedPlayer> holder, PlaybackListenerImpl listener, String id, File file,
			long fileFullLength, Float startPercent) throws JavaLayerException {
		GrowingFileInputStream in;
		try {
			in = new GrowingFileInputStream(file, fileFullLength);
		} catch (FileNotFoundException e) {
			throw new JavaLayerException("no file " + file, e);
		}
		final AdvancedPlayer player = new AdvancedPlayer(in);
		listener.setStream(in, fileFullLength);
		player.setPlayBackListener(listener);
		if (startPercent != null) {
			player.setPosition(startPercent);
		}
		holder.setValue(player);
		ZonaBrowser.getInstance().getPlayListener().getPlayersContainer().add(id, player);
		new Thread(new Runnable() {
			public void run() {
				try {
					player.play();
				} catch (JavaLayerException e) {
					e.printStackTrace();
				}
			}
		}, "mp3-" + id).start();
	}

	/** Reads a file that grows up to its full length: at its current end it waits for more. */
	static class GrowingFileInputStream extends FileInputStream {
		private final File file;
		private final long fullLength;
		private volatile boolean closed;

		GrowingFileInputStream(File file, long fullLength) throws FileNotFoundException {
			super(file);
			this.file = file;
			this.fullLength = fullLength;
		}

		long position() throws IOException {
			return getChannel().position();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			while (n <= 0 && !closed && position() < fullLength && file.length() < fullLength) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
				n = super.read(b, off, len);
			}
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		@Override
		public void close() throws IOException {
			closed = true;
			super.close();
		}
	}
}
