/*
 * A service message carrying the ScanStats of the last file scan to the desktop.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.path.ScanStats;

/**
 * The stats of the last file scan, sent to the desktop.
 */
public class ScanStatsMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 4319865294138509352L;

    /**
     * Held by reference. A default-built message has null here, and toString then prints null for
     * it.
     */
    private ScanStats scanStats;

    public ScanStatsMessage() {
    }

    public ScanStatsMessage(ScanStats scanStats) {
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return this.scanStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ scanStats=" + this.scanStats + " ]";
    }
}
