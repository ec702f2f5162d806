/*
 * Wraps the BackupStats of this computer as a backup source, sent as a broadcast or as the answer
 * to a request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of this computer as a source to a target: a broadcast, or the answer to the request that asked for it.
 */
public class SourceBackupStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -49118953515768083L;

    /**
     * Held by reference. It is null in a default-built message until fromObject fills it.
     */
    private BackupStats backupStats;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return this.backupStats;
    }

    @Override
    public void fromObject(Object o) {
        // super.fromObject copies the inherited response state before the stats reference is taken
        // over.
        super.fromObject(o);
        final SourceBackupStatsMessage msg = (SourceBackupStatsMessage) o;
        this.backupStats = msg.backupStats;
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ backupStats=" + this.backupStats + " ]";
    }
}
