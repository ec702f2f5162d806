/*
 * Wraps one BackupStats object; fromObject copies the base response fields first, then takes the
 * other message's stats reference, so both messages share one object.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The backup stats of a source and target: a broadcast, or the answer to the request that asked for it.
 */
public class BackupStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 2034130008673319184L;

    /**
     * Null after the no-argument constructor until fromObject fills it; toString then prints
     * backupStats=null.
     */
    private BackupStats backupStats;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return this.backupStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final BackupStatsMessage msg = (BackupStatsMessage) o;
        this.backupStats = msg.backupStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ backupStats=" + this.backupStats + " ]";
    }
}
