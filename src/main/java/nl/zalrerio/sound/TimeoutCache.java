/*
 * Keeps each value with the time it was last set or read. A daemon Timer runs cleanup every
 * interval, first after one interval, and drops the entries that have been idle for at least the
 * timeout. All access is synchronized on the cache, so cleanup never runs in the middle of a get
 * or set.
 */
package nl.zalrerio.sound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A thread-safe map whose entries are dropped once they go unused for the timeout. A timer thread
 * looks for such entries every cleanup interval, until dispose.
 */
public class TimeoutCache<K, V> {

	private final long timeoutNanos;
	private final Map<K, Entry<V>> entries = new HashMap<K, Entry<V>>();
	private final Timer timer;

	public TimeoutCache(long timeoutMillis, long cleanupIntervalMillis) {
		timeoutNanos = timeoutMillis * 1000000L;
		timer = new Timer("TimeoutCache", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				cleanup();
			}
		}, cleanupIntervalMillis, cleanupIntervalMillis);
	}

	//Functions
	public synchronized void dispose() {
		timer.cancel();
		entries.clear();
	}

	private synchronized void cleanup() {
		long time = System.nanoTime();
		Iterator<Entry<V>> itr = entries.values().iterator();
		while (itr.hasNext()) {
			// With a 1000 ms timeout and a 500 ms interval, an idle entry is dropped between 1 and
			// 1.5 s after its last use.
			if (time - itr.next().lastUsedNanos >= timeoutNanos) {
				itr.remove();
			}
		}
	}

	//Getters
	public synchronized V get(K key) {
		Entry<V> entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		entry.lastUsedNanos = System.nanoTime();
		return entry.value;
	}

	/**
	 * Unlike get, this doesn't count as a use, and it tells a stored null apart from a missing
	 * key.
	 */
	public synchronized boolean contains(K key) {
		return entries.containsKey(key);
	}

	public synchronized Collection<K> getKeys() {
		return new ArrayList<K>(entries.keySet());
	}

	//Setters
	public synchronized void set(K key, V value) {
		entries.put(key, new Entry<V>(value));
	}

	//Inner Classes

	private static class Entry<V> {

		public final V value;
		public long lastUsedNanos;

		public Entry(V value) {
			this.value = value;
			lastUsedNanos = System.nanoTime();
		}

	}

}
