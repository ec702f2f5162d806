/*
 * An immutable, serializable snapshot of connection discovery: whether a run is going on, whether
 * the last run reached this computer, and when that run ended.
 */
package com.ixlatra.common.net;

import java.io.Serializable;

/**
 * Where connection discovery (the authority connecting back to this computer's advertised external address) stands:
 * running, or when it last ended and whether it reached this computer.
 */
public class ConnectionDiscoveryStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so every change of state needs a new status object.
     */
    private final boolean running;
    /**
     * Only meaningful once a run has ended; until then lastEndTime is 0.
     */
    private final boolean success;
    private final long lastEndTime;

    public ConnectionDiscoveryStatus(boolean running, boolean success, long lastEndTime) {
        this.running = running;
        this.success = success;
        this.lastEndTime = lastEndTime;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 0 when discovery has not ended yet.
     */
    public long getLastEndTime() {
        return lastEndTime;
    }

    /**
     * Shows all three fields.
     */
    @Override
    public String toString() {
        return "ConnectionDiscoveryStatus[ running=" + running + ", success=" + success + ", lastEndTime=" + lastEndTime + " ]";
    }
}
