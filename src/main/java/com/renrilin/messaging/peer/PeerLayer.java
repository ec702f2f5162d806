/*
 * Wraps a Netty GlobalTrafficShapingHandler so the backup engine can read the global write
 * throughput and get or set the global write limit. Every call goes straight to the shaper, which
 * holds all the state; this class keeps nothing of its own.
 */
package com.renrilin.messaging.peer;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;

/**
 * The peer layer as the backup engine sees it: the global limit on the bytes per second all peer sessions write, and
 * the rate they write at, both from the network layer's global traffic shaper (SabreNetworkLayer).
 */
public class PeerLayer {

    private final GlobalTrafficShapingHandler globalTrafficShaper;

    public PeerLayer(GlobalTrafficShapingHandler globalTrafficShaper) {
        this.globalTrafficShaper = globalTrafficShaper;
    }

    /**
     * @return the bytes per second written by all sessions over the shaper's last check interval
     */
    public double getAverageGlobalSendRate() {
        // Reads the traffic counter's last write throughput, so the value changes only when the
        // counter completes a check interval, not on each write.
        return globalTrafficShaper.trafficCounter().lastWriteThroughput();
    }

    /**
     * @param bytesPerSecond the most all sessions together may write per second; 0 for no limit
     */
    public void setGlobalWriteRateLimit(long bytesPerSecond) {
        globalTrafficShaper.setWriteLimit(bytesPerSecond);
    }

    public long getGlobalWriteRateLimit() {
        return globalTrafficShaper.getWriteLimit();
    }

    @Override
    public String toString() {
        // Calls both getters, so each toString shows the shaper's current limit and rate.
        return "PeerLayer[writeLimit=" + getGlobalWriteRateLimit() + ", sendRate=" + getAverageGlobalSendRate() + "]";
    }
}
