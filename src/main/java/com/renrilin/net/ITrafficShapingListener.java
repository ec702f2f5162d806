/*
 * A callback interface with its event type nested inside. The event is immutable and holds only
 * the new limit set at construction.
 */
package com.renrilin.net;

/**
 * Told when the global limit on the rate of sending changes (the backup manager's throttling of the network).
 */
public interface ITrafficShapingListener {

    /**
     * Each change arrives as a new event that holds only the new limit, so a listener that needs
     * the old limit must keep it itself.
     */
    void handleEvent(TrafficShapingEvent event);

    /**
     * The new limit, in bytes per second (0: none).
     */
    class TrafficShapingEvent {
        private final long bytesPerSecond;

        public TrafficShapingEvent(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        public long getBytesPerSecond() {
            return bytesPerSecond;
        }

        @Override
        public String toString() {
            return "TrafficShapingEvent[bytesPerSecond=" + bytesPerSecond + "]";
        }
    }
}
