/*
 * Moves a BackupServerStats snapshot from the destination to the client. The stats are stored by
 * ABackupStatsMessage, and this class only supplies the constructor, the direction and the remote
 * id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.save.BackupServerStats;

/**
 * The destination sends the backup client its statistics of the client's archive.
 */
public final class BackupServerStatsMessage extends ABackupStatsMessage implements IBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 7402311587246209950L;

    /** Required for deserialization. */
    public BackupServerStatsMessage() {
    }

    public BackupServerStatsMessage(BackupServerStats stats) {
        super(stats);
    }

    /**
     * Every instance reports the same static value.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
