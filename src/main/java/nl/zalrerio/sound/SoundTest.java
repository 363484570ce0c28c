/*
 * Plays the audio file named by the first command-line argument through a Sound on a small thread
 * pool, then after one second rewinds it, fades it toward silence, fades it back up to full volume
 * over three seconds, and finally stops it with a five-second fade time.
 */
package nl.zalrerio.sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundTest {

	public static void main(String[] args)
			throws IOException, UnsupportedAudioFileException, LineUnavailableException {
		File file = new File(args[0]);

		ExecutorService exec = new ThreadPoolExecutor(0, 4, 1L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(),
				new ThreadPoolExecutor.CallerRunsPolicy());

		FileInputStream fin = new FileInputStream(file);
		Sound sound = new Sound(exec, SoundType.SOUND);
		sound.start(fin, file.length(), -1, 0L, 0L);
		sleep(1000);
		sound.rewind();
		System.out.println("Changing volume");
		sound.setPrivateVolume(0.0, 1000);
		// Only part of the one-second fade to silence elapses before the three-second fade back to
		// full volume is requested.
		sleep(100);
		sound.setPrivateVolume(1.0, 3000);
		sleep(3000);
		System.out.println("Stopping sound");
		sound.stop(5000);
	}

	private static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ie) {
		}
	}

}
