/*
 * The same per-key throttle as IntervalLogger, except that the key is checked before the level. A
 * call the logger does not output still restarts the key's interval.
 */
package com.renrilin.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a message for a key at most once per interval, so a condition that repeats for the same key (an archive, say)
 * does not flood the log.
 */
public class ThrottledLogger<K> {

	private final Logger log;
	private final long intervalMillis;
	/**
	 * Entries are never removed, so memory grows with the number of distinct keys.
	 */
	private final Map<K, Long> lastLogged = new HashMap<K, Long>();

	public ThrottledLogger(Logger log, long intervalMillis) {
		this.log = log;
		this.intervalMillis = intervalMillis;
	}

	/** Warn, unless a message for this key was logged less than the interval ago. */
	public void warn(K key, String format, Object... args) {
		if (shouldLog(key)) {
			log.warn(format, args);
		}
	}

	/** Info, unless a message for this key was logged less than the interval ago. */
	public void info(K key, String format, Object... args) {
		if (shouldLog(key)) {
			log.info(format, args);
		}
	}

	private synchronized boolean shouldLog(K key) {
		long now = System.currentTimeMillis();
		Long last = lastLogged.get(key);
		// With an interval of 1000: logged at 5000, dropped at 5999, logged again at 6000.
		if (last != null && now - last < intervalMillis) {
			return false;
		}
		// Only calls that pass record a time; dropped calls do not push the next allowed time
		// later.
		lastLogged.put(key, now);
		return true;
	}
}
