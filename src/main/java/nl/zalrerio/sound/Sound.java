package nl.zalrerio.sound;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays a sound file through javax.sound.sampled, decoded to 16-bit signed PCM, in short blocks
 * scaled by the volume.
 */
public class Sound extends ThreadedSound {

	private static final int BLOCK_MILLIS = 40;

	private InputStream source; //Marked at the start of the data, reset for each open
	private AudioInputStream audioIn;
	private AudioFormat format;
	private SourceDataLine line;
	private byte[] block;
	private long frame; //Frames read since the start of the data
	private volatile boolean rewind;

	public Sound(ExecutorService exec, SoundType type) {
		super(exec, type);
	}

	//Functions
	/**
	 * Goes back to the start of the sound.
	 */
	public void rewind() {
		rewind = true;
	}

	@Override
	protected void onPlayStart(InputStream in, long length)
		throws IOException, UnsupportedAudioFileException, LineUnavailableException
	{
		source = (in.markSupported() ? in : new BufferedInputStream(in));
		// One byte over the length, so the mark stays valid at the end of the data
		source.mark((int)Math.min(length + 1, Integer.MAX_VALUE));
		open();

		int blockFrames = (int)(format.getFrameRate() * BLOCK_MILLIS / 1000);
		block = new byte[blockFrames * format.getFrameSize()];
		line = AudioSystem.getSourceDataLine(format);
		line.open(format, block.length * 4);
		line.start();
	}

	/**
	 * Opens the data from its start. AudioSystem marks and resets the stream it is given, so it
	 * gets a fresh buffer around the source each time, and decoders that close their input at its
	 * end leave the source open.
	 */
	private void open() throws IOException, UnsupportedAudioFileException {
		source.reset();
		InputStream unclosable = new FilterInputStream(source) {
			@Override
			public void close() {
			}
		};
		AudioInputStream fileIn = AudioSystem.getAudioInputStream(new BufferedInputStream(unclosable));
		AudioFormat f = fileIn.getFormat();
		format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16,
			f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
		audioIn = AudioSystem.getAudioInputStream(format, fileIn);
		frame = 0;
	}

	private long toFrames(long nanos) {
		return (long)(nanos / 1000000000.0 * format.getFrameRate());
	}

	@Override
	protected boolean asyncUpdate() {
		int len = block.length;
		if (loopEndNanos > Math.max(0, loopStartNanos)) {
			len = (int)Math.min(len, (toFrames(loopEndNanos) - frame) * format.getFrameSize());
		}
		if (rewind || len <= 0) {
			return false;
		}

		int read;
		try {
			read = audioIn.read(block, 0, len);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		if (read < 0) {
			return false;
		}
		frame += read / format.getFrameSize();

		double volume = (isMuted() ? 0.0 : getMasterVolume() * getPrivateVolume());
		for (int n = 0; n + 1 < read; n += 2) {
			int sample = (int)(((block[n] & 0xFF) | (block[n + 1] << 8)) * volume);
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
			block[n] = (byte)sample;
			block[n + 1] = (byte)(sample >> 8);
		}
		line.write(block, 0, read);
		return true;
	}

	@Override
	protected boolean onLoopEnd() throws IOException, UnsupportedAudioFileException {
		if (rewind) {
			rewind = false;
			open();
			return true;
		} else if (loops == 0) {
			return false;
		} else if (loops > 0) {
			loops--;
		}

		open();
		long loopStart = toFrames(Math.max(0, loopStartNanos));
		while (frame < loopStart) {
			int len = (int)Math.min(block.length, (loopStart - frame) * format.getFrameSize());
			int read = audioIn.read(block, 0, len);
			if (read < 0) {
				break;
			}
			frame += read / format.getFrameSize();
		}
		return true;
	}

	@Override
	protected void onPlayEnd() {
		if (line != null) {
			line.drain();
			line.close();
		}
		super.onPlayEnd();
	}

}
