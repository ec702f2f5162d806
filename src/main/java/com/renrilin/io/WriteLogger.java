/*
 * Static logging point for state-file writes.
 */
package com.renrilin.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the writes of the application's state files (which file, from which thread), so that a support log shows
 * who wrote a file and when.
 */
public final class WriteLogger {

    private static final Logger log = Logger.getLogger(WriteLogger.class.getName());

    private WriteLogger() {
    }

    public static void log(String what) {
        // The check skips building the message, with the thread name, when FINE logging is off.
        if (log.isLoggable(Level.FINE)) {
            log.fine("WRITE " + what + " by " + Thread.currentThread().getName());
        }
    }
}
