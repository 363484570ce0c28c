/*
 * Plays a sound on an executor thread. _start stores the stream and length and submits this
 * object, and run opens playback and calls asyncUpdate repeatedly until it returns false and
 * onLoopEnd declines to continue. The loop also ends when isStopping is true and isFading is
 * false. Pausing takes the semaphore's single permit, so the playback loop blocks until resume
 * returns it. Stopping only fades the private volume to zero, and restart always returns false.
 */
package nl.zalrerio.sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public abstract class ThreadedSound extends AbstractSound implements Runnable {

	private static Set<String> lineUnavailableMessages = new HashSet<String>();
	
	private ExecutorService executor;
	private Semaphore pauseLock;
	
	private volatile InputStream in;
	private volatile long length;
		
	public ThreadedSound(ExecutorService exec, SoundType type) {
		super(type);
		
		executor = exec;
		pauseLock = new Semaphore(1);
	}
		
	/**
	 * A hardware error is logged as a warning only the first time its message is seen, and repeats
	 * are logged at verbose level. The set is cleared once it grows past 1000 messages.
	 */
	protected static synchronized void lineUnavailableException(LineUnavailableException lue) {
		if (lineUnavailableMessages.add(lue.getMessage())) {
			//First time
			if (lineUnavailableMessages.size() > 1000) {
				lineUnavailableMessages.clear();
			}
			SoundLog.w("Error accessing sound hardware", lue);
		} else {
			SoundLog.v("Error accessing sound hardware", lue);
		}
	}
	
	@Override
	protected void _start(InputStream in, long length) {
		this.in = in;
		this.length = length;
		executor.execute(this);
	}
	
	@Override
	public boolean restart(double volume, int loops) {		
		return false;
	}
	
	@Override
	protected void _stop(int fadeTime) {		
		setPrivateVolume(0.0, fadeTime);
	}
	
	@Override
	protected void _pause() throws InterruptedException {
		pauseLock.acquire();
	}
	
	@Override
	protected void _resume() {
		pauseLock.release();
	}
	
	@Override
	protected void onPlayEnd() {
		super.onPlayEnd();
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}	
	}
	
	@Override
	public void run() {
		try {
			try {
				//Init
				onPlayStart(in, length);
				
				//Play Loop
				while (!isStopping() || isFading()) {			
					if (!asyncUpdate()) {
						if (!onLoopEnd()) break;
					}
					// If _pause holds the permit, this thread waits until _resume frees it, then
					// gives it back at once so that later pauses can take it again.
					if (!pauseLock.tryAcquire()) {
						try {
							pauseLock.acquire();
							pauseLock.release();
						} catch (InterruptedException e) {														
						}
					} else {
						pauseLock.release();						
					}					
				}
			} finally {
				onPlayEnd();
			}
		} catch (UnsupportedAudioFileException uafe) {
			SoundLog.w("Unsupported audio format", uafe);
			return;
		} catch (LineUnavailableException lue) {
			lineUnavailableException(lue);
			return;
		} catch (Exception e) {
			SoundLog.e("Uncaught exception in async sound playback code", e);
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			in = null;
			length = 0;
		}
	}

	protected abstract boolean asyncUpdate();
	
}
