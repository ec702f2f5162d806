/*
 * Hands out send times on a schedule shared by every caller. Each acquire() reserves the time its
 * bytes take at the rate, then sleeps until its turn starts.
 */
package com.renrilin.nio.net;

/**
 * The limit on the bytes per second that the connections sharing it send (0: none). Each send waits until the bytes
 * sent before it fit the rate, so over any stretch of sends the rate stays at or below the limit.
 */
public class SendRateLimiter {

	private volatile long bytesPerSecond;

	/** When (System.nanoTime) the bytes granted so far have been sent at the limit. */
	private long nextFreeNanos;

	public void setBytesPerSecond(long bytesPerSecond) {
		synchronized (this) {
			this.bytesPerSecond = Math.max(0, bytesPerSecond);
			// Restarting the schedule at now drops waits reserved at the old rate. A negative rate
			// is stored as 0.
			nextFreeNanos = System.nanoTime();
		}
	}

	public long getBytesPerSecond() {
		return bytesPerSecond;
	}

	/**
	 * Waits until the bytes may be sent.
	 */
	public void acquire(long bytes) throws InterruptedException {
		long wait;
		synchronized (this) {
			long rate = bytesPerSecond;
			if (rate <= 0 || bytes <= 0) {
				return;
			}
			long now = System.nanoTime();
			// Compared as a difference so that nanoTime wrap-around does not matter. A schedule
			// left behind by idle time is moved up to now, so idle time gives no burst.
			if (nextFreeNanos - now < 0) {
				nextFreeNanos = now;
			}
			wait = nextFreeNanos - now;
			// At 1,000,000 bytes/s, 500,000 bytes reserve 0.5 s, so a second caller arriving at
			// once waits 0.5 s.
			nextFreeNanos += bytes * 1000000000L / rate;
		}
		if (wait > 0) {
			// The sleep is outside the lock, so other callers can reserve their slots meanwhile.
			Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
		}
	}
}
