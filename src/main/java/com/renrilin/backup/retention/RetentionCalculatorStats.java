/*
 * Holds per-file counters for one retention calculator run; reset clears them and records the next
 * file's id.
 */
package com.renrilin.backup.retention;

import com.renrilin.io.path.FileId;

/**
 * Counts of a retention calculator for the current file: versions added to a range, kept on add, dropped from a
 * slice, and retained in the end.
 */
public class RetentionCalculatorStats {

    /**
     * These are public fields, so the counting code updates them directly, and toString prints
     * them with the file id.
     */
    public long added;
    public long kept;
    public long dropped;
    public long retained;

    private FileId fileId;

    /**
     * Starts the counts of the next file.
     */
    public void reset(FileId fileId) {
        this.fileId = fileId;
        added = 0;
        kept = 0;
        dropped = 0;
        retained = 0;
    }

    @Override
    public String toString() {
        return "fileId=" + fileId + ", added=" + added + ", kept=" + kept + ", dropped=" + dropped + ", retained="
                + retained;
    }
}
