/*
 * Tests SoundManager on a temporary root holding three generated tones under snd/, the folder the
 * manager is given, with loop points taken from a SoundDesc map. setUp builds a fresh manager on a
 * cached thread pool for each test, and tearDown disposes the manager before shutting down the
 * pool. Playback runs on other threads, so the tests wait with awaitStop or poll against a
 * deadline before they check results.
 */
package nl.zalrerio.sound;

import static nl.zalrerio.sound.SoundPlaybackTest.awaitStop;
import static nl.zalrerio.sound.SoundPlaybackTest.writeTone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import nl.zalrerio.filemanager.FileManager;

/**
 * The tests wait on playing sounds, so a hang fails after 60 seconds.
 */
@Timeout(60)
class SoundManagerTest {

	@TempDir
	File root;

	private File big;
	private ExecutorService executor;
	private SoundManager manager;

	@BeforeEach
	void setUp() throws IOException {
		writeTone(new File(root, "snd/a.wav"), 0.3);
		writeTone(new File(root, "snd/sub/b.wav"), 0.3);
		big = writeTone(new File(root, "snd/big.wav"), 12.0); // over 500 KB

		Map<String, SoundDesc> descs = new HashMap<String, SoundDesc>();
		descs.put("a.wav", new SoundDesc(null, null));
		descs.put("sub/b.wav", new SoundDesc(null, null));
		// The loop end is 200000000 ns, which is 0.2 s into the 12 s tone.
		descs.put("big.wav", new SoundDesc(null, new SoundDesc.Time(200000000L)));
		executor = Executors.newCachedThreadPool();
		manager = new SoundManager(new FileManager(root), "snd/", descs, executor);
	}

	@AfterEach
	void tearDown() {
		manager.dispose();
		executor.shutdownNow();
	}

	@Test
	void playsOnChannelsWithTheLoopPointsOfTheSoundDesc() throws Exception {
		long start = System.nanoTime();
		ISound sound = manager.play(1, SoundType.SOUND, "big.wav", 1.0, 0);
		assertSame(sound, manager.get(1));
		// Channel 1 is taken, so the next free channel is 2.
		assertEquals(2, manager.findFreeChannel());
		awaitStop(sound);
		// Playing all 12 s would break the 6 s bound, so this shows that the loop end stopped the
		// sound.
		assertTrue(System.nanoTime() - start < 6000000000L, "Played past the loop end");

		// -1 loops for ever, so only stop ends this sound; afterwards channel 1 is free again.
		ISound looping = manager.play(1, SoundType.SOUND, "a.wav", 1.0, -1);
		manager.stop(1);
		assertNull(manager.get(1));
		awaitStop(looping);
		assertEquals(1, manager.findFreeChannel());
	}

	@Test
	void playsSoundsByFilename() throws Exception {
		ISound sound = manager.playSound("a.wav", -1, 1.0);
		ISound again = manager.playSound("a.wav", -1, 1.0);
		// Reused when started under 10 ms before; on a busy machine the second call may come later
		assertTrue(again == sound || System.nanoTime() - sound.getStartTimeNanos() >= 10000000L,
			"Not reused");
		assertSame(again, manager.get("a.wav"));
		manager.stop("a.wav");
		assertNull(manager.get("a.wav"));
		awaitStop(again);

		// big.wav plays on a channel above, but playSound refuses it as too large.
		try {
			manager.playSound("big.wav", 0, 1.0);
			fail();
		} catch (IOException ioe) {
			assertTrue(ioe.getMessage().contains("too large"), ioe.getMessage());
		}
		try {
			manager.playSound("missing.wav", 0, 1.0);
			fail();
		} catch (IOException ioe) {
		}
	}

	@Test
	void fadesBGMInAndOut() throws Exception {
		AbstractSound first = (AbstractSound)manager.setBGM("a.wav", 0.8);
		assertEquals(0.8, first.getTargetVolume());
		// setBGM fades in: the target is 0.8 while the present volume is still below it.
		assertTrue(first.isFading() && first.getPrivateVolume() < 0.8);

		AbstractSound second = (AbstractSound)manager.setBGM("sub/b.wav", 0.8);
		// A new BGM makes the old one stop while it fades toward 0.
		assertTrue(first.isStopping() && first.isFading() && !first.isStopped());
		assertEquals(0.0, first.getTargetVolume());
		awaitStop(first);

		manager.stopBGM();
		assertTrue(second.isStopping() && second.isFading());
		awaitStop(second);
	}

