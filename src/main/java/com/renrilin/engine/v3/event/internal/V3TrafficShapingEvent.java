/*
 * Carries the new limit as one long fixed at construction, returned unchanged by every
 * getBytesPerSecond call.
 */
package com.renrilin.engine.v3.event.internal;

/**
 * The engine's send rate limit changed (bytes a second; 0 is no limit).
 */
public class V3TrafficShapingEvent {

	private final long bytesPerSecond;

	public V3TrafficShapingEvent(long bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	public long getBytesPerSecond() {
		return bytesPerSecond;
	}

	@Override
	public String toString() {
		return "V3TrafficShapingEvent[" + bytesPerSecond + "]";
	}
}
