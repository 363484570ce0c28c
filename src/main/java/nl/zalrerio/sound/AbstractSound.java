package nl.zalrerio.sound;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Holds the state of a sound: start time, loops, stop and pause flags, master volume, mute and a
 * private volume that fades linearly. Subclasses do the playing.
 */
public abstract class AbstractSound implements ISound {

	private final SoundType soundType;

	protected int loops;
	protected long loopStartNanos;
	protected long loopEndNanos;

	private volatile long startTimeNanos;
	private volatile boolean stopping;
	private volatile boolean stopped;
	private volatile boolean paused;
	private volatile boolean muted;
	private volatile double masterVolume = 1.0;

	//Private volume fade, guarded by this
	private double fadeFrom = 1.0;
	private double fadeTo = 1.0;
	private long fadeStartNanos;
	private long fadeNanos;

	public AbstractSound(SoundType type) {
		soundType = type;
	}

	//Functions
	@Override
	public void start(InputStream in, long length, int loops, long loopStartNanos, long loopEndNanos) {
		this.loops = loops;
		this.loopStartNanos = loopStartNanos;
		this.loopEndNanos = loopEndNanos;
		startTimeNanos = System.nanoTime();
		_start(in, length);
	}

	@Override
	public synchronized void stop(int fadeTimeMillis) {
		stopping = true;
		// A paused sound is silent already: it ends at once, and its thread is let go.
		_stop(paused ? 0 : fadeTimeMillis);
		resume();
	}

	@Override
	public synchronized void pause() throws InterruptedException {
		if (!paused) {
			_pause();
			paused = true;
		}
	}

	@Override
	public synchronized void resume() {
		if (paused) {
			paused = false;
			_resume();
		}
	}

	protected abstract void _start(InputStream in, long length);

	protected abstract void _stop(int fadeTime);

	protected abstract void _pause() throws InterruptedException;

	protected abstract void _resume();

	/**
	 * Opens the stream for playing.
	 */
	protected abstract void onPlayStart(InputStream in, long length)
		throws IOException, UnsupportedAudioFileException, LineUnavailableException;

	/**
	 * Called at the end of the data or at the loop end.
	 *
	 * @return true to go on playing from the loop start.
	 */
	protected abstract boolean onLoopEnd()
		throws IOException, UnsupportedAudioFileException, LineUnavailableException;

	protected void onPlayEnd() {
		stopped = true;
	}

	//Getters
	@Override
	public boolean isStopped() {
		return stopped;
	}

	public boolean isStopping() {
		return stopping;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	public synchronized boolean isFading() {
		return System.nanoTime() - fadeStartNanos < fadeNanos;
	}

	@Override
	public SoundType getSoundType() {
		return soundType;
	}

	@Override
	public long getStartTimeNanos() {
		return startTimeNanos;
	}

	/**
	 * @return The private volume at this moment of its fade.
	 */
	public synchronized double getPrivateVolume() {
		long elapsed = System.nanoTime() - fadeStartNanos;
		if (elapsed >= fadeNanos) {
			return fadeTo;
		}
		return fadeFrom + (fadeTo - fadeFrom) * elapsed / fadeNanos;
	}

	@Override
	public synchronized double getTargetVolume() {
		return fadeTo;
	}

	public double getMasterVolume() {
		return masterVolume;
	}

	public boolean isMuted() {
		return muted;
	}

	//Setters
	@Override
	public synchronized void setPrivateVolume(double volume, int fadeTimeMillis) {
		fadeFrom = getPrivateVolume();
		fadeTo = volume;
		fadeStartNanos = System.nanoTime();
		fadeNanos = fadeTimeMillis * 1000000L;
	}

	@Override
	public void setMasterVolume(double volume) {
		masterVolume = volume;
	}

	@Override
	public void setMuted(boolean m) {
		muted = m;
	}

}
