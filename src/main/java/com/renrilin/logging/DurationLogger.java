/*
 * Times a block from construction to close and reports it through the given log method, suited to
 * try-with-resources.
 */
package com.renrilin.logging;

import java.util.function.BiConsumer;

/**
 * Measures the time from its creation to {@link #close()} and then logs it, with its tag, at the level of the Logger
 * method it was made for (see Logger#infoWithDuration). Nothing is logged when that level was disabled on creation.
 */
public class DurationLogger implements AutoCloseable {

    private final BiConsumer<String, Object[]> logMethod;
    private final boolean enabled;
    private final String tag;
    /**
     * Taken at construction from nanoTime, which is monotonic, so wall-clock changes do not
     * distort the duration.
     */
    private final long startNanos = System.nanoTime();

    public DurationLogger(BiConsumer<String, Object[]> logMethod, boolean enabled, String tag) {
        this.logMethod = logMethod;
        this.enabled = enabled;
        this.tag = tag;
    }

    public long getDurationMillis() {
        // Truncates to whole milliseconds: 1,999,999 ns gives 1.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    @Override
    public void close() {
        if (enabled) {
            // The enabled flag was fixed at construction; every call to close logs again.
            logMethod.accept("{} duration={}ms", new Object[] { tag, getDurationMillis() });
        }
    }
}
