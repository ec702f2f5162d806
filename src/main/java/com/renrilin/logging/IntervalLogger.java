/*
 * Rate-limits log output per key. Each call checks the level first, then a synchronized map of
 * last-logged times, and only then logs.
 */
package com.renrilin.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Logs through a {@link Logger} at most once per interval for each key; messages given for a key within the interval
 * after its last logged message are dropped.
 *
 * @param <T> the key type, e.g. a restore id or a path
 */
public class IntervalLogger<T> {

    private final Logger log;
    private final long intervalMillis;
    /**
     * Keys are never removed, so the map grows with every distinct key seen.
     */
    private final Map<T, Long> lastLoggedMillis = new HashMap<>();

    public IntervalLogger(Logger log, long intervalMillis) {
        this.log = log;
        this.intervalMillis = intervalMillis;
    }

    public void info(T key, String format, Object... params) {
        // Checking the level first keeps a call made while the level is disabled from restarting
        // the key's interval.
        if (log.isInfoEnabled() && isDue(key)) {
            log.info(format, params);
        }
    }

    public void info(T key, Supplier<String> messageSupplier) {
        if (log.isInfoEnabled() && isDue(key)) {
            log.info(messageSupplier);
        }
    }

    public void warn(T key, String format, Object... params) {
        if (log.isWarnEnabled() && isDue(key)) {
            log.warn(format, params);
        }
    }

    /**
     * @return true, and the key's interval starts again, when nothing was logged for the key within the interval
     */
    private synchronized boolean isDue(T key) {
        final long now = System.currentTimeMillis();
        final Long last = lastLoggedMillis.get(key);
        // With an interval of 60000 ms, a key logged at 0 is dropped at 59999 and logged again at
        // 60000.
        if (last != null && now - last < intervalMillis) {
            return false;
        }
        // Only messages that pass restart the interval; dropped messages leave it unchanged.
        lastLoggedMillis.put(key, now);
        return true;
    }
}
