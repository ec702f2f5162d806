/*
 * Keeps two independent Counter instances, one per direction, built with the same interval and
 * window. The add methods only forward, with or without a time supplied by the caller.
 */
package com.renrilin.net;

import com.renrilin.utils.Counter;

/**
 * Counts the bytes read and written over a connection, each as a current and an average rate.
 */
public class IOCounter {

    /** Rates are measured over intervals of this many milliseconds. */
    private static final long RATE_INTERVAL = 5000;

    /** The average rate is taken over this many intervals. */
    private static final int NUM_FOR_AVERAGE = 30;

    /**
     * Example: 30 intervals of 5000 ms make the average span 150 seconds.
     */
    private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

    private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

    public void addRead(long bytes) {
        readCounter.add(bytes);
    }

    public void addRead(long bytes, long now) {
        // Passes the caller's time through to the counter unchanged.
        readCounter.add(bytes, now);
    }

    public void addWrite(long bytes) {
        writeCounter.add(bytes);
    }

    public void addWrite(long bytes, long now) {
        writeCounter.add(bytes, now);
    }

    public Counter getReadCounter() {
        return readCounter;
    }

    public Counter getWriteCounter() {
        return writeCounter;
    }
}
