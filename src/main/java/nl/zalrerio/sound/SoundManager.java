package nl.zalrerio.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.zalrerio.filemanager.FileManager;
import nl.zalrerio.io.StreamUtil;

/**
 * Plays numbered channel sounds and filename-keyed automatic sounds. Only preloadTasks is guarded
 * by a lock, so the other methods are meant for a single caller thread.
 */
public class SoundManager {

	/**
	 * 500 * 1024 = 512000 bytes. Larger files are never cached and are streamed from the file
	 * manager instead.
	 */
	private static final int MAX_CACHE_ITEM_SIZE = 500 * 1024;

	/**
	 * The current BGM is kept in autoSounds under this key, so pause, mute and volume changes
	 * reach it like any other automatic sound.
	 */
	private static final String BGM = "_bgm";
	/**
	 * A stopped BGM moves here so it stays tracked while it fades out. update() drops it once it
	 * has stopped.
	 */
	private static final String OLDBGM = "_oldbgm";

	//General
	private final FileManager fm;
	private final String pathPrefix;
	private final Map<String, SoundDesc> soundDescs;
	private final ExecutorService executor;

	//Internal Data
	private int bgmFadeInTime;
	private int bgmFadeOutTime;

	private ThreadPoolExecutor threadPool;
	private TimeoutCache<String, byte[]> cache; //The data returned by a preload task is quickly moved here to avoid rereading later
	private Map<String, Future<byte[]>> preloadTasks;
	private Map<SoundType, Double> masterVolume;

	private Map<Integer, ISound> channelSounds;
	private Map<String, ISound> autoSounds;
	private List<ISound> pausedList;

	//State Flags
	private boolean paused;
	private boolean muted;

