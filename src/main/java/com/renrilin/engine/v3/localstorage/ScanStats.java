/*
 * Mutable holder of one plan's scan progress and timestamps, shared across threads. Every accessor
 * synchronizes on the instance, so each single read or write is atomic and visible to other
 * threads. No method checks ranges or relates the fields to each other.
 */
package com.renrilin.engine.v3.localstorage;

/**
 * A plan's scan statistics: whether it is scanning, what the current scan found so far, and when the last scan
 * started and last succeeded (ms).
 */
public class ScanStats {

	private boolean scanning;
	private long numFilesScanned;
	private long numBytesScanned;
	private long lastScanStartedTs;
	private long lastScanSucceededTs;

	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public synchronized long getNumFilesScanned() {
		return numFilesScanned;
	}

	public synchronized void setNumFilesScanned(long numFilesScanned) {
		this.numFilesScanned = numFilesScanned;
	}

	public synchronized long getNumBytesScanned() {
		return numBytesScanned;
	}

	public synchronized void setNumBytesScanned(long numBytesScanned) {
		this.numBytesScanned = numBytesScanned;
	}

	public synchronized long getLastScanStartedTs() {
		return lastScanStartedTs;
	}

	public synchronized void setLastScanStartedTs(long lastScanStartedTs) {
		this.lastScanStartedTs = lastScanStartedTs;
	}

	public synchronized long getLastScanSucceededTs() {
		return lastScanSucceededTs;
	}

	public synchronized void setLastScanSucceededTs(long lastScanSucceededTs) {
		this.lastScanSucceededTs = lastScanSucceededTs;
	}

	@Override
	public synchronized String toString() {
		// Synchronized like the accessors, so the string shows all five fields from one moment.
		// Separate getter calls can have setters run between them.
		return "ScanStats[scanning=" + scanning + ", numFilesScanned=" + numFilesScanned + ", numBytesScanned="
				+ numBytesScanned + ", lastScanStartedTs=" + lastScanStartedTs + ", lastScanSucceededTs="
				+ lastScanSucceededTs + "]";
	}
}
