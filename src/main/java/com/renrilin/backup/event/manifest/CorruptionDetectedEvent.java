/*
 * Reports one corruption repair as three plain numbers on top of its entity, with getters only and
 * no toString.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Sent when archive corruption was found and repaired: when, how many files were removed and how many blocks were
 * bad.
 */
public class CorruptionDetectedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The time of the detection, as passed in; the unit is whatever the caller used.
     */
    private final long timestamp;
    private final int numFilesRemoved;
    /**
     * The bad block count is a long, while removed files fit an int.
     */
    private final long numBadBlocks;

    public CorruptionDetectedEvent(IBackupEntity backupEntity, long timestamp, int numFilesRemoved, long numBadBlocks) {
        super(backupEntity);
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }
}
