/*
 * Immutable in practice: only the constructor sets the two counts and only getters read them, so a
 * change means a new instance.
 */
package com.renrilin.archive;

/**
 * Counts of the versions of an archive that wait to be indexed and that were indexed.
 */
public class IndexingStats {

	private long numVersionsToIndex;
	private long numVersionsIndexed;

	public IndexingStats(long numVersionsToIndex, long numVersionsIndexed) {
		this.numVersionsToIndex = numVersionsToIndex;
		this.numVersionsIndexed = numVersionsIndexed;
	}

	public long getNumVersionsToIndex() {
		return numVersionsToIndex;
	}

	public long getNumVersionsIndexed() {
		return numVersionsIndexed;
	}

	@Override
	public String toString() {
		// Prints both counts, for example IndexingStats[numVersionsToIndex=3,
		// numVersionsIndexed=7].
		return "IndexingStats[numVersionsToIndex=" + numVersionsToIndex + ", numVersionsIndexed=" + numVersionsIndexed
				+ "]";
	}
}
