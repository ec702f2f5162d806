/*
 * An immutable result of a scan, built with Builder and read by scan callbacks to decide whether
 * the scan completed.
 */
package com.renrilin.engine.v3.fileactivity;

/**
 * How a scan ended: why it stopped, how many paths it reported and how long it took (ms).
 */
public class ScanResult {

	/**
	 * Of these values, PathScanCallback treats only SUCCESSFUL as a completed scan.
	 */
	public enum StopReason {
		SUCCESSFUL, INTERRUPTED, ERROR
	}

	private final StopReason stopReason;
	private final long numFilesScanned;
	/**
	 * Given in milliseconds, as the class comment states.
	 */
	private final long duration;

	private ScanResult(Builder builder) {
		stopReason = builder.stopReason;
		numFilesScanned = builder.numFilesScanned;
		duration = builder.duration;
	}

	public StopReason getStopReason() {
		return stopReason;
	}

	public long getNumFilesScanned() {
		return numFilesScanned;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return "ScanResult[stopReason=" + stopReason + ", numFilesScanned=" + numFilesScanned + ", duration=" + duration
				+ "]";
	}

	/**
	 * Fields that are never set default to a null stop reason and 0 counts. build() can be called
	 * more than once, and each result copies the values current at that call.
	 */
	public static class Builder {
		private StopReason stopReason;
		private long numFilesScanned;
		private long duration;

		public Builder stopReason(StopReason stopReason) {
			this.stopReason = stopReason;
			return this;
		}

		public Builder numFilesScanned(long numFilesScanned) {
			this.numFilesScanned = numFilesScanned;
			return this;
		}

		public Builder duration(long duration) {
			this.duration = duration;
			return this;
		}

		public ScanResult build() {
			return new ScanResult(this);
		}
	}
}
