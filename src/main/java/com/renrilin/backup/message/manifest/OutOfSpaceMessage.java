/*
 * Moves one OutOfSpaceStats object from the destination to the client. The stats hold the figures,
 * and this class only stores, exposes and prints them. They are set at construction and only read
 * afterwards.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * The destination tells the backup client that it is out of space (allotted capacity or disk), with the figures.
 */
public final class OutOfSpaceMessage extends ABackupMessage implements IBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 8164620912315588034L;

    private OutOfSpaceStats outOfSpaceStats;

    /** Required for deserialization. */
    public OutOfSpaceMessage() {
    }

    /**
     * Stored by reference with no check, so a null value is passed along and printed as "null".
     */
    public OutOfSpaceMessage(OutOfSpaceStats outOfSpaceStats) {
        this.outOfSpaceStats = outOfSpaceStats;
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the stats directly to the superclass text.
        return super.toString() + "outOfSpaceStats=" + outOfSpaceStats;
    }
}
