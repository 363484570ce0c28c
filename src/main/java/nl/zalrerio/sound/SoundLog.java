/*
 * Sends messages, each with an optional Throwable, to one logger named after this package, at
 * FINE, WARNING or SEVERE.
 */
package nl.zalrerio.sound;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verbose, warning and error messages of the sound code, through java.util.logging.
 */
public final class SoundLog {

	private static final Logger LOGGER = Logger.getLogger(SoundLog.class.getPackage().getName());

	private SoundLog() {
	}

	public static void v(String message, Throwable t) {
		// FINE is below the default INFO threshold of java.util.logging, so these show only when
		// the logging is configured to let them.
		LOGGER.log(Level.FINE, message, t);
	}

	public static void w(String message, Throwable t) {
		LOGGER.log(Level.WARNING, message, t);
	}

	public static void e(String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}

}
