/*
 * Never pauses. Each throttle call only checks the clock and logs a debug line when at least a
 * minute has passed since the last one.
 */
package com.renrilin.throttle;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Stands in for the backup throttler while no throttler service is there: the work is not slowed down, and that is
 * logged (at most once a minute).
 */
public class LoggingNoOpThrottlerInstance implements IThrottlerInstance {

    private static final Logger log = LoggerFactory.getLogger(LoggingNoOpThrottlerInstance.class);
    private static final long LOG_INTERVAL_MS = 60_000L;

    /**
     * Static, so all instances share one log timer; because it starts at zero, the first call
     * always logs.
     */
    private static volatile long lastLogged;

    @Override
    public void throttle() {
        long now = System.currentTimeMillis();
        if (now - lastLogged >= LOG_INTERVAL_MS) {
            lastLogged = now;
            log.debug("No throttler service: the backup work is not throttled");
        }
    }
}
