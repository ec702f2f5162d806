/*
 * Immutable result of a compaction scan that holds the counts of live and removed records and
 * derives the share of scrap from them.
 */
package com.renrilin.backup.manifest;

/**
 * What a compaction would find in a block silo or a multi-silo archive: the records still in use, the removed records
 * not yet compacted away, and whether the data positions were found out of order.
 */
public class BlockArchiveCompactInfo {
	private final long numNonRemoved;
	private final long numToCompact;
	private final boolean outOfOrderDetected;

	public BlockArchiveCompactInfo(long numNonRemoved, long numToCompact, boolean outOfOrderDetected) {
		this.numNonRemoved = numNonRemoved;
		this.numToCompact = numToCompact;
		this.outOfOrderDetected = outOfOrderDetected;
	}

	public long getNumNonRemoved() {
		return numNonRemoved;
	}

	public long getNumToCompact() {
		return numToCompact;
	}

	public boolean getOutOfOrderDetected() {
		return outOfOrderDetected;
	}

	/** Share of the records that are removed and not yet compacted, from 0 to 1. */
	public double getPercentScrap() {
		long total = numNonRemoved + numToCompact;
		// With 30 live and 10 removed records, total is 40 and the share is 10/40 = 0.25; an empty
		// archive returns 0 instead of dividing by zero.
		return total == 0 ? 0 : (double) numToCompact / total;
	}
}
