/*
 * Keeps the last timestamp per instance under the instance's lock, so uniqueness holds only among
 * timestamps from one instance.
 */
package com.renrilin.utils;

/**
 * Hands out millisecond timestamps that never repeat: each one is the current time, or one more than the last one
 * handed out when the clock has not moved past it (two versions of one file saved within the same millisecond still
 * get distinct timestamps).
 */
public class UniqueTimestamp {

    private long last;

    public synchronized long getNextTimestamp() {
        long now = System.currentTimeMillis();
        // A clock that goes back also gets last + 1, so the sequence keeps rising.
        last = now > last ? now : last + 1;
        return last;
    }
}
