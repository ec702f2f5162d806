/*
 * Wraps one RestoreStats object, sent as a broadcast or as the answer to a request.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreStats;

/**
 * The stats of a restore: a broadcast, or the answer to the request that asked for it.
 */
public class RestoreStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -780383081766074405L;

    /**
     * Null in a default-built message until fromObject fills it.
     */
    private RestoreStats restoreStats;

    public RestoreStatsMessage() {
    }

    public RestoreStatsMessage(RestoreStats restoreStats) {
        this.restoreStats = restoreStats;
    }

    public RestoreStats getRestoreStats() {
        return this.restoreStats;
    }

    @Override
    public void fromObject(Object o) {
        // super.fromObject copies the inherited response state. The stats object is then taken by
        // reference, not copied.
        super.fromObject(o);
        final RestoreStatsMessage msg = (RestoreStatsMessage) o;
        this.restoreStats = msg.restoreStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The stats part of the text comes from RestoreStats.toString.
        return super.toString() + "[ restoreStats=" + this.restoreStats + " ]";
    }
}
