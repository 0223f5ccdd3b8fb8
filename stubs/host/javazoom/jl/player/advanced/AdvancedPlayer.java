// Stand-in for JLayer 1.0.1's AdvancedPlayer (same API) with the members the program adds: pause,
// unpause, isPaused, setLineGain (volume 0-100, 0 is silent) and setPosition (percent of the file,
// when the player reads a FileInputStream). Decoding stays JLayer's Bitstream and Decoder; where the
// machine has no sound device the frames are decoded and dropped at playback speed.
package javazoom.jl.player.advanced;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.AudioDeviceBase;
import javazoom.jl.player.FactoryRegistry;

public class AdvancedPlayer {
	private final InputStream in;
	private Bitstream bitstream;
	private Decoder decoder = new Decoder();
	private AudioDevice audio;
	private boolean closed;
	private final Object pauseLock = new Object();
	private volatile boolean paused;
	private volatile float gain = 1;
	private volatile float seekTo = -1;
	private PlaybackListener listener;

	public AdvancedPlayer(InputStream stream) throws JavaLayerException {
		this(stream, null);
	}

	public AdvancedPlayer(InputStream stream, AudioDevice device) throws JavaLayerException {
		in = stream;
		bitstream = new Bitstream(stream);
		try {
			audio = device != null ? device : FactoryRegistry.systemRegistry().createAudioDevice();
		} catch (JavaLayerException | RuntimeException e) {
			audio = new SilentDevice();
		}
		audio.open(decoder);
	}

	public void play() throws JavaLayerException {
		play(Integer.MAX_VALUE);
	}

	public boolean play(int start, int end) throws JavaLayerException {
		boolean ret = true;
		for (int i = start; i > 0 && ret; i--) {
			ret = skipFrame();
		}
		return play(end - start);
	}

	public boolean play(int frames) throws JavaLayerException {
		boolean ret = true;
		if (listener != null) {
			listener.playbackStarted(createEvent(audio, PlaybackEvent.STARTED));
		}
		while (frames-- > 0 && ret) {
			synchronized (pauseLock) {
				while (paused && !closed) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						close();
					}
				}
			}
			if (seekTo >= 0) {
				seek(seekTo);
			}
			ret = decodeFrame();
		}
		AudioDevice out = audio;
		if (out != null) {
			out.flush();
			close();
			if (listener != null) {
				listener.playbackFinished(createEvent(out, PlaybackEvent.STOPPED));
			}
		}
		return ret;
	}

	private void seek(float percent) {
		seekTo = -1;
		if (in instanceof FileInputStream) {
			try {
				FileChannel channel = ((FileInputStream) in).getChannel();
				channel.position((long) (channel.size() * Math.max(0, Math.min(100, percent)) / 100));
				// JLayer's decoder keeps the bit stream it first read: both start again.
				bitstream = new Bitstream(in);
				decoder = new Decoder();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected boolean decodeFrame() throws JavaLayerException {
		AudioDevice out = audio;
		if (out == null) {
			return false;
		}
		Header h = bitstream.readFrame();
		if (h == null) {
			return false;
		}
		try {
			SampleBuffer output = (SampleBuffer) decoder.decodeFrame(h, bitstream);
			short[] samples = output.getBuffer();
			int length = output.getBufferLength();
			float g = gain;
			if (g != 1) {
				for (int i = 0; i < length; i++) {
					samples[i] = (short) (samples[i] * g);
				}
			}
			synchronized (this) {
				if (audio != null) {
					try {
						audio.write(samples, 0, length);
					} catch (JavaLayerException | RuntimeException e) {
						// No sound device: the rest plays on the silent one.
						audio.close();
						audio = new SilentDevice();
						audio.open(decoder);
						audio.write(samples, 0, length);
					}
				}
			}
		} catch (RuntimeException e) {
			// A frame that does not decode (as after a seek) is skipped.
		}
		bitstream.closeFrame();
		return true;
	}

	protected boolean skipFrame() throws JavaLayerException {
		Header h = bitstream.readFrame();
		if (h == null) {
			return false;
		}
		bitstream.closeFrame();
		return true;
	}

	public synchronized void close() {
		AudioDevice out = audio;
		if (out != null) {
			closed = true;
			audio = null;
			out.close();
			try {
				bitstream.close();
			} catch (BitstreamException e) {
			}
		}
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	public void stop() {
		AudioDevice out = audio;
		if (listener != null && out != null) {
			listener.playbackFinished(createEvent(out, PlaybackEvent.STOPPED));
		}
		close();
	}

	public void pause() {
		paused = true;
	}

	public void unpause() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/** Volume 0-100; 0 is silent. */
	public void setLineGain(float volume) {
		gain = Math.max(0, Math.min(100, volume)) / 100;
	}

	/** Moves to the given percent of the file before the next frame. */
	public void setPosition(float percent) {
		seekTo = percent;
	}

	private PlaybackEvent createEvent(AudioDevice dev, int id) {
		return new PlaybackEvent(this, id, dev.getPosition());
	}

	public void setPlayBackListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public PlaybackListener getPlayBackListener() {
		return listener;
	}

	/** Drops the samples at the pace they would play. */
	private static class SilentDevice extends AudioDeviceBase {
		private long ms;

		protected void writeImpl(short[] s, int offset, int length) {
			Decoder d = getDecoder();
			long frameMs = length * 1000L / Math.max(1, d.getOutputFrequency() * d.getOutputChannels());
			ms += frameMs;
			try {
				Thread.sleep(frameMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public int getPosition() {
			return (int) ms;
		}
	}
}
