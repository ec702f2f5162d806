/*
 * Wraps one BackupStatsSummary; fromObject copies the base response fields first, then takes the
 * other message's summary reference, so both messages share one object.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.backup.BackupStatsSummary;

/**
 * The summary of the backup stats: a broadcast, or the answer to the request that asked for it.
 */
public class BackupStatsSummaryMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5001541752978887480L;

    /**
     * Null after the no-argument constructor until fromObject fills it; toString then prints
     * stats=null.
     */
    private BackupStatsSummary stats;

    public BackupStatsSummaryMessage() {
    }

    public BackupStatsSummaryMessage(BackupStatsSummary stats) {
        this.stats = stats;
    }

    public BackupStatsSummary getStats() {
        return this.stats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final BackupStatsSummaryMessage msg = (BackupStatsSummaryMessage) o;
        this.stats = msg.stats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ stats=" + this.stats + " ]";
    }
}
