/*
 * An immutable value of public final fields, set once in the constructor and read directly by
 * callers. It groups one archive size with four connection rates.
 */
package com.renrilin.engine.v3.datapipe;

/**
 * A snapshot of a backup data pipe: the size of the archive on the destination, and the current and average send
 * and receive rates of its connection (bytes a second).
 */
public class DataPipeStats {

	public final long remoteArchiveSize;
	public final double currentWriteRateInBytesPerSec;
	public final double currentReadRateInBytesPerSec;
	public final double avgWriteRateInBytesPerSec;
	public final double avgReadRateInBytesPerSec;

	public DataPipeStats(long remoteArchiveSize, double currentWriteRateInBytesPerSec,
			double currentReadRateInBytesPerSec, double avgWriteRateInBytesPerSec, double avgReadRateInBytesPerSec) {
		this.remoteArchiveSize = remoteArchiveSize;
		this.currentWriteRateInBytesPerSec = currentWriteRateInBytesPerSec;
		this.currentReadRateInBytesPerSec = currentReadRateInBytesPerSec;
		this.avgWriteRateInBytesPerSec = avgWriteRateInBytesPerSec;
		this.avgReadRateInBytesPerSec = avgReadRateInBytesPerSec;
	}

	@Override
	public String toString() {
		// The two average rates are left out, so logs show only the archive size and the current
		// rates.
		return "DataPipeStats[remoteArchiveSize=" + remoteArchiveSize + ", write=" + currentWriteRateInBytesPerSec
				+ ", read=" + currentReadRateInBytesPerSec + "]";
	}
}
