package nl.zalrerio.sound;

import java.io.InputStream;

/**
 * A sound that plays once started. Its volume is the master volume of its type times its private
 * volume, which can fade.
 */
public interface ISound {

	public boolean isStopped();

	public boolean isPaused();

	public SoundType getSoundType();

	/**
	 * @return The value of System.nanoTime() when the sound was started, or 0 before that.
	 */
	public long getStartTimeNanos();

	/**
	 * @return The private volume that the present fade ends at.
	 */
	public double getTargetVolume();

	/**
	 * Fades the private volume linearly from its present value to volume.
	 */
	public void setPrivateVolume(double volume, int fadeTimeMillis);

	public void setMasterVolume(double volume);

	public void setMuted(boolean muted);

	/**
	 * @param length The size of the stream in bytes
	 * @param loops How often to go back to the loop start, -1 for ever
	 * @param loopStartNanos Where to loop from, or -1 for the start
	 * @param loopEndNanos Where to loop at, or -1 (or a time at or before the loop start) for the end
	 */
	public void start(InputStream in, long length, int loops, long loopStartNanos, long loopEndNanos);

	/**
	 * Fades the sound out over fadeTimeMillis, then ends it.
	 */
	public void stop(int fadeTimeMillis);

	public void pause() throws InterruptedException;

	public void resume();

	/**
	 * @return false when the sound can't be played again from the start.
	 */
	public boolean restart(double volume, int loops);

}
