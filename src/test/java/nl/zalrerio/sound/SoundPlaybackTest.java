/*
 * Plays a generated WAV tone through Sound on a real audio line, once and looping, checks that a
 * volume fade moves over time and can be reversed mid-way, and counts calls of the overridden
 * asyncUpdate hook to prove that pausing halts playback. Each Sound runs its work on a cached
 * thread pool that is shut down after every test. A handler on the package logger collects
 * warnings and errors in a shared static list, and awaitStop fails the test if that list is not
 * empty, so problems logged on playback threads still reach the test.
 */
package nl.zalrerio.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays through the device stand-in, stubs/asound.conf, that surefire points ALSA at.
 */
@Timeout(60)
class SoundPlaybackTest {

	/** Warnings and errors of the sound code, such as a line that can't be opened. */
	private static final List<LogRecord> problems = new ArrayList<LogRecord>();
	/**
	 * Held in a static field because the logging framework keeps loggers only weakly, and a
	 * collected logger would lose the handler added below.
	 */
	private static final Logger soundLogger = Logger.getLogger("nl.zalrerio.sound");
	static {
		soundLogger.addHandler(new Handler() {
			@Override
			public synchronized void publish(LogRecord record) {
				// Comparing intValue lets WARNING, SEVERE and any higher custom level through,
				// while INFO and below are dropped.
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					problems.add(record);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@TempDir
	File dir;

	/**
	 * JUnit makes a fresh test instance per test, so each test gets its own pool; shutdownNow
	 * interrupts playback tasks still running so they cannot spill into the next test.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	@AfterEach
	void shutdown() {
		executor.shutdownNow();
	}

	/** Writes a 440 Hz tone as a 16-bit mono WAV. */
	static File writeTone(File file, double seconds) throws IOException {
		file.getParentFile().mkdirs();
		// 22050 frames per second: 0.2 s gives 4410 frames, and at two bytes each, 8820 bytes.
		int frames = (int)(seconds * 22050);
		byte[] data = new byte[frames * 2];
		for (int n = 0; n < frames; n++) {
			// An amplitude of 8000 stays well inside the signed 16-bit range of -32768 to 32767.
			int sample = (int)(Math.sin(n * 2 * Math.PI * 440 / 22050) * 8000);
			// Low byte first, matching the little-endian flag (false) of the format below.
			data[2 * n] = (byte)sample;
			data[2 * n + 1] = (byte)(sample >> 8);
		}
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		// The length is given in frames, so the stream covers exactly the bytes in data.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
			AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Waits until the sound has stopped, and checks that it played without a logged problem. */
	static void awaitStop(ISound sound) throws InterruptedException {
		// Deadline of 20 seconds in nanoseconds; nanoTime is only used for differences, which is
		// all it guarantees.
		long end = System.nanoTime() + 20000000000L;
		while (!sound.isStopped()) {
			assertTrue(System.nanoTime() < end, "Sound still playing");
			Thread.sleep(10);
		}
		// Locks the list while reading it.
		synchronized (problems) {
			assertTrue(problems.isEmpty(), "Logged: " + (problems.isEmpty() ? "" : problems.get(0).getMessage()));
		}
	}

	@Test
	void playsToItsEndAndLoopsUntilStopped() throws Exception {
		File file = writeTone(new File(dir, "tone.wav"), 0.2);
		Sound once = new Sound(executor, SoundType.SOUND);
		// With 0 as the third argument the 0.2 s tone ends on its own, while with -1 below it is
		// still playing after a second, five times its length.
		once.start(new FileInputStream(file), file.length(), 0, -1, -1);
		awaitStop(once);

		Sound looping = new Sound(executor, SoundType.SOUND);
		looping.start(new FileInputStream(file), file.length(), -1, -1, -1);
		Thread.sleep(1000);
		assertFalse(looping.isStopped());
		looping.stop(0);
		awaitStop(looping);
	}

	@Test
	void fadesLinearlyFromThePresentVolume() throws Exception {
		Sound sound = new Sound(executor, SoundType.MUSIC);
		// A duration of 0 applies the volume at once, so the next read already sees 0.0.
		sound.setPrivateVolume(0.0, 0);
		assertEquals(0.0, sound.getPrivateVolume());
		// The target is reported as soon as the fade begins, while the present volume still moves
		// toward it.
		sound.setPrivateVolume(1.0, 2000);
		assertEquals(1.0, sound.getTargetVolume());
		Thread.sleep(500);
		double present = sound.getPrivateVolume();
		// A linear fade over 2000 ms is near 0.25 after 500 ms; the bounds are loose to allow for
		// scheduling delays.
		assertTrue(present > 0.1 && present < 1.0, "Volume " + present);
		assertTrue(sound.isFading());

		// The new fade starts from the present volume rather than from the old target of 1.0, so
		// right after the call the volume is still within 0.1 of present.
		sound.setPrivateVolume(0.0, 1000);
		assertEquals(present, sound.getPrivateVolume(), 0.1);
		while (sound.isFading()) {
			Thread.sleep(10);
		}
		assertEquals(0.0, sound.getPrivateVolume());
	}

	@Test
	void pausesAndResumesOncePerChangeAndStopsWhilePaused() throws Exception {
		final AtomicInteger updates = new AtomicInteger();
		// Counting asyncUpdate calls shows whether playback is still stepping forward.
		Sound sound = new Sound(executor, SoundType.SOUND) {
			@Override
			protected boolean asyncUpdate() {
				updates.incrementAndGet();
				return super.asyncUpdate();
			}
		};
		File file = writeTone(new File(dir, "tone.wav"), 0.2);
		sound.start(new FileInputStream(file), file.length(), -1, -1, -1);

		// Pausing and resuming twice checks that a repeated call changes nothing more.
		sound.pause();
		sound.pause();
		assertTrue(sound.isPaused());
		assertHeld(updates);
		sound.resume();
		sound.resume();
		int resumed = updates.get();
		// At least one update after resume proves playback really started again.
		while (updates.get() == resumed) {
			Thread.sleep(10);
		}
		sound.pause();
		assertHeld(updates);

		// Stopping while paused must still let the sound reach the stopped state within
		// awaitStop's deadline.
		sound.stop(5000);
		awaitStop(sound);
	}

	private static void assertHeld(AtomicInteger updates) throws InterruptedException {
		// The first sleep lets an update already under way finish, so only the later 300 ms window
		// must show no change.
		Thread.sleep(200);
		int held = updates.get();
		Thread.sleep(300);
		assertEquals(held, updates.get(), "Playback went on while paused");
	}

}
