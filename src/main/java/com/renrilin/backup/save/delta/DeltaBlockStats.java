/*
 * Counts what the delta of one file found as the cutting goes along: blocks found and made, new
 * bytes, weak-cache hits and misses, and whether the match was on or off track. All counters start
 * at zero and only grow through the increment methods. They are not synchronized, so one object
 * should be updated from one thread.
 */
package com.renrilin.backup.save.delta;

import java.io.Serializable;

/**
 * What the delta of one file found: blocks that already existed and new blocks (with their bytes), weak-cache hits
 * and misses, and how often the rolling match stayed on or went off track.
 */
public class DeltaBlockStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private int numExistingBlocks;
    private int numNewBlocks;
    /**
     * A long sum of int increments, so a large file's total does not wrap.
     */
    private long numNewBytes;
    private int weakCacheHit;
    private int weakCacheMiss;
    private int onTrackCount;
    private int offTrackCount;

    public void incrementNumExistingBlocks() {
        numExistingBlocks++;
    }

    public void incrementNumNewBlocks() {
        numNewBlocks++;
    }

    public void incrementNumNewBytes(int numBytes) {
        numNewBytes += numBytes;
    }

    public void incrementWeakCacheHit() {
        weakCacheHit++;
    }

    public void incrementWeakCacheMiss() {
        weakCacheMiss++;
    }

    public void incrementOnTrackCount() {
        onTrackCount++;
    }

    public void incrementOffTrackCount() {
        offTrackCount++;
    }

    /**
     * The only counter with a getter; the others are seen only through toOutputString.
     */
    public int getNumNewBlocks() {
        return numNewBlocks;
    }

    /**
     * @return the counts as the backup files log shows them
     */
    public String toOutputString() {
        return "existing=" + numExistingBlocks + " new=" + numNewBlocks + " newBytes=" + numNewBytes + " weakHit="
                + weakCacheHit + " weakMiss=" + weakCacheMiss + " onTrack=" + onTrackCount + " offTrack="
                + offTrackCount;
    }

    @Override
    public String toString() {
        return "DeltaBlockStats[" + toOutputString() + "]";
    }
}
