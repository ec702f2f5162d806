/*
 * Accumulates milliseconds and a byte count under the object's lock; addTime adds time alone, and
 * toString prints both, e.g. 1500ms/4096b.
 */
package com.renrilin.backup.save;

import java.io.Serializable;

/**
 * Time spent on one kind of work (reading, compressing, sending...) and the bytes it handled, summed over a run.
 */
public class Duration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both start at 0, and nothing here resets them.
     */
    private long time;
    private long bytes;

    public synchronized void addTime(long millis) {
        time += millis;
    }

    public synchronized void addTimeAndBytes(long millis, long numBytes) {
        time += millis;
        bytes += numBytes;
    }

    public synchronized long getBytes() {
        return bytes;
    }

    @Override
    public synchronized String toString() {
        return time + "ms/" + bytes + "b";
    }
}