	//Functions
	public SoundManager(FileManager fm, String pathPrefix, Map<String, SoundDesc> descs, ExecutorService exe) {
		this.fm = fm;
		this.pathPrefix = pathPrefix;
		this.soundDescs = descs;
		this.executor = exe;

		bgmFadeInTime = 1000;
		bgmFadeOutTime = 1000;

		//Hardcoded thread count
		final int minThreads = 2;
		final int maxThreads = 9;

		// With a SynchronousQueue nothing waits in line. When all 9 threads are busy,
		// DiscardPolicy drops the new task without an exception. Idle threads above the 2 core
		// threads exit after 10 seconds.
		threadPool = new ThreadPoolExecutor(minThreads, maxThreads, 10000L, TimeUnit.MILLISECONDS,
			new SynchronousQueue<Runnable>(), new SoundThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
		threadPool.prestartCoreThread();

		cache = new TimeoutCache<String, byte[]>(60000L, 30000L);
		preloadTasks = new HashMap<String, Future<byte[]>>();

		masterVolume = new EnumMap<SoundType, Double>(SoundType.class);
		for (SoundType type : SoundType.values()) {
			masterVolume.put(type, 1.0);
		}

		channelSounds = new HashMap<Integer, ISound>();
		autoSounds = new HashMap<String, ISound>();
		pausedList = new ArrayList<ISound>();
	}

	/**
	 * Milliseconds to nanoseconds, e.g. 100 ms gives 100,000,000 ns.
	 */
	private long mton(long millis) {
		return millis * 1000000L;
	}

	//Functions
	public void dispose() {
		// Sounds are stopped first, while the pool that runs them is still alive.
		stopAll();

		synchronized (preloadTasks) {
			for (Future<?> f : preloadTasks.values()) {
				f.cancel(true);
			}
			preloadTasks.clear();
		}
		cache.dispose();

		try {
			// shutdownNow may throw SecurityException without thread permission. Disposal goes on
			// regardless.
			threadPool.shutdownNow();
		} catch (SecurityException se) {
		}
	}

	public void update() {
		long time = System.nanoTime();

		//Remove references to stopped channel sounds
		if (!channelSounds.isEmpty()) {
			Iterator<Map.Entry<Integer, ISound>> citr = channelSounds.entrySet().iterator();
			while (citr.hasNext()) {
				Map.Entry<Integer, ISound> entry = citr.next();
				ISound s = entry.getValue();
				// An entry is dropped only once it is stopped and started at least 100 ms ago, so
				// a sound whose start is still under way keeps its entry. It also leaves
				// pausedList, so an unpause won't resume it.
				if (s.isStopped() && (time - s.getStartTimeNanos()) >= mton(100)) {
					pausedList.remove(s);
					citr.remove();
				}
			}
		}

		//Remove references to stopped automatic sounds
		if (!autoSounds.isEmpty()) {
			Iterator<Map.Entry<String, ISound>> aitr = autoSounds.entrySet().iterator();
			while (aitr.hasNext()) {
				Map.Entry<String, ISound> entry = aitr.next();
				ISound s = entry.getValue();
				if (s.isStopped() && (time - s.getStartTimeNanos()) >= mton(100)) {
					pausedList.remove(s);
					aitr.remove();
				}
			}
		}
	}

	public void stopAll() {
		// The keys are copied first because stop() removes entries from the map being walked.
		for (int c : channelSounds.keySet().toArray(new Integer[channelSounds.size()])) {
			stop(c);
		}
		for (String filename : autoSounds.keySet().toArray(new String[autoSounds.size()])) {
			stop(filename);
		}
	}

	public void stop(int channel) {
		ISound sound = channelSounds.remove(channel);
		if (sound != null) {
			pausedList.remove(sound);
			sound.stop(0);
		}
	}

	public void stop(String filename) {
		ISound sound = autoSounds.remove(filename);
		if (sound != null) {
			pausedList.remove(sound);
			sound.stop(0);
		}
	}

	/**
	 * Returns the sound already playing this filename if it began very recently, otherwise null.
	 * E.g. a request 5 ms after the start, at a volume no more than 0.1 below the target, only
	 * fades the volume over 100 ms. Requests up to 100 ms after the start try restart(). A start
	 * time of 0 or less is treated as now.
	 */
	protected ISound tryReuseSound(String filename, double volume, int loops) {
		ISound sound = autoSounds.get(filename);
		if (sound != null) {
			long time = System.nanoTime();
			long soundTime = sound.getStartTimeNanos();
			if (soundTime <= 0L) {
				soundTime = time;
			}

			double volumeDiff = sound.getTargetVolume() - volume;
			if (time - soundTime < mton(10) && volumeDiff < 0.1) {
				//Sound might still be starting, just set the volume
				sound.setPrivateVolume(volume, 100);
				return sound;
			} else if (time - soundTime < mton(100) && sound.restart(volume, loops)) {
				return sound;
			}
		}
		return null;
	}

	/**
	 * Plays the sound, automatically assigning it to one of the automatic sound
	 * channels. The automatic sound channels can be played and stopped by
	 * filename, rather than being managed by you.
	 */
	public ISound playSound(String filename, int loops, double volume) throws IOException {
		// The argument order differs from the overload called here: loops and volume are swapped.
		return playSound(filename, volume, loops, true);
	}

	/**
	 * Plays the sound, automatically assigning it to one of the automatic sound
	 * channels. The automatic sound channels can be played and stopped by
	 * filename, rather than being managed by you.
	 */
	public ISound playSound(String filename, double volume, int loops, boolean allowSharing)
		throws IOException
	{
		if (allowSharing) {
			ISound sound = tryReuseSound(filename, volume, loops);
			if (sound != null) {
				return sound;
			}
		}

		// With suppressErrors false, a non-cacheable file throws instead of returning null.
		byte[] data = getSoundData(filename, false);
		return playSound(filename, data, 0, data.length, volume, loops);
	}

	/**
	 * Plays the sound, automatically assigning it to one of the automatic sound
	 * channels. The automatic sound channels can be played and stopped by
	 * filename, rather than being managed by you.
	 */
	protected ISound playSound(String filename, byte b[], int off, int len,
		double volume, int loops)
	{
		SoundDesc desc = getSoundDesc(filename);
		// -1 means no loop point. desc is dereferenced, so every filename played needs an entry in
		// soundDescs.
		long loopStart = (desc.getLoopStart() == null ? -1 : desc.getLoopStart().getTimeNanos());
		long loopEnd = (desc.getLoopEnd() == null ? -1 : desc.getLoopEnd().getTimeNanos());
		ISound sound = createSound(SoundType.SOUND);
		sound.setPrivateVolume(volume, 0);
		set(filename, sound);
		sound.start(new ByteArrayInputStream(b, off, len), len, loops, loopStart, loopEnd);
		return sound;
	}

	/**
	 * Plays the sound with the loop times specified in the sound file
	 * assigned to the specified channel.
	 */
	public ISound play(int channel, SoundType type, String filename, double volume, int loops)
		throws IOException
	{
		SoundDesc desc = getSoundDesc(filename);
		long loopStart = (desc.getLoopStart() == null ? -1 : desc.getLoopStart().getTimeNanos());
		long loopEnd = (desc.getLoopEnd() == null ? -1 : desc.getLoopEnd().getTimeNanos());

		// If play fails the stream is closed here. On success it is handed to the sound.
		SoundInput sin = getSoundInput(filename);
		try {
			return play(channel, type, sin.in, sin.length, volume, loops, loopStart, loopEnd);
		} catch (IOException ioe) {
			sin.close();
			throw ioe;
		}
	}

	public ISound play(int channel, SoundType type, InputStream in, long length, double volume,
		int loops, long loopStartNanos, long loopEndNanos) throws IOException
	{
		// set() calls stop() again. The early call ends the old sound before the new one is
		// created.
		stop(channel);
		ISound sound = createSound(type);
		sound.setPrivateVolume(volume, 0);
		set(channel, sound);
		sound.start(in, length, loops, loopStartNanos, loopEndNanos);
		return sound;
	}

	/**
	 * Stops and fades out the currently playing bgm.
	 */
	public void stopBGM() {
		// Only one fading BGM is kept. An older one still fading is cut off at once.
		ISound bgm = autoSounds.remove(BGM);
		if (bgm != null) {
			ISound old = autoSounds.put(OLDBGM, bgm);
			if (old != null) {
				old.stop(0);
			}
			bgm.stop(bgmFadeOutTime);
		}
	}

	protected ISound createSound(SoundType type) {
		Sound sound = new Sound(threadPool, type);
		sound.setMasterVolume(getMasterVolume(type));
		sound.setMuted(isMuted());
		return sound;
	}

	/**
	 * Finds the lowest index sound channel that has no sound assigned to it,
	 * or <code>0</code> if none is free.
	 *
	 * <p>You generally don't want to call this function for every sound you
	 * play since this function completely ignores the requested properties of
	 * that sound (is it an SE? BGM?).
	 *
	 * @see #findFreeChannel(int, int)
	 */
	public int findFreeChannel() {
		// Searches [1, 999), because 0 is the "none free" result.
		return findFreeChannel(1, 999);
	}

	/**
	 * Finds the lowest index sound channel in the range [min, max) that has no
	 * sound assigned to it, or <code>0</code> if none is free.
	 *
	 * <p>You generally don't want to call this function for every sound you
	 * play since this function completely ignores the requested properties of
	 * that sound (is it an SE? BGM?).
	 *
	 * @see #findFreeChannel()
	 */
	public int findFreeChannel(int min, int max) {
		for (int n = min; n < max; n++) {
			if (get(n) == null) {
				return n;
			}
		}
		return 0;
	}

	/**
	 * Starts loading a cacheable sound file in the background if it isn't
	 * loaded yet.
	 *
	 * @see #isSoundCacheable(String)
	 */
	public void preload(String filename) {
		// Only files not yet cached and within MAX_CACHE_ITEM_SIZE are preloaded.
		if (!isSoundLoaded(filename) && isSoundCacheable(filename)) {
			try {
				getPreloadTask(filename); //Start async load if necessary
			} catch (IOException ioe) {
				SoundLog.v("Image preload failed: " + filename, ioe);
			}
		}
	}

	protected Future<byte[]> getPreloadTask(final String filename) throws IOException {
		synchronized (preloadTasks) {
			Future<byte[]> f = preloadTasks.get(filename);
			if (f == null) {
				// The stream is opened on the caller's thread, so a missing file throws here
				// rather than inside the task.
				final InputStream in = fm.getInputStream(pathPrefix + filename);

				FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
					@Override
					public byte[] call() throws Exception {
						byte[] data = null;
						try {
							data = StreamUtil.readFully(in);
						} finally {
							in.close();
							// This runs on failure too. The task is then removed without caching
							// anything, so a later preload can start a fresh load.
							synchronized (preloadTasks) {
								preloadTasks.remove(filename);
								if (data != null) {
									cache.set(filename, data);
								}
							}
						}
						return data;
					}
				}) {
					@Override
					protected void done() {
						// dispose() may cancel the task before call() runs, and then only this closes the stream.
						if (isCancelled()) {
							try {
								in.close();
							} catch (IOException ioe) {
								//Swallow
							}
						}
					}
				};
				executor.execute(task);
				f = task;
				preloadTasks.put(filename, f);
			}
			return f;
		}
	}

	//Getters
	public boolean isPaused() {
		return paused;
	}

	public boolean isMuted() {
		return muted;
	}

	public double getMasterVolume(SoundType type) {
		if (type == null) {
			throw new IllegalArgumentException("Type must be non-null");
		}
		// The constructor fills every SoundType, so the lookup never yields null.
		return masterVolume.get(type).doubleValue();
	}

	protected Iterable<ISound> getSounds(SoundType type) {
		Collection<ISound> result = new ArrayList<ISound>();
		for (ISound sound : channelSounds.values()) {
			if (sound.getSoundType() == type) {
				result.add(sound);
			}
		}
		for (ISound sound : autoSounds.values()) {
			if (sound.getSoundType() == type) {
				result.add(sound);
			}
		}
		return result;
	}

	public ISound get(int channel) {
		return channelSounds.get(channel);
	}

	public ISound get(String filename) {
		return autoSounds.get(filename);
	}

	/**
	 * Cacheable files come from memory. Others are streamed, with their size taken from the file
	 * manager.
	 */
	public SoundInput getSoundInput(String filename) throws IOException {
		byte[] data = getSoundData(filename, true);
		if (data != null) {
			return new SoundInput(new ByteArrayInputStream(data), data.length);
		}

		long len = fm.getFileSize(pathPrefix + filename);
		return new SoundInput(fm.getInputStream(pathPrefix + filename), len);
	}

	public boolean isSoundCacheable(String filename) {
		try {
			if (fm.getFileSize(pathPrefix + filename) <= MAX_CACHE_ITEM_SIZE) {
				return true;
			}
		} catch (IOException ioe) {
			//Swallow
		}
		return false;
	}

	/**
	 * Checks the cache, then cacheability, then waits briefly on any pending preload, then reads
	 * the file and caches it.
	 */
	protected byte[] getSoundData(String filename, boolean suppressErrors) throws IOException {
		byte data[] = cache.get(filename);
		if (data != null) {
			return data;
		} else if (!isSoundCacheable(filename)) {
			if (suppressErrors) {
				return null;
			}

			long len = fm.getFileSize(pathPrefix + filename);
			// Otherwise isSoundCacheable failed on the size lookup, and this second getFileSize
			// call may throw its own IOException.
			if (len > MAX_CACHE_ITEM_SIZE) {
				throw new IOException("Sound file (" + filename + ") too large " + len
					+ " > " + MAX_CACHE_ITEM_SIZE);
			} else {
				throw new IOException("Sound file (" + filename + ") is not cacheable");
			}
		}

		Future<byte[]> future;
		synchronized (preloadTasks) {
			future = preloadTasks.get(filename);
		}
		if (future != null) {
			//Wait a bit for the preload task to finish
			try {
				data = future.get(1, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
			} catch (TimeoutException te) {
			} catch (ExecutionException ee) {
				SoundLog.v("Uncaught exception in sound preload task: " + filename, ee.getCause());
			}
		}

		InputStream in = fm.getInputStream(pathPrefix + filename);
		try {
			data = StreamUtil.readFully(in);
			cache.set(filename, data);
		} catch (IOException ioe) {
			// The stream is closed in the finally block on every path.
			if (suppressErrors) {
				return null;
			}
			throw ioe;
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * Return the size in bytes of all cached sound data, a reasonable estimate
	 * of its memory usage.
	 */
	public long getSoundMemoryUsage() {
		long memory = 0;
		for (String key : cache.getKeys()) {
			byte[] data = cache.get(key);
			if (data != null) {
				memory += data.length;
			}
		}
		return memory;
	}

	/**
	 * Returns <code>true</code> if the sound with the specified path has the
	 * sound data loaded into memory.
	 */
	public boolean isSoundLoaded(String filename) {
		return cache.contains(filename);
	}

	public SoundDesc getSoundDesc(String filename) {
		return soundDescs.get(filename);
	}

	public boolean getSoundFileExists(String filename) {
		if (cache.contains(filename) || fm.getFileExists(pathPrefix + filename)) {
			return true;
		}
		return false;
	}

	public Collection<String> getSoundFiles(String folder, boolean recursive) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String path : fm.getFolderContents(pathPrefix + folder, recursive)) {
			// The prefix and the following slash are stripped, e.g. prefix "snd" and path
			// "snd/a/b.ogg" give "a/b.ogg".
			if (path.length() > pathPrefix.length() && path.charAt(pathPrefix.length()) == '/') {
				result.add(path.substring(pathPrefix.length() + 1)); // +1 to exclude the /
			} else {
				result.add(path.substring(pathPrefix.length()));
			}
		}
		return result;
	}

	/**
	 * Sets the current BGM to the specified file with looping.
	 *
	 * @see #stopBGM()
	 */
	public ISound setBGM(String filename, double volume) throws IOException {
		SoundDesc desc = getSoundDesc(filename);
		long loopStart = (desc.getLoopStart() == null ? -1 : desc.getLoopStart().getTimeNanos());
		long loopEnd = (desc.getLoopEnd() == null ? -1 : desc.getLoopEnd().getTimeNanos());

		SoundInput sin = getSoundInput(filename);
		try {
			return setBGM(sin.in, sin.length, volume, loopStart, loopEnd);
		} catch (IOException ioe) {
			sin.close();
			throw ioe;
		}
	}

	/**
	 * @param in The input stream that will be used as the source for the BGM sound.
	 * @param length The BGM size
	 * @param volume The BGM volume reached after fading in from silence
	 * @param loopStart Where to loop from in nanoseconds, or -1 for no loop points
	 * @param loopEnd Where to loop to in nanoseconds, or -1 for no loop points
	 */
	public ISound setBGM(InputStream in, long length, double volume,
		long loopStart, long loopEnd) throws IOException
	{
		stopBGM();
		ISound bgm = createSound(SoundType.MUSIC);
		// Starts silent, then fades up to volume over bgmFadeInTime (1000 ms by default).
		bgm.setPrivateVolume(0.0, 0);
		bgm.setPrivateVolume(volume, bgmFadeInTime);
		set(BGM, bgm);
		bgm.start(in, length, -1, loopStart, loopEnd);
		return bgm;
	}

	protected void set(int channel, ISound sound) {
		// After stop() the key should be gone. The check catches a sound that stop() failed to
		// remove.
		stop(channel);
		if (channelSounds.containsKey(channel)) {
			throw new IllegalStateException("Attempt to overwrite an existing sound entry.");
		}
		// Master volume is applied again in case the sound was not built by createSound.
		sound.setMasterVolume(getMasterVolume(sound.getSoundType()));
		channelSounds.put(channel, sound);
	}

	protected void set(String filename, ISound sound) {
		stop(filename);
		if (autoSounds.containsKey(filename)) {
			throw new IllegalStateException("Attempt to overwrite an existing sound entry.");
		}
		sound.setMasterVolume(getMasterVolume(sound.getSoundType()));
		autoSounds.put(filename, sound);
	}

	//Setters
	public void setMasterVolume(SoundType type, double vol) {
		masterVolume.put(type, vol);
		for (ISound sound : getSounds(type)) {
			sound.setMasterVolume(vol);
		}
	}

	/**
	 * Pausing records only sounds that are playing and not already paused. Unpausing resumes only
	 * those, so sounds paused elsewhere stay paused. Repeated calls with true add nothing twice.
	 */
	public void setPaused(boolean p) throws InterruptedException {
		paused = p;

		if (paused) {
			for (ISound sound : channelSounds.values()) {
				if (!sound.isStopped() && !sound.isPaused()) {
					sound.pause();
					pausedList.add(sound);
				}
			}
			for (ISound sound : autoSounds.values()) {
				if (!sound.isStopped() && !sound.isPaused()) {
					sound.pause();
					pausedList.add(sound);
				}
			}
		} else {
			for (ISound sound : pausedList) {
				sound.resume();
			}
			pausedList.clear();
		}
	}

	public void setMuted(boolean m) {
		// Unchanged values are a no-op.
		if (muted != m) {
			muted = m;
			for (SoundType stype : SoundType.values()) {
				for (ISound sound : getSounds(stype)) {
					sound.setMuted(m);
				}
			}
		}
	}

	//Inner Classes

	private static class SoundThreadFactory implements ThreadFactory {

		private int idGenerator;

		public SoundThreadFactory() {
		}

		@Override
		public Thread newThread(Runnable r) {
			// Names run SoundThread-1, SoundThread-2, and so on. Daemon threads don't keep the JVM
			// alive.
			Thread t = new Thread(r, "SoundThread-" + (++idGenerator));
			t.setDaemon(true);
			return t;
		}

	}

	/**
	 * A stream with its length in bytes. close() ignores a null stream and any close errors.
	 */
	public static class SoundInput {

		public final InputStream in;
		public final long length;

		public SoundInput(InputStream in, long length) {
			this.in = in;
			this.length = length;
		}

		public void close() {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
				//Ignore error
			}
		}
	}

}
