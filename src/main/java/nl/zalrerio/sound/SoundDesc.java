package nl.zalrerio.sound;

/**
 * What SoundManager knows of a sound file: its loop points, each null when it has none.
 */
public class SoundDesc {

	private final Time loopStart;
	private final Time loopEnd;

	public SoundDesc(Time loopStart, Time loopEnd) {
		this.loopStart = loopStart;
		this.loopEnd = loopEnd;
	}

	public Time getLoopStart() {
		return loopStart;
	}

	public Time getLoopEnd() {
		return loopEnd;
	}

	/**
	 * A time in the sound.
	 */
	public static class Time {

		private final long nanos;

		public Time(long nanos) {
			this.nanos = nanos;
		}

		public long getTimeNanos() {
			return nanos;
		}

	}

}
