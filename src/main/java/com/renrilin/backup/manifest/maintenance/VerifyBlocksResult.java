/*
 * A mutable holder the block verifier fills in while it walks one file history, read afterwards by
 * the caller. Every flag starts false, the count zero and the block set null until they are set.
 */
package com.renrilin.backup.manifest.maintenance;

import gnu.trove.set.hash.TLongHashSet;

/**
 * What verifying the blocks of one file history found: whether the history was cut back or lost versions, how many
 * of its blocks were bad, its distinct blocks, and whether a block was missing altogether (then the source must
 * sync in full).
 */
public class VerifyBlocksResult {

	private boolean truncated;
	private boolean versionsRemoved;
	/**
	 * Raised one at a time; VerifyAndMarkBlocksProcedure widens it to long and compares it with
	 * the procedure's own bad-block set.
	 */
	private int numBadBlocks;
	/**
	 * May stay null; callers then fall back to the history's metadata blocks alone.
	 */
	private TLongHashSet distinctBlocks;
	private boolean forceFullSync;

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public boolean isVersionsRemoved() {
		return versionsRemoved;
	}

	public void setVersionsRemoved(boolean versionsRemoved) {
		this.versionsRemoved = versionsRemoved;
	}

	public void incrementNumBadBlocks() {
		numBadBlocks++;
	}

	public int getNumBadBlocks() {
		return numBadBlocks;
	}

	public void setDistinctBlocks(TLongHashSet distinctBlocks) {
		this.distinctBlocks = distinctBlocks;
	}

	public TLongHashSet getDistinctBlocks() {
		return distinctBlocks;
	}

	public void setForceFullSync(boolean forceFullSync) {
		this.forceFullSync = forceFullSync;
	}

	public boolean isForceFullSync() {
		return forceFullSync;
	}

	@Override
	public String toString() {
		// Leaves out the distinct block set, which may be large.
		return "VerifyBlocksResult[truncated=" + truncated + ", versionsRemoved=" + versionsRemoved + ", numBadBlocks="
				+ numBadBlocks + ", forceFullSync=" + forceFullSync + "]";
	}
}