	@Test
	void pausesMutesAndSetsVolumeOfEverySound() throws Exception {
		AbstractSound channel = (AbstractSound)manager.play(1, SoundType.SOUND, "a.wav", 1.0, -1);
		AbstractSound music = (AbstractSound)manager.setBGM("a.wav", 1.0);
		manager.setPaused(true);
		assertTrue(channel.isPaused() && music.isPaused());
		manager.setPaused(false);
		assertFalse(channel.isPaused() || music.isPaused());

		manager.setMuted(true);
		// Mute reaches every sound, but the SOUND master volume leaves the BGM at 1.0. A sound
		// started afterward gets both settings.
		manager.setMasterVolume(SoundType.SOUND, 0.5);
		assertTrue(channel.isMuted() && music.isMuted());
		assertEquals(0.5, channel.getMasterVolume());
		assertEquals(1.0, music.getMasterVolume());
		AbstractSound later = (AbstractSound)manager.playSound("sub/b.wav", -1, 1.0);
		assertTrue(later.isMuted());
		assertEquals(0.5, later.getMasterVolume());

		manager.stopAll();
		assertNull(manager.get(1));
		assertNull(manager.get("sub/b.wav"));
		awaitStop(channel);
		awaitStop(music);
		awaitStop(later);
	}

	@Test
	void updateDropsStoppedSounds() throws Exception {
		ISound sound = manager.play(1, SoundType.SOUND, "a.wav", 1.0, 0);
		awaitStop(sound);
		// The stopped sound stays on its channel until update removes it.
		Thread.sleep(100);
		assertSame(sound, manager.get(1));
		manager.update();
		assertNull(manager.get(1));
	}

	@Test
	void preloadsAndCachesSmallFilesOnly() throws Exception {
		assertFalse(manager.isSoundCacheable("big.wav"));
		manager.preload("a.wav");
		// preload works in the background, so this polls every 10 ms for up to 20 s.
		for (long end = System.nanoTime() + 20000000000L; !manager.isSoundLoaded("a.wav"); Thread.sleep(10)) {
			assertTrue(System.nanoTime() < end, "Not preloaded");
		}
		// Memory use equals the file's size, so the whole file is cached as its bytes.
		assertEquals(new File(root, "snd/a.wav").length(), manager.getSoundMemoryUsage());
		assertTrue(manager.getSoundInput("a.wav").in instanceof ByteArrayInputStream);

		// big.wav is too large to cache, so its input is a stream with the file's length, which
		// the caller closes.
		SoundManager.SoundInput streamed = manager.getSoundInput("big.wav");
		assertFalse(streamed.in instanceof ByteArrayInputStream);
		assertEquals(big.length(), streamed.length);
		streamed.close();
	}

	@Test
	void findsSoundFiles() throws Exception {
		assertTrue(manager.getSoundFileExists("sub/b.wav"));
		assertFalse(manager.getSoundFileExists("missing.wav"));
		// Names are relative to snd/, and the non-recursive listing leaves out sub/b.wav.
		assertEquals(new HashSet<String>(Arrays.asList("a.wav", "big.wav")),
			new HashSet<String>(manager.getSoundFiles("", false)));
		assertEquals(new HashSet<String>(Arrays.asList("a.wav", "big.wav", "sub/b.wav")),
			new HashSet<String>(manager.getSoundFiles("", true)));
	}

	@Test
	void disposeStopsSoundsAndEndsThreads() throws Exception {
		ISound sound = manager.play(1, SoundType.SOUND, "a.wav", 1.0, -1);
		manager.dispose();
		awaitStop(sound);
		// dispose must end every thread named SoundThread-; this polls for up to 20 s.
		for (long end = System.nanoTime() + 20000000000L; soundThreadAlive(); Thread.sleep(10)) {
			assertTrue(System.nanoTime() < end, "Sound threads still running");
		}
	}

	private static boolean soundThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("SoundThread-")) {
				return true;
			}
		}
		return false;
	}

}
