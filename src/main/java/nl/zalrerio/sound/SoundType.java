package nl.zalrerio.sound;

/**
 * The kinds of sound, each with its own master volume in SoundManager.
 */
public enum SoundType {
	SOUND, MUSIC;
}
