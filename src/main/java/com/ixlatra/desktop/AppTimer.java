/*
 * Keeps one stopwatch per key in a shared static map, guarded by the class lock. A begin replaces
 * any watch already under its key, so calling begin twice restarts the timing.
 */
package com.ixlatra.desktop;

import com.renrilin.utils.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Times the desktop's slow steps (loading the models, building a settings tab): begin(key) starts a watch under the
 * key, end(key) logs the time since (FINE) and forgets it.
 */
public class AppTimer {

	private static final Logger log = Logger.getLogger(AppTimer.class.getName());

	private static final Map<String, Stopwatch> watches = new HashMap<String, Stopwatch>();

	public static synchronized void begin(String key) {
		watches.put(key, new Stopwatch());
	}

	/**
	 * @return the milliseconds since begin(key); -1 when it did not begin
	 */
	public static synchronized long end(String key) {
		// Removing the watch means a second end for the same key returns -1 until begin is called
		// again.
		final Stopwatch sw = watches.remove(key);
		if (sw == null) {
			return -1;
		}
		final long elapsed = sw.stop();
		log.fine(key + " took " + elapsed + " ms");
		return elapsed;
	}
}
